// Stand-in for Twilio Programmable Chat: the callback of a request that answers a value.
package com.twilio.chat;

public abstract class CallbackListener<T> {

    public abstract void onSuccess(T result);

    public abstract void onError(ErrorInfo errorInfo);
}

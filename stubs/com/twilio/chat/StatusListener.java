// Stand-in for Twilio Programmable Chat: the callback of a request that answers no value.
package com.twilio.chat;

public abstract class StatusListener {

    public abstract void onSuccess();

    public abstract void onError(ErrorInfo errorInfo);
}

/*
 * Generic callback pair that reports either a task's result or its error.
 */
package es.obnotix.staychat.chatModule.chatProviders.twilio.listeners;

public interface TaskCompletionListener<T, U> {


    void onSuccess(T t);

    void onError(U u);

}

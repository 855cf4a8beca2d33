package es.obnotix.staychat.chatModule.chatProviders.twilio.listeners;

/**
 * Input onClick interface listener
 */

public interface InputOnClickListener {


    /**
     * Receives the current input text when the input is clicked.
     */
    void onClick(String text);

}

// Stand-in for Twilio Programmable Chat: why the chat service refused a request.
package com.twilio.chat;

/**
 * Unlike Twilio's ErrorInfo, this carries no code or status.
 */
public class ErrorInfo {

    private final String message;

    ErrorInfo(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "ErrorInfo: " + message;
    }
}

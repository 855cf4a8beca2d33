package es.obnotix.staychat.chatModule.chatProviders.twilio.model;

import org.json.JSONObject;

/**
 * Plain holder for a message's body, author and creation time.
 */
public class ChatMessage {

    String body;
    String author;
    String timestamp;

    /**
     * All fields start null, so a fresh message prints as {}.
     */
    public ChatMessage() {
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Builds a JSON object holding only the fields that are set, so a null field leaves its key out.
     */
    @Override
    public String toString() {
        JSONObject object = new JSONObject();
        try {
            if (body != null) {
                object.put("body", body);
            }
            if (author != null) {
                object.put("author", author);
            }
            if (timestamp != null) {
                object.put("timestamp", timestamp);
            }
            return object.toString();
        } catch (Exception e) {
            // A JSON failure is only printed, and the method then answers an empty string, never
            // null.
            e.printStackTrace();
        }
        return "";
    }
}

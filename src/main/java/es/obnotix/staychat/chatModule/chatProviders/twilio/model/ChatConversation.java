/*
 * Holds a conversation's unique name, creation date string, JSON attributes and last message index
 * and date, and turns them into a JSON string. Values that are unset are left out of that string:
 * null fields, and an index still at its -1 default.
 */
package es.obnotix.staychat.chatModule.chatProviders.twilio.model;

import java.util.Date;

import org.json.JSONObject;

public class ChatConversation {

    String uniqueName;
    String dateCreated;
    JSONObject attributes;
    /**
     * The value -1 means no message index is known, and toString skips this key while the field
     * holds it.
     */
    int lastMessageIndex = -1;
    /**
     * Null means no last message date; the no-argument constructor keeps both of these defaults.
     */
    Date lastMessageDate = null;

    public ChatConversation() {
    }

    public ChatConversation(String uniqueName, String dateCreated, JSONObject attributes, int lastMessageIndex, Date lastMessageDate) {
        this.uniqueName = uniqueName;
        this.dateCreated = dateCreated;
        this.attributes = attributes;
        this.lastMessageIndex = lastMessageIndex;
        this.lastMessageDate = lastMessageDate;
    }

    public String getUniqueName() {
        return uniqueName;
    }

    public void setUniqueName(String uniqueName) {
        this.uniqueName = uniqueName;
    }

    public String getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(String dateCreated) {
        this.dateCreated = dateCreated;
    }


    public JSONObject getAttributes() {
        return attributes;
    }

    public void setAttributes(JSONObject attributes) {
        this.attributes = attributes;
    }

    public int getLastMessageIndex() {
        return lastMessageIndex;
    }

    public void setLastMessageIndex(int lastMessageIndex) {
        this.lastMessageIndex = lastMessageIndex;
    }

    public Date getLastMessageDate() {
        return lastMessageDate;
    }

    public void setLastMessageDate(Date lastMessageDate) {
        this.lastMessageDate = lastMessageDate;
    }

    @Override
    public String toString() {
        JSONObject object = new JSONObject();
        try {
            if (uniqueName != null) {
                object.put("uniqueName", uniqueName);
            }
            if (dateCreated != null) {
                object.put("dateCreated", dateCreated);
            }
            if (attributes != null) {
                object.put("attributes", attributes);
            }
            // For example, a new instance with only uniqueName set to "a" prints
            // {"uniqueName":"a"}.
            if (lastMessageIndex != -1) {
                object.put("lastMessageIndex", lastMessageIndex);
            }
            if (lastMessageDate != null) {
                // The date is written as epoch milliseconds from getTime, so the JSON holds a
                // number rather than formatted text.
                object.put("lastMessageDate", lastMessageDate.getTime());
            }
            return object.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}

/*
 * Holds a member's identity, online flag and JSON attributes, and renders them as a JSON string
 * that leaves out a null identity or null attributes.
 */
package es.obnotix.staychat.chatModule.chatProviders.twilio.model;

import org.json.JSONObject;

public class ChatMember {

    String identity;
    /**
     * The flag defaults to offline, so a member made with the no-argument constructor is reported
     * with isOnline false.
     */
    boolean isOnline = false;
    JSONObject attributes;

    public ChatMember() {
    }

    public ChatMember(String identity, boolean isOnline, JSONObject attributes) {
        this.identity = identity;
        this.isOnline = isOnline;
        this.attributes = attributes;
    }

    public String getIdentity() {
        return identity;
    }

    public void setIdentity(String identity) {
        this.identity = identity;
    }

    public boolean isOnline() {
        return isOnline;
    }

    public void setOnline(boolean online) {
        isOnline = online;
    }

    public JSONObject getAttributes() {
        return attributes;
    }

    public void setAttributes(JSONObject attributes) {
        this.attributes = attributes;
    }

    @Override
    public String toString() {
        JSONObject object = new JSONObject();
        try {
            if (identity != null) {
                object.put("identity", identity);
            }
            // Unlike the nullable fields, this key is written every time, so each successful
            // output includes it; for example, an empty member prints {"isOnline":false}.
            object.put("isOnline", isOnline);
            if (attributes != null) {
                object.put("attributes", attributes);
            }
            return object.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}

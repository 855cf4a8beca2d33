// Stand-in for Twilio Programmable Chat: a chat user, one per identity, shared by the service.
package com.twilio.chat;

import org.json.JSONObject;

import java.util.LinkedHashSet;
import java.util.Set;

public class User {

    /**
     * Twilio also defines FRIENDLY_NAME, ATTRIBUTES and REACHABILITY_NOTIFIABLE.
     */
    public enum UpdateReason {
        /** The user came online or went offline. */
        REACHABILITY_ONLINE
    }

    private final String identity;
    private final JSONObject attributes = new JSONObject();
    /** Clients told of this user's updates (getAndSubscribeUser). */
    final Set<ChatClient> subscribers = new LinkedHashSet<>();

    User(String identity) {
        this.identity = identity;
    }

    public String getIdentity() {
        return identity;
    }

    public JSONObject getAttributes() {
        return attributes;
    }

    /** True while a client of this identity is connected. */
    public boolean isOnline() {
        for (ChatClient client : ChatService.clients) {
            if (client.identity.equals(identity)) {
                return true;
            }
        }
        return false;
    }
}

// Stand-in for Twilio Programmable Chat: the users that a client sees.
package com.twilio.chat;

public class Users {

    private final ChatClient client;

    Users(ChatClient client) {
        this.client = client;
    }

    /** The user of the identity that the client's token grants. */
    public User getMyUser() {
        return ChatService.user(client.identity);
    }
}

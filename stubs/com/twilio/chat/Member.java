// Stand-in for Twilio Programmable Chat: a member of a channel, as one client sees it.
package com.twilio.chat;

public class Member {

    /** No update of this kind is sent. */
    public enum UpdateReason {
    }

    private final ChatClient client;
    private final String identity;

    Member(ChatClient client, String identity) {
        this.client = client;
        this.identity = identity;
    }

    public String getIdentity() {
        return identity;
    }

    /** The member's user; the client then hears of its updates (onUserUpdated). */
    public void getAndSubscribeUser(CallbackListener<User> listener) {
        User user = ChatService.user(identity);
        user.subscribers.add(client);
        ChatService.succeed(listener, user);
    }

    @Override
    public String toString() {
        return "Member " + identity;
    }
}

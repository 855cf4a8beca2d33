// Stand-in for Twilio Programmable Chat: the members of a channel.
package com.twilio.chat;

import java.util.ArrayList;
import java.util.List;

public class Members {

    private final Channel channel;

    Members(Channel channel) {
        this.channel = channel;
    }

    /** The members in the order they joined. */
    public List<Member> getMembersList() {
        List<Member> list = new ArrayList<>();
        for (String identity : channel.record.members.keySet()) {
            list.add(new Member(channel.client, identity));
        }
        return list;
    }

    /** Invites an identity to join; an error when it is a member already. */
    public void inviteByIdentity(String identity, StatusListener listener) {
        String refusal = channel.refusal(false);
        if (refusal == null && channel.record.members.containsKey(identity)) {
            refusal = "Member already exists";
        }
        if (refusal == null) {
            channel.record.invited.add(identity);
            ChatService.log(channel.client.identity + " invited " + identity + " to " + channel.record.uniqueName);
        }
        ChatService.answer(listener, refusal);
    }
}

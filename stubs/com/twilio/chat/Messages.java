// Stand-in for Twilio Programmable Chat: the messages of a channel as its member sees them. Every
// request but getLastConsumedMessageIndex needs the user to be a member.
package com.twilio.chat;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BiConsumer;

public class Messages {

    private final Channel channel;

    Messages(Channel channel) {
        this.channel = channel;
    }

    /** The index of the last message that the user consumed, or null when it consumed none. */
    public Long getLastConsumedMessageIndex() {
        return channel.record.members.get(channel.client.identity);
    }

    /** The latest count messages, oldest first. */
    public void getLastMessages(int count, CallbackListener<List<Message>> listener) {
        getMessagesBefore(Long.MAX_VALUE, count, listener);
    }

    /** The latest count messages whose index is below index, oldest first. */
    public void getMessagesBefore(long index, int count, CallbackListener<List<Message>> listener) {
        String refusal = channel.refusal(true);
        if (refusal != null) {
            ChatService.fail(listener, refusal);
            return;
        }
        List<Message> found = new ArrayList<>();
        for (Message message : channel.record.messages) {
            if (message.index < index) {
                found.add(message.seenIn(channel));
            }
        }
        ChatService.succeed(listener, found.subList(Math.max(0, found.size() - count), found.size()));
    }

    /** Adds a message by the user; every member's channel listeners hear of it. */
    public void sendMessage(Message.Options options, CallbackListener<Message> listener) {
        String refusal = channel.refusal(true);
        if (refusal != null) {
            ChatService.fail(listener, refusal);
            return;
        }
        final Message message = new Message(channel.record.messages.size(), channel.client.identity,
                options.body, new Date(), null);
        channel.record.messages.add(message);
        ChatService.succeed(listener, message.seenIn(channel));
        ChatService.toListeners(channel.record, null, new BiConsumer<ChannelListener, Channel>() {
            @Override
            public void accept(ChannelListener channelListener, Channel view) {
                channelListener.onMessageAdded(message.seenIn(view));
            }
        });
    }

    /** Marks every message consumed; answers how many remain unconsumed. */
    public void setAllMessagesConsumedWithResult(CallbackListener<Long> listener) {
        String refusal = channel.refusal(true);
        if (refusal != null) {
            ChatService.fail(listener, refusal);
            return;
        }
        if (!channel.record.messages.isEmpty()) {
            channel.record.members.put(channel.client.identity, (long) channel.record.messages.size() - 1);
        }
        ChatService.succeed(listener, channel.unconsumed());
    }
}

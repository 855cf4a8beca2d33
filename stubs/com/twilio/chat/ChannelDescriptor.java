// Stand-in for Twilio Programmable Chat: a channel as a listing names it, before it is fetched.
package com.twilio.chat;

public class ChannelDescriptor {

    private final ChatClient client;
    private final Channel.Record record;

    ChannelDescriptor(ChatClient client, Channel.Record record) {
        this.client = client;
        this.record = record;
    }

    /** Fetches the channel; it fails when the channel was destroyed since the listing. */
    public void getChannel(final CallbackListener<Channel> listener) {
        if (!ChatService.channels.containsValue(record)) {
            ChatService.fail(listener, "Channel not found");
            return;
        }
        ChatService.succeed(listener, client.channelFor(record));
    }
}

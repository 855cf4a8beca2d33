// Stand-in for Twilio Programmable Chat: a client's access to the service's channels.
package com.twilio.chat;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Channels {

    private final ChatClient client;

    Channels(ChatClient client) {
        this.client = client;
    }

    /** Fetches a channel by sid or unique name; an error when there is none. */
    public void getChannel(String sidOrUniqueName, CallbackListener<Channel> listener) {
        Channel.Record record = ChatService.find(sidOrUniqueName);
        if (record == null) {
            ChatService.fail(listener, "Channel not found: " + sidOrUniqueName);
            return;
        }
        ChatService.succeed(listener, client.channelFor(record));
    }

    /** The channels that the user has joined or is invited to, in the order they were created. */
    public List<Channel> getSubscribedChannels() {
        List<Channel> subscribed = new ArrayList<>();
        for (Channel.Record record : ChatService.channels.values()) {
            if (record.members.containsKey(client.identity) || record.invited.contains(client.identity)) {
                subscribed.add(client.channelFor(record));
            }
        }
        return subscribed;
    }

    /** Lists every public channel, in the order they were created, as one page. */
    public void getPublicChannelsList(CallbackListener<Paginator<ChannelDescriptor>> listener) {
        List<ChannelDescriptor> descriptors = new ArrayList<>();
        for (Channel.Record record : ChatService.channels.values()) {
            if (record.type == Channel.ChannelType.PUBLIC) {
                descriptors.add(new ChannelDescriptor(client, record));
            }
        }
        ChatService.succeed(listener, new Paginator<>(descriptors));
    }

    public ChannelBuilder channelBuilder() {
        return new ChannelBuilder();
    }

    /** Creates a channel; the creator is not a member until it joins. */
    public class ChannelBuilder {
        private String uniqueName;
        private JSONObject attributes = new JSONObject();
        private Channel.ChannelType type = Channel.ChannelType.PUBLIC;

        public ChannelBuilder withUniqueName(String uniqueName) {
            this.uniqueName = uniqueName;
            return this;
        }

        public ChannelBuilder withAttributes(JSONObject attributes) {
            this.attributes = attributes;
            return this;
        }

        public ChannelBuilder withType(Channel.ChannelType type) {
            this.type = type;
            return this;
        }

        /** Fails when another channel has the unique name or the attributes can't be copied. */
        public void build(CallbackListener<Channel> listener) {
            if (uniqueName != null && ChatService.find(uniqueName) != null) {
                ChatService.fail(listener, "Channel with provided unique name already exists");
                return;
            }
            try {
                Channel.Record record = new Channel.Record(uniqueName, type, new JSONObject(attributes.toString()));
                ChatService.channels.put(record.sid, record);
                ChatService.log(client.identity + " created " + record.sid + " " + uniqueName);
                ChatService.succeed(listener, client.channelFor(record));
            } catch (JSONException e) {
                ChatService.fail(listener, "Invalid attributes: " + e.getMessage());
            }
        }
    }
}

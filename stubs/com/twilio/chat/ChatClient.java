// Stand-in for Twilio Programmable Chat: a client of the chat service, connected as the identity
// that its access token grants. The service is the in-memory ChatService shared by the process.
package com.twilio.chat;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class ChatClient {

    /** A client is connected from create until shutdown. */
    public enum ConnectionState {
        CONNECTED(1);

        private final int value;

        ConnectionState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /** Nothing is synchronised in memory: no status of this kind is sent. */
    public enum SynchronizationStatus {
    }

    public static class Properties {
        final String region;

        Properties(String region) {
            this.region = region;
        }

        public static class Builder {
            private String region;

            public Builder setRegion(String region) {
                this.region = region;
                return this;
            }

            public Properties createProperties() {
                return new Properties(region);
            }
        }
    }

    final String identity;
    /** The access token that the client works with; once it has expired the service refuses it. */
    String token;
    ChatClientListener listener;
    private final Channels channels = new Channels(this);
    private final Users users = new Users(this);
    /** This client's view of each channel it has met, by sid. */
    private final Map<String, Channel> channelViews = new HashMap<>();

    private ChatClient(String identity, String token) {
        this.identity = identity;
        this.token = token;
    }

    public static void setLogLevel(int level) {
        ChatService.logLevel = level;
    }

    /**
     * Connects as the identity that the token grants; the listener gets the client, or an error
     * when the token can't be read, has expired or grants no identity.
     */
    public static void create(Context context, String token, Properties properties, CallbackListener<ChatClient> listener) {
        String identity = ChatService.identityOf(token);
        if (identity == null) {
            ChatService.fail(listener, "Access token is unreadable, expired or grants no identity");
            return;
        }
        ChatClient client = new ChatClient(identity, token);
        User user = ChatService.user(identity);
        boolean wasOnline = user.isOnline();
        ChatService.clients.add(client);
        ChatService.log(identity + " connected in region " + properties.region);
        if (!wasOnline) {
            ChatService.reachabilityChanged(user);
        }
        ChatService.succeed(listener, client);
    }

    /**
     * Fixed in this stub, unlike Twilio's client, which also reports CONNECTING, DISCONNECTED and
     * error states as its connection changes.
     */
    public ConnectionState getConnectionState() {
        return ConnectionState.CONNECTED;
    }

    public Channels getChannels() {
        return channels;
    }

    public Users getUsers() {
        return users;
    }

    public void setListener(ChatClientListener listener) {
        this.listener = listener;
    }

    /** Takes a new token: it must be readable, unexpired and grant this client's identity. */
    public void updateToken(String token, StatusListener listener) {
        boolean taken = identity.equals(ChatService.identityOf(token));
        if (taken) {
            this.token = token;
        }
        ChatService.answer(listener, taken ? null : "Access token is unreadable, expired or grants another identity");
    }

    /** Disconnects; the user goes offline when no other client of its identity is connected. */
    public void shutdown() {
        if (ChatService.clients.remove(this)) {
            User user = ChatService.user(identity);
            if (!user.isOnline()) {
                ChatService.reachabilityChanged(user);
            }
        }
    }

    Channel channelFor(Channel.Record record) {
        Channel channel = channelViews.get(record.sid);
        if (channel == null) {
            channel = new Channel(this, record);
            channelViews.put(record.sid, channel);
        }
        return channel;
    }

    Channel existingChannel(Channel.Record record) {
        return channelViews.get(record.sid);
    }
}

// Stand-in for Twilio Programmable Chat: the chat service itself, kept in memory. Every client of
// the process talks to this one service, as real clients share one server: users, channels, their
// members, messages, consumed indexes and typing. Answers and events reach the clients on the
// main looper.
package com.twilio.chat;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.auth0.android.jwt.JWT;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.BiConsumer;

final class ChatService {

    /** Clients connected now, oldest first. */
    static final List<ChatClient> clients = new ArrayList<>();
    /** Users by identity, made when an identity first connects or is met as a member. */
    static final Map<String, User> users = new HashMap<>();
    /** Channels by sid, in the order they were created. */
    static final Map<String, Channel.Record> channels = new LinkedHashMap<>();
    static int logLevel = Log.INFO;

    private ChatService() {
    }

    /**
     * The identity that an access token grants (its "grants" claim's "identity"), or null when the
     * token can't be read, has expired or grants none.
     */
    static String identityOf(String token) {
        try {
            JWT jwt = new JWT(token);
            if (jwt.isExpired(0)) {
                return null;
            }
            Map<?, ?> grants = jwt.getClaim("grants").asObject(Map.class);
            Object identity = grants == null ? null : grants.get("identity");
            return identity instanceof String && !((String) identity).isEmpty() ? (String) identity : null;
        } catch (RuntimeException e) {
            log("unreadable access token: " + e.getMessage());
            return null;
        }
    }

    static User user(String identity) {
        User user = users.get(identity);
        if (user == null) {
            user = new User(identity);
            users.put(identity, user);
        }
        return user;
    }

    /** The channel with that sid or unique name, or null. */
    static Channel.Record find(String sidOrUniqueName) {
        for (Channel.Record record : channels.values()) {
            if (record.sid.equals(sidOrUniqueName) || (record.uniqueName != null && record.uniqueName.equals(sidOrUniqueName))) {
                return record;
            }
        }
        return null;
    }

    /** Tells the clients that subscribed to a user that it came online or went offline. */
    static void reachabilityChanged(final User user) {
        log(user.getIdentity() + (user.isOnline() ? " online" : " offline"));
        for (final ChatClient client : new ArrayList<>(user.subscribers)) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (client.listener != null && clients.contains(client)) {
                        client.listener.onUserUpdated(user, User.UpdateReason.REACHABILITY_ONLINE);
                    }
                }
            });
        }
    }

    /**
     * Calls the listeners that the members' clients added to their view of a channel, except
     * those of the identity given (null: none excepted).
     */
    static void toListeners(Channel.Record record, String exceptIdentity, final BiConsumer<ChannelListener, Channel> call) {
        for (ChatClient client : new ArrayList<>(clients)) {
            final Channel view = client.existingChannel(record);
            if (view == null || !record.members.containsKey(client.identity) || client.identity.equals(exceptIdentity)) {
                continue;
            }
            for (final ChannelListener listener : new ArrayList<>(view.listeners)) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        call.accept(listener, view);
                    }
                });
            }
        }
    }

    static void post(Runnable runnable) {
        postDelayed(runnable, 0);
    }

    static void postDelayed(Runnable runnable, long delayMillis) {
        new Handler(Looper.getMainLooper()).postDelayed(runnable, delayMillis);
    }

    static <T> void succeed(final CallbackListener<T> listener, final T result) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onSuccess(result);
            }
        });
    }

    static void fail(final CallbackListener<?> listener, final String message) {
        log("refused: " + message);
        post(new Runnable() {
            @Override
            public void run() {
                listener.onError(new ErrorInfo(message));
            }
        });
    }

    /** Answers a StatusListener: success when message is null, else an error with it. */
    static void answer(final StatusListener listener, final String message) {
        if (message != null) {
            log("refused: " + message);
        }
        if (listener == null) {
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (message == null) {
                    listener.onSuccess();
                } else {
                    listener.onError(new ErrorInfo(message));
                }
            }
        });
    }

    /** A date as the service writes it: ISO 8601 in UTC. */
    static String date(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    static void log(String message) {
        if (logLevel <= Log.DEBUG) {
            Log.d("ChatService", message);
        }
    }
}

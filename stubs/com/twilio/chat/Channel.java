// Stand-in for Twilio Programmable Chat: a client's view of one channel of the service. The
// channel itself (Record) is shared by every client; the view acts as the client's identity and
// holds the listeners that this client added.
package com.twilio.chat;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;

public class Channel {

    /** How long a member counts as typing after its last typing() call. */
    static final long TYPING_TIMEOUT = 5000;

    public enum ChannelType {
        /**
         * Only PUBLIC here; Twilio also has PRIVATE.
         */
        PUBLIC
    }

    public enum ChannelStatus {
        JOINED, INVITED, NOT_PARTICIPATING
    }

    /** In memory a channel is always fully synchronised. */
    public enum SynchronizationStatus {
        ALL(3);

        private final int value;

        SynchronizationStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /** No update of this kind is sent. */
    public enum UpdateReason {
    }

    /** A channel as the service keeps it. */
    static class Record {
        final String sid = "CH" + UUID.randomUUID().toString().replace("-", "");
        final String uniqueName;
        /** The builder is given none. */
        final String friendlyName = "";
        final ChannelType type;
        JSONObject attributes;
        final Date dateCreated = new Date();
        /** Members by identity, with the index of the last message each has consumed (null: none). */
        final Map<String, Long> members = new LinkedHashMap<>();
        final Set<String> invited = new LinkedHashSet<>();
        /** Messages in order; a message's index is its position. */
        final List<Message> messages = new ArrayList<>();
        /** Members typing now, with a mark of their latest typing() call. */
        final Map<String, Object> typing = new HashMap<>();

        Record(String uniqueName, ChannelType type, JSONObject attributes) {
            this.uniqueName = uniqueName;
            this.type = type;
            this.attributes = attributes;
        }
    }

    final ChatClient client;
    final Record record;
    final List<ChannelListener> listeners = new ArrayList<>();
    private final Messages messages = new Messages(this);
    private final Members members = new Members(this);

    Channel(ChatClient client, Record record) {
        this.client = client;
        this.record = record;
    }

    public String getSid() {
        return record.sid;
    }

    public String getUniqueName() {
        return record.uniqueName;
    }

    public String getFriendlyName() {
        return record.friendlyName;
    }

    public String getDateCreated() {
        return ChatService.date(record.dateCreated);
    }

    /** The date of the latest message, or null while there is none. */
    public Date getLastMessageDate() {
        return record.messages.isEmpty() ? null : record.messages.get(record.messages.size() - 1).dateCreated;
    }

    /** A copy of the channel's attributes. */
    public JSONObject getAttributes() throws JSONException {
        return new JSONObject(record.attributes.toString());
    }

    public ChannelStatus getStatus() {
        if (isMember()) {
            return ChannelStatus.JOINED;
        }
        return record.invited.contains(client.identity) ? ChannelStatus.INVITED : ChannelStatus.NOT_PARTICIPATING;
    }

    public SynchronizationStatus getSynchronizationStatus() {
        return SynchronizationStatus.ALL;
    }

    public Messages getMessages() {
        return messages;
    }

    public Members getMembers() {
        return members;
    }

    /** The listener hears of this channel's messages and typing while the user is a member. */
    public void addListener(ChannelListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(ChannelListener listener) {
        listeners.remove(listener);
    }

    /** Makes the user a member (an invitation is taken up); an error when it is one already. */
    public void join(StatusListener listener) {
        String refusal = refusal(false);
        if (refusal == null && isMember()) {
            refusal = "Member already exists";
        }
        if (refusal == null) {
            record.members.put(client.identity, null);
            record.invited.remove(client.identity);
            ChatService.log(client.identity + " joined " + record.uniqueName);
        }
        ChatService.answer(listener, refusal);
    }

    public void leave(StatusListener listener) {
        String refusal = refusal(true);
        if (refusal == null) {
            record.members.remove(client.identity);
            record.typing.remove(client.identity);
            ChatService.log(client.identity + " left " + record.uniqueName);
        }
        ChatService.answer(listener, refusal);
    }

    public void destroy(StatusListener listener) {
        String refusal = refusal(false);
        if (refusal == null) {
            ChatService.channels.remove(record.sid);
        }
        ChatService.answer(listener, refusal);
    }

    public void setAttributes(JSONObject attributes, StatusListener listener) {
        String refusal = refusal(false);
        if (refusal == null) {
            try {
                record.attributes = new JSONObject(attributes.toString());
            } catch (JSONException e) {
                refusal = "Invalid attributes: " + e.getMessage();
            }
        }
        ChatService.answer(listener, refusal);
    }

    /**
     * Tells the other members that the user is typing; they hear that it stopped TYPING_TIMEOUT
     * after its last call. Only a member can type.
     */
    public void typing() {
        if (refusal(true) != null) {
            return;
        }
        final String identity = client.identity;
        final Object call = new Object();
        boolean started = !record.typing.containsKey(identity);
        record.typing.put(identity, call);
        if (started) {
            tellOthers(identity, true);
        }
        ChatService.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (record.typing.get(identity) == call) {
                    record.typing.remove(identity);
                    tellOthers(identity, false);
                }
            }
        }, TYPING_TIMEOUT);
    }

    /** The messages after the last one that the user consumed (all of them when it consumed none). */
    public void getUnconsumedMessagesCount(CallbackListener<Long> listener) {
        String refusal = refusal(true);
        if (refusal != null) {
            ChatService.fail(listener, refusal);
            return;
        }
        ChatService.succeed(listener, unconsumed());
    }

    boolean isMember() {
        return record.members.containsKey(client.identity);
    }

    long unconsumed() {
        Long consumed = record.members.get(client.identity);
        return consumed == null ? record.messages.size() : record.messages.size() - 1 - consumed;
    }

    /** Why the service refuses a request on this channel now, or null when it doesn't. */
    String refusal(boolean needsMember) {
        if (ChatService.identityOf(client.token) == null) {
            return "Access token expired";
        }
        if (!ChatService.channels.containsKey(record.sid)) {
            return "Channel not found: " + record.uniqueName;
        }
        if (needsMember && !isMember()) {
            return "User " + client.identity + " is not a member of " + record.uniqueName;
        }
        return null;
    }

    private void tellOthers(final String identity, final boolean started) {
        ChatService.toListeners(record, identity, new BiConsumer<ChannelListener, Channel>() {
            @Override
            public void accept(ChannelListener listener, Channel view) {
                Member member = new Member(view.client, identity);
                if (started) {
                    listener.onTypingStarted(view, member);
                } else {
                    listener.onTypingEnded(view, member);
                }
            }
        });
    }
}

// Stand-in for Twilio Programmable Chat: a message of a channel, as one client's view sees it.
package com.twilio.chat;

import java.util.Date;

public class Message {

    /** No update of this kind is sent. */
    public enum UpdateReason {
    }

    /** What a new message carries. */
    public static class Options {
        String body;

        public Options withBody(String body) {
            this.body = body;
            return this;
        }
    }

    final long index;
    private final String author;
    private final String body;
    final Date dateCreated;
    private final Channel channel;

    Message(long index, String author, String body, Date dateCreated, Channel channel) {
        this.index = index;
        this.author = author;
        this.body = body;
        this.dateCreated = dateCreated;
        this.channel = channel;
    }

    public static Options options() {
        return new Options();
    }

    /** The same message in another client's view of its channel. */
    Message seenIn(Channel view) {
        return new Message(index, author, body, dateCreated, view);
    }

    public Channel getChannel() {
        return channel;
    }

    public String getMessageBody() {
        return body;
    }

    public String getAuthor() {
        return author;
    }

    public String getDateCreated() {
        return ChatService.date(dateCreated);
    }

    @Override
    public String toString() {
        return "Message " + index + " by " + author;
    }
}

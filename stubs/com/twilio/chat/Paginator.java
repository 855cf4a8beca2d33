// Stand-in for Twilio Programmable Chat: one page of a listing; here a listing is one page.
package com.twilio.chat;

import java.util.List;

public class Paginator<T> {

    private final List<T> items;

    Paginator(List<T> items) {
        this.items = items;
    }

    public List<T> getItems() {
        return items;
    }
}

/*
 * Turns one page of channel descriptors into full channel objects by starting one asynchronous
 * fetch per descriptor and reporting once all of them have answered. The public method wraps the
 * private fetcher with a listener that sorts the gathered list with CustomChannelComparator before
 * passing it on. A shared atomic counter, set to the page's item count, makes sure exactly one
 * success or error report is made.
 */
package es.obnotix.staychat.chatModule.chatProviders.twilio.channels;

import com.twilio.chat.CallbackListener;
import com.twilio.chat.Channel;
import com.twilio.chat.ChannelDescriptor;
import com.twilio.chat.ErrorInfo;
import com.twilio.chat.Paginator;

import es.obnotix.staychat.chatModule.chatProviders.twilio.listeners.TaskCompletionListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class ChannelExtractor {
    public ChannelExtractor() {

    }

    /**
     * Extracts Channel Objects from a Paginator containing Channel Descriptor Objects and sorts them
     * @param channelDescriptorPaginator    Paginator containing Channel Descriptor Objects
     */
    public void extractAndSortFromChannelDescriptor(Paginator<ChannelDescriptor> channelDescriptorPaginator,
                                                     final TaskCompletionListener<List<Channel>, String> listener) {

        extractFromChannelDescriptor(channelDescriptorPaginator, new TaskCompletionListener<List<Channel>, String>() {
            @Override
            public void onSuccess(List<Channel> taskSuccess) {
                // The list is sorted in place, so the caller receives the same list object the
                // fetcher filled.
                Collections.sort(taskSuccess, new CustomChannelComparator());
                listener.onSuccess(taskSuccess);
            }

            @Override
            public void onError(String taskError) {
                listener.onError(taskError);
            }
        });
    }

    private void extractFromChannelDescriptor(Paginator<ChannelDescriptor> channelDescriptorPaginator,
                                               final TaskCompletionListener<List<Channel>, String> listener) {

        final List<Channel> channels = new ArrayList<Channel>();
        // Counts the descriptors still awaiting an answer. For three items it goes 3, 2, 1, 0, and
        // success fires on reaching 0. Only the paginator's current items are used; no further
        // pages are requested.
        final AtomicInteger channelDescriptorCount = new AtomicInteger(channelDescriptorPaginator.getItems().size());

        // Nothing to fetch: complete right away with an empty list
        if (channelDescriptorCount.get() == 0) {
            listener.onSuccess(channels);
            return;
        }

        for (ChannelDescriptor channelDescriptor : channelDescriptorPaginator.getItems()) {
            channelDescriptor.getChannel(new CallbackListener<Channel>() {
                @Override
                public void onSuccess(Channel channel) {
                    // Channels are added in the order their answers arrive, not in descriptor
                    // order.
                    channels.add(channel);
                    // After an error has set the counter to -1, later successes push it to -2, -3
                    // and so on, so it never reaches 0 and no success follows.
                    if (channelDescriptorCount.decrementAndGet() == 0) {
                        listener.onSuccess(channels);
                    }
                }

                @Override
                public void onError(ErrorInfo errorInfo) {
                    // The first failure ends the task: later answers neither succeed nor fail again.
                    if (channelDescriptorCount.getAndSet(-1) > 0) {
                        listener.onError(errorInfo.getMessage());
                    }
                }
            });
        }
    }
}

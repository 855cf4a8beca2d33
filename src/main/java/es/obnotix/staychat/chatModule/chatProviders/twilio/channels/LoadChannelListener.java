/*
 * Receives the merged, sorted channel list once extraction succeeds.
 */
package es.obnotix.staychat.chatModule.chatProviders.twilio.channels;

import com.twilio.chat.Channel;

import java.util.List;

public interface LoadChannelListener {
    void onChannelsFinishedLoading(List<Channel> channels);
}

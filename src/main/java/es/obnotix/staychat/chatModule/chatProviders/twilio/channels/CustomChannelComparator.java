package es.obnotix.staychat.chatModule.chatProviders.twilio.channels;

import com.twilio.chat.Channel;

import java.util.Comparator;

/**
 * Sorts channels so that any channel whose friendly name is exactly "General Chat" comes first.
 * All others follow by lowercased friendly name. For example, "beta", "General Chat" and "Alpha"
 * sort to "General Chat", "Alpha", "beta".
 */
public class CustomChannelComparator implements Comparator<Channel> {

    private String defaultChannelName;

    CustomChannelComparator() {
        this.defaultChannelName = "General Chat";
    }

    @Override
    public int compare(Channel channel1, Channel channel2) {
        if (channel1.getFriendlyName().contentEquals(this.defaultChannelName)) {
            // Two "General Chat" channels count as equal. Against any other channel, the fixed
            // values -100 and 100 only carry the sign.
            return channel2.getFriendlyName().contentEquals(this.defaultChannelName) ? 0 : -100;
        }
        if (channel2.getFriendlyName().contentEquals(this.defaultChannelName)) {
            return 100;
        }

        return channel1.getFriendlyName().toLowerCase().compareTo(channel2.getFriendlyName().toLowerCase());
    }
}

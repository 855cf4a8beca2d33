package es.obnotix.stayWeex.appframework.commons.util;

import android.content.Context;
import android.content.res.XmlResourceParser;

import es.obnotix.stayWeex.R;
import es.obnotix.stayWeex.appframework.sr.utils.Logger;

import org.xmlpull.v1.XmlPullParser;

/**
 * The app's settings, read once at start from res/xml/app_config.xml: each
 * &lt;preference name=... value=...&gt; of its &lt;config&gt;.
 */
public class AppConfig {

    private static String launchUrl;
    private static String serverHomeUrl;
    private static String chatTokenHost;

    /**
     * Reads launch_url, server_home_url and chat_token_host; a setting that is missing stays null.
     */
    public static void init(Context context) {
        XmlResourceParser parser = context.getResources().getXml(R.xml.app_config);
        try {
            // Only preference start tags are read. If a name appears twice, the later value
            // overrides the earlier one.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "preference".equals(parser.getName())) {
                    String name = parser.getAttributeValue(null, "name");
                    String value = parser.getAttributeValue(null, "value");
                    if ("launch_url".equals(name)) {
                        launchUrl = value;
                    } else if ("server_home_url".equals(name)) {
                        serverHomeUrl = value;
                    } else if ("chat_token_host".equals(name)) {
                        chatTokenHost = value;
                    }
                }
            }
        } catch (Exception e) {
            // Any read error stops parsing; settings read before it keep their values and the rest
            // stay null.
            Logger.debugSR1_Full("CONFIG", "app_config unreadable: " + e.toString(), "");
        } finally {
            // Closed in finally so the resource parser is released on errors too.
            parser.close();
        }
    }

    /**
     * The page that the app opens at start. The flag is the caller's; this build has one launch
     * URL for either value.
     */
    public static String getLaunchUrl(boolean flag) {
        return launchUrl;
    }

    /** The stay server's home. */
    public static String getServerHomeUrl() {
        return serverHomeUrl;
    }

    /** The host of the chat token webhook. */
    public static String getChatTokenHost() {
        return chatTokenHost;
    }
}

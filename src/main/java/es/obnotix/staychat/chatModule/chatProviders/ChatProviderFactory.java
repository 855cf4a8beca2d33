/*
 * Turns a provider configuration string into the provider class to load. createChatManager parses
 * the JSON and reads its "provider" field. chatProviderForProviderName maps that name onto the
 * ChatProvider enum, and the enum value picks the class.
 */
package es.obnotix.staychat.chatModule.chatProviders;

import android.content.Context;

import org.json.JSONObject;

public class ChatProviderFactory extends ClassLoader{

    public static final int TWILIO_PROVIDER = 1;
    public static int UNKNOWN_PROVIDER = 2;

    /**
     * Each constant's toString returns its own constant name, so TWILIO_PROVIDER prints as
     * "TWILIO_PROVIDER", not as the "TWILIO" used in configuration.
     */
    public enum ChatProvider {

        TWILIO_PROVIDER(1),
        UNKNOWN_PROVIDER(2);

        private int intValue;
        private String stringValue;

        private ChatProvider(int value) {
            this.stringValue = name();
            this.intValue = value;
        }

        public String toString() {
            return this.stringValue;
        }

    }

    /**
     * Matching is exact and case-sensitive: "TWILIO" gives TWILIO_PROVIDER, while "twilio" or any
     * other name gives UNKNOWN_PROVIDER. A null name throws from the string switch.
     */
    public static ChatProvider chatProviderForProviderName(String providerName) {
        ChatProvider chatProvider = null;
        switch (providerName) {
            case "TWILIO":
                chatProvider = ChatProvider.TWILIO_PROVIDER;
                break;
            default:
                chatProvider = ChatProvider.UNKNOWN_PROVIDER;
                break;
        }
        return chatProvider;
    }


    /**
     * Returns a Class, not an instance. For example, {"provider":"TWILIO"} yields the
     * TwilioProvider class. A missing "provider" key, an unknown name or unparsable JSON all yield
     * null, because every exception is swallowed.
     */
    public static Class<?> createChatManager (Context context , String deviceID, String provider) {
        Class<?> chatProviderClass = null;

        try {
            JSONObject configProviderJsonObject = new JSONObject(provider);
            if (configProviderJsonObject.has("provider")){
                ChatProvider chatProvider =   chatProviderForProviderName(configProviderJsonObject.getString("provider"));
                switch (chatProvider) {
                    case TWILIO_PROVIDER:
                        chatProviderClass = Class.forName("es.obnotix.staychat.chatModule.chatProviders.TwilioProvider");
                        break;
                    case UNKNOWN_PROVIDER:
                        break;
                }
            }
        } catch (Exception e) {
        }


        return chatProviderClass;
    }
}

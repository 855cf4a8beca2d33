/*
 * Maps the "provider" field of a configuration JSON string to the Class of a key manager, which is
 * loaded by name. digitalKeyProviderForProviderName turns the name into an enum value, and a
 * switch turns that value into a fully qualified class name passed to Class.forName. Every
 * failure, whether invalid JSON, a missing "provider", an unknown name or a class that cannot
 * load, ends in a null return. The caller receives a Class, not an instance.
 */
package com.solrebex.digitalkey.Providers;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

public class DigitalKeyProviderFactory extends ClassLoader {

    /**
     * These int constants repeat the numbers carried by the enum values below.
     */
    public static final int KABA_PROVIDER = 1;
    public static int VINGCARD_PROVIDER = 2;
    public static int SALTO_PROVIDER = 3;
    public static int LOCKUP_PROVIDER = 4;
    public static int UNKNOWN_PROVIDER = 5;

    /**
     * Each value holds a display string, which toString returns, and the same number as the
     * matching int constant.
     */
    public enum DigitalKeyProvider {
        KABA_PROVIDER("KABA_PROVIDER", 1),
        VINGCARD_PROVIDER("VINGCARD_PROVIDER", 2),
        SALTO_PROVIDER("SALTO_PROVIDER", 3),
        LOCKUP_PROVIDER("LOCKUP_PROVIDER", 4),
        UNKNOWN_PROVIDER("UNKNOWN_PROVIDER", 5);

        private int intValue;
        private String stringValue;

        private DigitalKeyProvider(String toString, int value) {
            stringValue = toString;
            intValue = value;
        }

        @Override
        public String toString() {
            return stringValue;
        }
    }

    /**
     * Returns null unless the JSON parses, has "provider", and names a known provider whose class
     * loads.
     */
    public static Class<?> createKeyManagerWithStayData(Context keyContext, String stayData, String configurationDetails) {

        JSONObject providerConfigurationDetails = null;
        Class<?> returningClass = null;
        try {
            providerConfigurationDetails = new JSONObject(configurationDetails);
            if (providerConfigurationDetails.has("provider")) {
                try {
                    // Names with no match come back as UNKNOWN_PROVIDER, and that case leaves
                    // returningClass null.
                    DigitalKeyProvider provider = digitalKeyProviderForProviderName(providerConfigurationDetails.getString("provider"));
                    switch (provider) {
                        case KABA_PROVIDER: {
                            returningClass = Class.forName("com.solrebex.digitalkey.Providers.DigitalKeyKabaManager");
                            break;
                        }
                        case VINGCARD_PROVIDER: {
                            returningClass = Class.forName("com.solrebex.digitalkey.Providers.DigitalKeyVingcardManager");
                            break;
                        }
                        case SALTO_PROVIDER: {
                            returningClass = Class.forName("com.solrebex.digitalkey.Providers.DigitalKeySaltoManager");

                            break;
                        }
                        case LOCKUP_PROVIDER: {
                            // Only LockUp has its own catch, which logs the load error; a failed
                            // load in the other cases reaches the outer catch without a log, and
                            // every failure returns null.
                            try {
                                returningClass = Class.forName("com.solrebex.digitalkey.Providers.DigitalKeyLockUpManager");
                            } catch (Exception e) {
                                Log.d("KEY", "LOCKUP_PROVIDER ERROR: " + e.toString());
                            }
                            break;
                        }
                        case UNKNOWN_PROVIDER: {
                            break;
                        }
                    }

                } catch (Exception e) {

                }

            }

        } catch (Exception e) {

        }

        return (returningClass);
    }

    /**
     * Matching is exact and case sensitive: "LOCKUP" gives LOCKUP_PROVIDER, while "lockup" or any
     * other string gives UNKNOWN_PROVIDER.
     */
    public static DigitalKeyProvider digitalKeyProviderForProviderName(String providerName) {
        DigitalKeyProvider returningProvider = DigitalKeyProvider.UNKNOWN_PROVIDER;

        switch (providerName) {
            case "KABA":
                returningProvider = DigitalKeyProvider.KABA_PROVIDER;
                break;
            case "VINGCARD":
                returningProvider = DigitalKeyProvider.VINGCARD_PROVIDER;
                break;
            case "SALTO":
                returningProvider = DigitalKeyProvider.SALTO_PROVIDER;
                break;
            case "LOCKUP":
                returningProvider = DigitalKeyProvider.LOCKUP_PROVIDER;
                break;
        }

        return (returningProvider);
    }

}

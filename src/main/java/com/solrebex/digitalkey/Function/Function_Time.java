package com.solrebex.digitalkey.Function;

import android.content.Context;
import android.provider.Settings;

/**
 * Clock checks: the keys' dates are only trusted with the network time.
 */
public class Function_Time {

    /** True when the device takes its date and time from the network. */
    public static boolean checkAutoTime(Context context) {
        // The default is 0 when the setting is missing, so an unknown setting counts as not using
        // network time.
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AUTO_TIME, 0) == 1;
    }
}

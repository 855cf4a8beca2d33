/*
 * Keeps app-state flags as strings in SharedPreferences so the push code can tell whether the app
 * is in the background. Setters write with commit(), which blocks until the value is on disk.
 * Getters open the file with MODE_MULTI_PROCESS, so a value written by another process of the app
 * is reloaded. The background checks build on these getters: getGoToBackground compares the stored
 * flag with FLAG_BACKGROUND_APP_YES. getAppBackground and getAppBackgroundActivityWeex consult
 * that flag only when an AbsWeexActivity context exists, and otherwise fall back to fixed
 * defaults.
 */
package es.obnotix.stayWeex.appframework.sr.push;

import android.content.Context;
import android.content.SharedPreferences;

import es.obnotix.stayWeex.appframework.commons.AbsWeexActivity;
import es.obnotix.stayWeex.appframework.sr.utils.Logger;

public class FunctionsStateActivity {


    /**
     * FLAG_BACKGROUND_APP is used both as the preferences file name and as the key for the
     * background state inside it; the *_YES constants are the values that stored flags are
     * compared against.
     */
    public static final String FLAG_BACKGROUND_APP = "FLAG_BACKGROUND_APP";
    public static final String FLAG_BACKGROUND_APP_YES = "FLAG_BACKGROUND_APP_YES";
    public static final String FLAG_BACKGROUND_APP_FOCUS_YES = "FLAG_BACKGROUND_APP_FOCUS_YES";
    public static final String FLAG_BACKGROUND_APP_FOCUS = "FLAG_BACKGROUND_APP_FOCUS";
    public static final String FLAG_BACKGROUND_APP_STAY = "FLAG_BACKGROUND_APP_STAY";

    public static final String FLAG_SCHEDULED_POPUP = "FLAG_SCHEDULED_POPUP";
    public static final String FLAG_SCHEDULED_POPUP_YES = "FLAG_SCHEDULED_POPUP_YES";

    public static final String FLAG_REFRESCO_USER_AND_HOTEL = "FLAG_REFRESCO_USER_AND_HOTEL";
    public static final String FLAG_REFRESCO_USER_AND_HOTEL_YES = "FLAG_REFRESCO_USER_AND_HOTEL_YES";


    public static final String FLAG_REFRESCO_USER = "FLAG_REFRESCO_USER";
    public static final String FLAG_REFRESCO_USER_YES = "FLAG_REFRESCO_USER_YES";

    /**
     * Guarda el flag de foco de la app en preferencias
     */
    public static void setFlagBackgroundFocus(Context context, String state) {
        // Writes to the same file as setFlagBackground but under its own key, so focus state and
        // background state are stored independently.
        SharedPreferences sharedPref = context.getSharedPreferences(
                FLAG_BACKGROUND_APP, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(FLAG_BACKGROUND_APP_FOCUS, state);
        editor.commit();
    }

    /**
     * Guarda el flag de background de la app en preferencias
     */
    public static void setFlagBackground(Context context, String state) {
        Logger.debugSR1_Full("PUSH", "EL VALOR setFlagBackground ES: " + state, "");
        SharedPreferences sharedPref = context.getSharedPreferences(
                FLAG_BACKGROUND_APP, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(FLAG_BACKGROUND_APP, state);
        editor.commit();
    }

    /**
     * Returns the empty string when nothing has been stored yet, which getGoToBackground treats as
     * not in background.
     */
    public static String getFlagBackground(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                FLAG_BACKGROUND_APP, Context.MODE_MULTI_PROCESS);
        return sharedPref.getString(FLAG_BACKGROUND_APP, "");
    }

    /**
     * Uses its own preferences file, kept apart from the background flags.
     */
    public static void setFlagRefrescoHotelUser(Context context, String state) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                FLAG_REFRESCO_USER_AND_HOTEL, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(FLAG_REFRESCO_USER_AND_HOTEL, state);
        editor.commit();
    }

    public static String getFlagRefrescoHotelUser(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                FLAG_REFRESCO_USER_AND_HOTEL, Context.MODE_MULTI_PROCESS);
        return sharedPref.getString(FLAG_REFRESCO_USER_AND_HOTEL, "");
    }

    /**
     * GET app en background
     */
    public static boolean getAppBackground(Context context) {
        // Defaults to false, so with no weex activity the app is reported as in the foreground; an
        // exception during the check also leaves false.
        boolean isBackground = false;
        try {
            //CASO: no existe la activity (no en memoria)
            if (AbsWeexActivity.existsContextAbsWeexActivity()) {
                isBackground = FunctionsStateActivity.getGoToBackground(context);
            }
        } catch (Exception e) {
        }

        return isBackground;
    }



    public static boolean getGoToBackground(Context context) {

        // Reads the preference a first time just for logging; the decision below reads it again.
        Logger.debugSR1_Full("PUSH", "getGoToBackground: " + getFlagBackground(context).equals(FLAG_BACKGROUND_APP_YES), "");


        // Exact, case-sensitive match: only FLAG_BACKGROUND_APP_YES counts, and an empty or any
        // other stored value gives false.
        if (getFlagBackground(context).equals(FLAG_BACKGROUND_APP_YES)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * GET app en background; si no existe la activity weex se asume que está en background
     */
    public static boolean getAppBackgroundActivityWeex(Context context) {
        // Inverse default of getAppBackground: with no weex activity, or if the check throws, the
        // app is reported as in background.
        boolean isBackground = true;
        try {
            //CASO: no existe la activity (no en memoria)
            if (AbsWeexActivity.existsContextAbsWeexActivity()) {
                isBackground = FunctionsStateActivity.getGoToBackground(context);
            }
        } catch (Exception e) {
        }
        return isBackground;
    }

    public static boolean getAppBackgroundStay(Context context) {
        boolean isBackground = false;
        try {
            // A missing value comes back as "" and gives false, while an exception while reading
            // gives true.
            String flagValor = getFlagBackgroundStay(context);
            isBackground = flagValor.equals(FLAG_BACKGROUND_APP_YES);
            if (isBackground) return true;
        } catch (Exception e) {
            isBackground = true;
        }
        return isBackground;
    }

    public static String getFlagBackgroundStay(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                FLAG_BACKGROUND_APP_STAY, Context.MODE_MULTI_PROCESS);
        // Looks up the FLAG_BACKGROUND_APP key inside the FLAG_BACKGROUND_APP_STAY file.
        return sharedPref.getString(FLAG_BACKGROUND_APP, "");
    }
}

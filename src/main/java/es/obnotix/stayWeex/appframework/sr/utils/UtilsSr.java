/*
 * Keeps process-wide SharedPreferences handles, cached screen dimensions and helpers that read
 * push data, measure the display and relaunch the app's start activity. Each preference handle is
 * a static field that openShared fills on first use for a given type code. Every getter and setter
 * calls openShared before it touches its field. getWidthDevice and getHeightDevice share the
 * cached WIDTH_DEVICE and HEIGHT_DEVICE, so whichever runs first does the measuring.
 * startMainActivity builds its target from values that FunctionsSr reads back from stored
 * preferences.
 */
package es.obnotix.stayWeex.appframework.sr.utils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Window;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Helpers for shared preferences, push data, device size and app start
 *
 */
public class UtilsSr {

    /**
     * Each handle stays null until openShared is called with its matching type code, and after
     * that it is reused for the life of the process.
     */
    public static SharedPreferences shared_compartido_unique;
    public static final String S_UNIQUE = "1";

    public static SharedPreferences shared_compartido_varios;
    public static final String S_VARIOS = "2";

    public static SharedPreferences shared_pref_user_preferences;
    public static final String S_USERPREF = "3";

    public static SharedPreferences shared_pref_push;
    public static final String S_PUSH = "4";

    public static SharedPreferences shared_pref_device_width;
    public static final String S_DEVICE_W = "5";

    public static SharedPreferences shared_pref_device_height;
    public static final String S_DEVICE_H = "6";

    public static SharedPreferences shared_pref_push_closed_app;

    public static final String S_PUSH_CLOSED_APP = "7";

    public static SharedPreferences shared_bundle_js;
    public static final String S_BUNDLE_JS = "ANDROID_LOCAL_BUNDLE_JS_WEEX_STAY";

	/* Check if no have internet connection  */
    public static boolean NoHayConexion(Context context){
        try{
            ConnectivityManager connectMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // getActiveNetworkInfo returns null when there is no default network, so the
            // NullPointerException that follows goes to the catch and is reported as no
            // connection.
            return !connectMgr.getActiveNetworkInfo().isConnected();
        }catch(Exception e){
            return true;// NO Hay Conexion
        }
    }
    public static boolean checkStr(String value) {
        // A non-null, non-empty string passes, even if it is only spaces.
        return (value != null && !value.equals("") && value.length() > 0);
    }

    public static boolean checkStrTrim(String value) {
        // Adds a whitespace check to checkStr, so "  " fails here although it passes checkStr.
        return (value != null && !value.equals("") && value.length() > 0 && value.trim().length() > 0);
    }

    /**
     * value must not be null: only NoSuchAlgorithmException is caught, so a null input throws from
     * getBytes.
     */
    public static String toMd5(String value){
        try{
            MessageDigest digester = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so non-ASCII input hashes according to
            // that encoding.
            byte[] bytes = digester.digest((value).getBytes());
            int len = bytes.length;
            StringBuffer sb = new StringBuffer(len);

            for(int i = 0; i < len; i++){
                int intValor = bytes[i] & 0xff;

                // Integer.toHexString drops leading zeros, so a byte such as 0x0a would give "a".
                // Padding keeps every byte at two digits, and the 16-byte digest always becomes 32
                // hex characters.
                if (intValor < 0x10){
                    sb.append("0" + Integer.toHexString(intValor));
                }else{
                    sb.append(Integer.toHexString(intValor));
                }
            }
            return sb.toString();
        }catch(NoSuchAlgorithmException e){
            e.printStackTrace();

            return value;// Si entra en el catch devuelve el valor sin codificar
        }
    }

    /**
     * tipoShared must not be null because equals is called on it. A code that matches no branch
     * opens nothing, and a later read through a field that was never opened would then throw.
     */
    public static void openShared(Context context, String tipoShared){
        if(tipoShared.equals(S_UNIQUE)){
            if(shared_compartido_unique == null){
                // The Context passed on the first call for each type is the one used to open that
                // file; later calls with other contexts reuse the same handle.
                shared_compartido_unique = context.getSharedPreferences(FunctionsSr.SHARED_UTILS_UNIQUE, Context.MODE_MULTI_PROCESS);
            }
        }else if(tipoShared.equals(S_VARIOS)){
            if(shared_compartido_varios == null){
                shared_compartido_varios = context.getSharedPreferences(FunctionsSr.SHARED_UTILS_VARIOS, Context.MODE_MULTI_PROCESS);
            }
        }else if(tipoShared.equals(S_USERPREF)){
            if(shared_pref_user_preferences == null){
                shared_pref_user_preferences = context.getSharedPreferences("USER_PREFERENCES", Context.MODE_MULTI_PROCESS);
            }
        }else if(tipoShared.equals(S_PUSH_CLOSED_APP)){
            if(shared_pref_push_closed_app == null){
                shared_pref_push_closed_app = context.getSharedPreferences("APID_PUSH_CLOSED_APP", Context.MODE_MULTI_PROCESS);
            }
        }else if(tipoShared.equals(S_PUSH)){
            if(shared_pref_push == null){
                shared_pref_push = context.getSharedPreferences("APID_PUSH", Context.MODE_MULTI_PROCESS);
            }
        }else if(tipoShared.equals(S_DEVICE_W)){
            if(shared_pref_device_width == null){
                shared_pref_device_width = context.getSharedPreferences("DEVICE_WIDTH_SHARE", Context.MODE_MULTI_PROCESS);
            }
        }else if(tipoShared.equals(S_DEVICE_H)){
            if(shared_pref_device_height == null){
                shared_pref_device_height = context.getSharedPreferences("DEVICE_HEIGHT_SHARE", Context.MODE_MULTI_PROCESS);
            }
        }else if(tipoShared.equals(S_BUNDLE_JS)){
            if(shared_bundle_js == null){
                shared_bundle_js = context.getSharedPreferences(S_BUNDLE_JS, Context.MODE_MULTI_PROCESS);
            }
        }
    }

    public static String getGCMKey(Context context) {
        return "YOUR_GCM_SENDER_ID";
    }

    public static String getPushToken(Context context){
        // Returns "" when no token has been stored under "APID_PUSH".
        openShared(context, S_PUSH);

        return shared_pref_push.getString("APID_PUSH", "");
    }

    public static void setLastPushWithClosedApp(Context context, String push){
        openShared(context, S_PUSH_CLOSED_APP);

        SharedPreferences.Editor editor = shared_pref_push_closed_app.edit();

        editor.putString("APID_PUSH_CLOSED_APP", push);

        // commit writes synchronously and returns only after the value is persisted, so a read
        // right after this call sees the new push.
        editor.commit();
    }


    public static String getLastPushWithClosedApp(Context context){
        openShared(context, S_PUSH_CLOSED_APP);

        return shared_pref_push_closed_app.getString("APID_PUSH_CLOSED_APP", "");
    }

    /**
     * Shared by both size getters. Zero means not yet measured, and the values are measured again
     * only while either one is still zero.
     */
    public static int WIDTH_DEVICE, HEIGHT_DEVICE;

    /* Get the shorter side of the device screen */
    public static int getWidthDevice(Context context){

        if(HEIGHT_DEVICE == 0 || WIDTH_DEVICE == 0){
            // On the first measurement the context must be an Activity, or the cast throws. Once
            // both values are cached, any Context is accepted.
            Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
            DisplayMetrics displayMetrics = new DisplayMetrics();
            display.getMetrics(displayMetrics);

            WIDTH_DEVICE = displayMetrics.widthPixels;
            HEIGHT_DEVICE = displayMetrics.heightPixels;

            // includes window decorations (statusbar bar/menu bar)
            if (Build.VERSION.SDK_INT >= 14 && Build.VERSION.SDK_INT < 17) {
                try {
                    // The raw getters are reached by reflection on API 14 to 16. If that fails,
                    // the DisplayMetrics values read above are kept.
                    WIDTH_DEVICE = (Integer) Display.class.getMethod("getRawWidth").invoke(display);
                    HEIGHT_DEVICE = (Integer) Display.class.getMethod("getRawHeight").invoke(display);
                } catch (Exception e) {

                }
            }

            // On API 17 and later, getSize overwrites whatever the earlier steps stored.
            if (Build.VERSION.SDK_INT >= 17) {
                try {
                    Point size = new Point();
                    display.getSize(size);
                    WIDTH_DEVICE = size.x;
                    HEIGHT_DEVICE = size.y;
                } catch (Exception e) {

                }

            }

        }

        // Orientation does not matter: 1080x1920 and 1920x1080 both return 1080.
        if(HEIGHT_DEVICE > WIDTH_DEVICE){
            return WIDTH_DEVICE;
        }else{
            return HEIGHT_DEVICE;
        }
    }

    /* Get the bottom edge of the visible display frame */
    public static int getHeightDevice(Context context){

        if(HEIGHT_DEVICE == 0 || WIDTH_DEVICE == 0){
            Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
            DisplayMetrics displayMetrics = new DisplayMetrics();
            display.getMetrics(displayMetrics);

            WIDTH_DEVICE = displayMetrics.widthPixels;
            HEIGHT_DEVICE = displayMetrics.heightPixels;

            // includes window decorations (statusbar bar/menu bar)
            if (Build.VERSION.SDK_INT >= 14 && Build.VERSION.SDK_INT < 17) {
                try {
                    WIDTH_DEVICE = (Integer) Display.class.getMethod("getRawWidth").invoke(display);
                    HEIGHT_DEVICE = (Integer) Display.class.getMethod("getRawHeight").invoke(display);
                } catch (Exception e) {

                }
            }

            if (Build.VERSION.SDK_INT >= 17) {
                try {
                    Point size = new Point();
                    display.getSize(size);
                    WIDTH_DEVICE = size.x;
                    HEIGHT_DEVICE = size.y;
                } catch (Exception e) {

                }

            }

        }

        try {
            int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        } catch (Exception e) {

        }

        // getBottomStatusBarHeight catches its own exceptions and returns 0 on failure, so both
        // branches return that method's result. Depending on orientation, that is the visible
        // frame's bottom edge or 0.
        if(HEIGHT_DEVICE > WIDTH_DEVICE){
            try {
                return getBottomStatusBarHeight(context);
            } catch (Exception e) {
                return WIDTH_DEVICE;

            }
        }else{
            try {
                return getBottomStatusBarHeight(context);
            } catch (Exception e) {
                return HEIGHT_DEVICE;

            }
        }
    }

    /**
     * Despite the name, the method returns the bottom coordinate of the window's visible display
     * frame, not a bar height. It returns 0 when the context is not an Activity or the lookup
     * fails.
     */
    public static int getBottomStatusBarHeight(Context context){
        int statusBarHeight = 0;
        try {
            Rect rectgle= new Rect();
            Window window= ((Activity) context).getWindow();
            window.getDecorView().getWindowVisibleDisplayFrame(rectgle);
            statusBarHeight = rectgle.bottom;
        }catch(Exception e){
        }
        return   statusBarHeight;
    }

    public static void startMainActivity(Context context) {
        // These three strings are read back through FunctionsSr and must have been stored
        // beforehand for the component to resolve.
        String package_activity = FunctionsSr.getValueFromSharedPreferences(context,FunctionsSr.PACKAGE_ACTIVITY_NAME);

        String package_name     = FunctionsSr.getValueFromSharedPreferences(context,FunctionsSr.PACKAGE_APP_NAME);

        String activity_name    = FunctionsSr.getValueFromSharedPreferences(context,FunctionsSr.INIT_ACTIVITY_NAME);

        Intent intent = new Intent(Intent.ACTION_MAIN);

        // FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity context such as a push
        // receiver. Together with CLEAR_TASK, it also clears the existing task, so the start
        // activity becomes its root.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // The class name is plain concatenation: package_activity "com.example.ui." plus
        // activity_name "Main" gives "com.example.ui.Main", so any separator must already be part
        // of the stored prefix.
        intent.setComponent(new ComponentName(package_name, package_activity+activity_name));

        Logger.debugSR1_Basic("PUSH", "start component: "+package_name+" activity: "+package_activity+activity_name);

        context.startActivity(intent);
    }


}

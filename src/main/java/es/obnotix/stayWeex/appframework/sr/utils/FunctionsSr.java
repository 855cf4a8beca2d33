/*
 * Builds, stores and reads identifiers and settings in SharedPreferences files opened with
 * MODE_MULTI_PROCESS: a device id, API key, app id, external id and user key, plus helpers for the
 * app version, an account email and the soft keyboard. getDeviceUUIDD picks one of two device id
 * methods by a configuration flag. Both read the UUID_SHARED key, create an id only when the
 * stored one is unusable, and save it with a METIO_UUID marker that getMetioUUID reads. New ids
 * come from a chain of fallbacks: a hash of telephony, WiFi and Bluetooth values; a random UUID; a
 * UUID packed from telephony and ANDROID_ID hashes; and a pseudo id built from Build fields.
 */
package es.obnotix.stayWeex.appframework.sr.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import es.obnotix.stayWeex.appframework.sr.config.Clase_Configuracion;

import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Guardar todos los userKey y apiKey en las preferences del dispositivos
 */
public class FunctionsSr {

    public static String PACKAGE_APP_NAME="PACKAGE_APP_NAME";
    public static String PACKAGE_NAME_STR="";
    public static String SHARED_UTILS_APPID="SHARED_UTILS_APPID";
    public static String APP_ID_ADMIN="APP_ID_ADMIN";
    public static String SHARED_UTILS_UNIQUE_APIKEY="SHARED_UTILS_UNIQUE_APIKEY";
    /**
     * Preference file that holds UUID_SHARED and the METIO_UUID marker for both device id methods.
     */
    public static String SHARED_UTILS_UNIQUE_KEYS="SHARED_UTILS_UNIQUE_KEYS";

    public static String API_KEY_APP="API_KEY_APP";
    public static String PARAM_BRANCH="PARAM_BRANCH";
    public static String LockUUID="LockUUID";
    public static String NO_SHOW_RATE="NO_SHOW_RATE";
    public static String UUID_SHARED="UUID_SHARED";
    public static String USER_KEY_SHARED="USER_KEY";


    public static String APIKEY="";
    public static String SHARED_UTILS_VARIOS="SHARED_UTILS_VARIOS";
    public static String JS_ETAG="JS_ETAG";
    public static String SERVER_HOME_URL="SERVER_HOME_URL";
    public static String PACKAGE_ACTIVITY_NAME="PACKAGE_ACTIVITY_NAME";
    public static String INIT_ACTIVITY_NAME="INIT_ACTIVITY_NAME";
    public static String SHARED_UTILS_UNIQUE="SHARED_UTILS_UNIQUE";

    public static int ESTABLECIMIENTO =0;


    /**
     * Guarda y obtiene la externalId en las preferences
     */
    public static String SHARED_EXTERNAL_ID="SHARED_EXTERNAL_ID";

    /**
     * Returns the stored device id, or a new random UUID when none is usable. When
     * UtilsSr.checkStr accepts the stored text, a new id is made only if that text is empty or the
     * literal "null". When it rejects the text, a new id is always made. The method is static
     * synchronized, so two threads in one process cannot both find no id and write different ones.
     */
    public static synchronized String getUUIDDeviceKeyAleatoria(Context context)
    {
        String uuidDeviceSharedKey=UUID_SHARED;
        SharedPreferences shared_compartido = context.getSharedPreferences(SHARED_UTILS_UNIQUE_KEYS,Context.MODE_MULTI_PROCESS);
        String uuid_str=shared_compartido.getString(uuidDeviceSharedKey, "");
        Logger.debugEntire("PRUEBA_JSON:","------ getUUIDDeviceKey--------");
        Logger.debugEntire("PRUEBA_JSON:","uuid_str: "+uuid_str);

        if(UtilsSr.checkStr(uuid_str))
        {
            if(uuid_str==null || uuid_str.equals("") || uuid_str.equals("null"))
            {
                try
                {
                    Logger.debugEntire("PRUEBA_JSON:",":GENERA NUEVO UUID2");
                    Logger.debugSR1_Basic("PRUEBA_JSON:", "genera nuevo deviceUid");
                    String new_uuid_str= UUID.randomUUID().toString();

                    //TODO: comprobar si es válido. En otro caso se genera uno nuevo con lo que usaría el método anterior
                    Logger.debugEntire("data de deviceUid2: " + new_uuid_str);
                    //Check con los algoritmos anteriores al de UUID.randomUUID()
                    new_uuid_str=checkAndgenerateNewDeviceUUID(context, new_uuid_str);
                    //escribimos de nuevo el valor en el prefers
                    SharedPreferences.Editor editor = shared_compartido.edit();
                    // The value saved here has already passed checkAndgenerateNewDeviceUUID, so it
                    // may be a getUniqueID result instead of the random UUID.
                    editor.putString(uuidDeviceSharedKey, new_uuid_str);
                    editor.putString("METIO_UUID", "yes");
                    editor.commit();
                    Logger.debugSR1_Basic("PRUEBA_JSON:", "-----deviceUid generado1------: " + new_uuid_str);
                    uuid_str=new_uuid_str;
                }catch (Exception e)
                {
                    // On failure uuid_str keeps what was read from preferences, so the caller can
                    // get that empty or "null" text back.
                    e.printStackTrace();
                }
            }
        }
        else
        {
            Logger.debugEntire("PRUEBA_JSON:",":GENERA NUEVO UUID1");
            Logger.debugSR1_Basic("PRUEBA_JSON:", "genera nuevo deviceUid");
            uuid_str= UUID.randomUUID().toString();

            SharedPreferences.Editor editor = shared_compartido.edit();
            editor.putString(uuidDeviceSharedKey, uuid_str);
            editor.putString("METIO_UUID","yes");
            editor.commit();

            // The check runs after the commit, so the preference keeps the random UUID while the
            // returned value is the checked one. The two differ only when
            // checkAndgenerateNewDeviceUUID replaces the UUID.
            uuid_str = checkAndgenerateNewDeviceUUID(context, uuid_str);

            Logger.debugSR1_Basic("PRUEBA_JSON:", "-----deviceUid generado2-----: " + uuid_str);
        }

        return uuid_str;
    }

    /**
     * Same lookup, checks and save as getUUIDDeviceKeyAleatoria on the same file and key, but new
     * ids come from getUniqueIDStay, which tries device-derived values before a random one.
     * Because both methods share UUID_SHARED, an id stored by either one is returned by the other
     * as long as it passes the same checks.
     */
    public static synchronized String getUUIDDeviceKey(Context context)
    {
        String uuidDeviceSharedKey=UUID_SHARED;
        SharedPreferences shared_compartido = context.getSharedPreferences(SHARED_UTILS_UNIQUE_KEYS,Context.MODE_MULTI_PROCESS);
        String uuid_str=shared_compartido.getString(uuidDeviceSharedKey, "");
        Logger.debugEntire("PRUEBA_JSON:","------ getUUIDDeviceKey--------");
        Logger.debugEntire("PRUEBA_JSON:","uuid_str: "+uuid_str);

        if(UtilsSr.checkStr(uuid_str))
        {
            if(uuid_str==null || uuid_str.equals("") || uuid_str.equals("null"))
            {
                try
                {
                    Logger.debugEntire("PRUEBA_JSON:",":GENERA NUEVO UUID2");
                    Logger.debugSR1_Basic("PRUEBA_JSON:", "genera nuevo deviceUid");
                    String new_uuid_str=FunctionsSr.getUniqueIDStay(context);
                    //escribimos de nuevo el valor en el prefers
                    SharedPreferences.Editor editor = shared_compartido.edit();
                    editor.putString(uuidDeviceSharedKey, new_uuid_str);
                    editor.putString("METIO_UUID", "yes");
                    editor.commit();
                    Logger.debugSR1_Basic("PRUEBA_JSON:", "-----deviceUid generado1------: " + new_uuid_str);
                    uuid_str=new_uuid_str;
                }catch (Exception e)
                {
                    // As in the random variant, a failure leaves the value read from preferences
                    // as the result.
                    e.printStackTrace();
                }
            }
        }
        else
        {
            Logger.debugEntire("PRUEBA_JSON:",":GENERA NUEVO UUID1");
            Logger.debugSR1_Basic("PRUEBA_JSON:", "genera nuevo deviceUid");
            uuid_str=FunctionsSr.getUniqueIDStay(context);

            SharedPreferences.Editor editor = shared_compartido.edit();
            editor.putString(uuidDeviceSharedKey, uuid_str);
            editor.putString("METIO_UUID","yes");
            editor.commit();
            Logger.debugSR1_Basic("PRUEBA_JSON:", "-----deviceUid generado2-----: " + uuid_str);
        }

        return uuid_str;
    }

    /**
     * Returns true only after one of the device id methods has committed METIO_UUID as "yes". A
     * file without the key reads as "no", which gives false.
     */
    public static boolean getMetioUUID(Context context)
    {
        SharedPreferences shared_compartido = context.getSharedPreferences(SHARED_UTILS_UNIQUE_KEYS,Context.MODE_MULTI_PROCESS);
        String uuid_str=shared_compartido.getString("METIO_UUID", "no");
        if(uuid_str!=null && uuid_str.equals("yes"))
        {
            return  true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Logs every id source side by side. Because it calls getUUIDDeviceKey, it can also create and
     * store a device id.
     */
    public static void testUniqueIds(Context context)
    {
        Logger.debugSR1_Basic("UUID","random: "+UUID.randomUUID().toString());
        Logger.debugSR1_Basic("UUID:","getUniquePsuedoID: "+getUniquePseudoID());
        Logger.debugSR1_Basic("UUID:","getUniqueID: "+getUniqueID(context));
        Logger.debugSR1_Basic("UUID:", "getUniqueIdDevice: " + getUniqueIdDevice(context));
        Logger.debugSR1_Basic("UUID:","uuid en prefs: "+getUUIDDeviceKey(context));
        Logger.debugSR1_Basic("UUID:","googleacount: "+getGoogleAccount(context));
        Logger.debugSR1_Basic("UUID:", "serialcon zeros: " + completaConZeros(getSerial(context)));
    }

    /**
     * Returns uuidToCheck when it is non-null and either UtilsSr.checkStr rejects it or it is
     * neither empty nor "null". Otherwise the result is getUniqueID. A good value falls into the
     * empty branch and is kept unchanged.
     */
    public static String checkAndgenerateNewDeviceUUID(Context context, String uuidToCheck)
    {
        String uuid= uuidToCheck;

        boolean isUuidNull=false;
        if(uuid==null)
        {
            isUuidNull=true;
        }

        if(!isUuidNull && UtilsSr.checkStr(uuid))
        {
            if(uuid!=null && !uuid.equals("") && !uuid.equals("null"))
            {

            }
            else
            {
                isUuidNull=true;
            }
        }

        if(isUuidNull)
        {
            uuid= getUniqueID(context);
        }
        return uuid;
    }

    /**
     * Tries the sources in order and returns the first that passes: getUniqueIdDevice, then a
     * random UUID, then getUniqueID, then getUniquePseudoID, which is returned unchecked. In each
     * check null always fails. Empty text or the literal "null" fails only when the UtilsSr check
     * passes it.
     */
    public static String getUniqueIDStay(Context context)
    {
        String uuid_string= getUniqueIdDevice(context);
        boolean uuidString_not_ok=false;
        if(uuid_string==null)
        {
            uuidString_not_ok=true;
        }

        if(!uuidString_not_ok && UtilsSr.checkStrTrim(uuid_string))
        {
            if(uuid_string!=null && !uuid_string.equals("") && !uuid_string.equals("null"))
            {
            }
            else
            {
                uuidString_not_ok=true;
            }
        }

        if(!uuidString_not_ok)
        {
            return uuid_string;
        }
        else
        {
            uuid_string=UUID.randomUUID().toString();
            uuidString_not_ok=false;

            if(uuid_string==null)
            {
                uuidString_not_ok=true;
            }

            if(!uuidString_not_ok && UtilsSr.checkStr(uuid_string) )
            {
                if(uuid_string!=null && !uuid_string.equals("") && !uuid_string.equals("null"))
                {

                }
                else
                {
                    uuidString_not_ok=true;
                }
            }

            if(uuidString_not_ok)
            {
                // Reached only if the random UUID failed the checks above.
                uuid_string= getUniqueID(context);
                uuidString_not_ok=false;

                if(uuid_string==null)
                {
                    uuidString_not_ok=true;
                }

                if(!uuidString_not_ok && UtilsSr.checkStr(uuid_string))
                {
                    if(uuid_string!=null && !uuid_string.equals("") && !uuid_string.equals("null"))
                    {
                    }
                    else
                    {
                        uuidString_not_ok=true;
                    }
                }

                if(uuidString_not_ok)
                {
                    uuid_string=getUniquePseudoID();
                }

                return uuid_string;
            }
            else
            {
                return uuid_string;
            }
        }
    }

    /**
     * Packs hashes of ANDROID_ID, the telephony device id and the SIM serial into one UUID. Each
     * value is prefixed with "", so a null becomes the text "null" and still hashes. The same
     * inputs therefore always give the same string. null is returned only when
     * UtilsSr.checkStrTrim rejects that string.
     */
    public static String getUniqueID(Context context)
    {
        Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);

        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String deviceId = "" + telephonyManager.getDeviceId();
        String simSerialNumber = "" + telephonyManager.getSimSerialNumber();
        String androidId = "" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        // The int hash is widened to long by sign extension, so a negative ANDROID_ID hash fills
        // the upper 32 of the UUID's most significant bits with ones.
        long androidIdFinal=(androidId).hashCode();
        // The device id hash fills the high 32 bits and the SIM serial hash the low 32 bits.
        long deviceIdFinal=((long)(deviceId).hashCode() << 32) | ((simSerialNumber).hashCode() & 0xffffffffL);
        // Example: a device hash of 1 and a SIM hash of -1 give 0x00000001FFFFFFFF. Without the
        // mask, -1 would sign-extend to all ones and erase the device hash in the high half.
        UUID deviceUuid = new UUID(androidIdFinal, deviceIdFinal);
        String deviceID= deviceUuid.toString();
        if(UtilsSr.checkStrTrim(deviceID))
        {
            return deviceID;
        }
        else
        {
            return null;
        }
    }

    public static String getUniquePseudoID()
    {
        // Each Build field adds one digit after "35", equal to its length mod 10. For example, a
        // 7-character BOARD adds 7 and a 12-character MODEL adds 2.
        String m_szDevIDShort = "35" + (Build.BOARD.length() % 10) + (Build.BRAND.length() % 10) + (Build.CPU_ABI.length() % 10) + (Build.DEVICE.length() % 10) + (Build.MANUFACTURER.length() % 10) + (Build.MODEL.length() % 10) + (Build.PRODUCT.length() % 10);
        String serial = null;
        try
        {
            // SERIAL is read by reflection. Any failure there, including a null value, falls to
            // the catch, which hashes the fixed text "serial" instead.
            serial = Build.class.getField("SERIAL").get(null).toString();
            return new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();
        }
        catch (Exception exception)
        {
            serial = "serial";
            UUID m_deviceUuid = new UUID(m_szDevIDShort.hashCode(), serial.hashCode());
            return m_deviceUuid.toString();
        }
    }

    /**
     * apikey con administrador para gestionar a través del sdk
     */
    public static String getApiKeyApp(Context context) {
        SharedPreferences shared_compartido = context.getSharedPreferences(SHARED_UTILS_UNIQUE_APIKEY,Context.MODE_MULTI_PROCESS);
        return shared_compartido.getString(API_KEY_APP, "");
    }

    /**
     * commit writes synchronously, so getApiKeyApp and getApiKey see the new value as soon as this
     * returns.
     */
    public static void setApiKeyApp(Context context, String apiKeyApp) {
        SharedPreferences shared_compartido = context.getSharedPreferences(SHARED_UTILS_UNIQUE_APIKEY,Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = shared_compartido.edit();
        editor.putString(API_KEY_APP, apiKeyApp);
        editor.commit();
    }


    public static void setExternalId(Context context, String externaLid) {
        Logger.debugSR1_Basic("STAY_SDK","setExternalId "+externaLid);
        // The file and the key share the name SHARED_EXTERNAL_ID. getExternalId returns "" until a
        // value has been set.
        SharedPreferences sp = context.getSharedPreferences(SHARED_EXTERNAL_ID, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(SHARED_EXTERNAL_ID, externaLid);
        editor.commit();
    }

    public static String getExternalId(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SHARED_EXTERNAL_ID, Context.MODE_MULTI_PROCESS);
        String externalId=sp.getString(SHARED_EXTERNAL_ID, "");
        Logger.debugSR1_Basic("STAY_SDK","getExternalId "+externalId);
        return externalId;
    }


    /**
     * apikey de la app a la que componemos el sdk
     */
    public static String getApiIDApp(Context context) {
        // Returns "" when no app id has been saved in SHARED_UTILS_APPID.
        SharedPreferences shared_compartido = context.getSharedPreferences(SHARED_UTILS_APPID,Context.MODE_MULTI_PROCESS);
        return shared_compartido.getString(APP_ID_ADMIN, "");
    }

    public static void setApiIDApp(Context context, String appIdApp) {
        SharedPreferences shared_compartido = context.getSharedPreferences(SHARED_UTILS_APPID,Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = shared_compartido.edit();
        editor.putString(APP_ID_ADMIN, appIdApp);
        editor.commit();
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    /**
     * apikey con administrador para gestionar a través del sdk
     */
    public static String getApiKey(Context context) {

        // Reads the same file and key as getApiKeyApp.
        return getApiKeyApp(context);
    }

    /**
     * obtener el userKey del usuario actual
     */
    public static String getUserKey(Context context) {

        // openShared is called first because this method reads the static
        // UtilsSr.shared_compartido_unique instead of opening the file itself. setUserKey follows
        // the same order.
        UtilsSr.openShared(context, UtilsSr.S_UNIQUE);
        return UtilsSr.shared_compartido_unique.getString(USER_KEY_SHARED, "");
    }

    public static void setUserKey(Context context, String userKey) {

        UtilsSr.openShared(context, UtilsSr.S_UNIQUE);
        SharedPreferences.Editor editor= UtilsSr.shared_compartido_unique.edit();
        editor.putString(USER_KEY_SHARED, userKey);
        editor.commit();

    }

    /**
     * Returns 0 when the package lookup throws, so callers cannot tell that case from a real
     * versionCode of 0.
     */
    public static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Builds three parts, IMEI, WiFi MAC and Bluetooth MAC, and returns UtilsSr.toMd5 of them
     * joined. Any part that cannot be read becomes the 17-zero placeholder. A placeholder part is
     * then replaced first by getPseudoLong, which is used for at most one part, and otherwise by
     * the padded serial hash. Missing hardware therefore still yields a stable value wherever
     * Build data is available.
     */
    public static String getUniqueIdDevice(Context context)
    {
        String IMEI = null, BT = null, WiFi = null;
        //1º
        try
        {
            TelephonyManager m_telephonyManager = null;
            Context con = context.getApplicationContext();
            // IMEI Code
            m_telephonyManager = (TelephonyManager) con.getSystemService(Context.TELEPHONY_SERVICE);
            IMEI = m_telephonyManager.getDeviceId();
            if (!UtilsSr.checkStrTrim(IMEI) || IMEI.equals("null"))
            {
                // Missing, empty and "null" ids and the listed fixed values all map to one
                // placeholder, so later steps test a single value.
                IMEI="00000000000000000";
            }
            else
            {
                if(IMEI.equals("012345678901234") ||
                        IMEI.equals("000000000000000") ||
                        IMEI.equals("0"))
                {
                    IMEI="00000000000000000";
                }
            }

        }
        catch (Exception e)
        {
            IMEI="00000000000000000";
        }

        boolean pseudoIdUsed=false;
        // pseudoIdUsed records that getPseudoLong has already supplied one part, so WiFi and
        // Bluetooth use it only if no earlier part did.
        if(IMEI.equals("00000000000000000"))
        {
            IMEI=getPseudoLong(context);
            if (!UtilsSr.checkStrTrim(IMEI))
            {
                IMEI="00000000000000000";
            }
            pseudoIdUsed=true;
        }

        boolean acdeviceIDCompleado=false;
        // Reached when getPseudoLong also gave nothing usable. The serial hash, padded to 17
        // characters, then stands in for IMEI.
        if (IMEI.equals("00000000000000000") && pseudoIdUsed)
        {
            IMEI=completaConZeros(getSerial(context));
            if (!UtilsSr.checkStrTrim(IMEI))
            {
                IMEI="00000000000000000";
            }
            acdeviceIDCompleado=true;
        }

        //2º *
        try
        {
            Context con = context.getApplicationContext();
            WifiManager m_Wifimanager = (WifiManager) con.getSystemService(Context.WIFI_SERVICE);
            if (m_Wifimanager == null)
            {
                WiFi = "00000000000000000";
            }
            else
            {
                // The "" prefix turns a null MAC into "null", which the next check maps to the
                // placeholder. A null connection info throws and is also caught as the
                // placeholder.
                WiFi= ""+ m_Wifimanager.getConnectionInfo().getMacAddress();
                if (!UtilsSr.checkStrTrim(WiFi) || WiFi.equals("null"))
                {
                    WiFi="00000000000000000";
                }
            }
        }
        catch (Exception e)
        {
            WiFi="00000000000000000";
        }
        if (WiFi.equals("00000000000000000") && !pseudoIdUsed)
        {
            WiFi=getPseudoLong(context);
            if (!UtilsSr.checkStrTrim(WiFi))
            {
                WiFi="00000000000000000";
            }
            pseudoIdUsed=true;
        }
        // WiFi checks only pseudoIdUsed here, not acdeviceIDCompleado, so it can use the serial
        // even when IMEI already did.
        if (WiFi.equals("00000000000000000") && pseudoIdUsed)
        {
            WiFi=completaConZeros(getSerial(context));
            if (!UtilsSr.checkStrTrim(WiFi))
            {
                WiFi="00000000000000000";
            }
            acdeviceIDCompleado=true;
        }

        //3º
        try
        {
            BluetoothAdapter m_BluetoothAdapter = null;         //Local Bluetooth adapter
            // Bluetooth MAC address
            m_BluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            BT = m_BluetoothAdapter.getAddress();
            if (!UtilsSr.checkStrTrim(BT) || BT.equals("null"))
            {
                BT="00000000000000000";
            }
        }
        catch (Exception e)
        {
            BT="00000000000000000";
        }
        if (BT.equals("00000000000000000") && !pseudoIdUsed)
        {
            BT=getPseudoLong(context);
            if (!UtilsSr.checkStrTrim(BT))
            {
                BT="00000000000000000";
            }
            pseudoIdUsed=true;
        }
        // Unlike the WiFi step, Bluetooth skips the serial when IMEI or WiFi already took it.
        if (BT.equals("00000000000000000") && pseudoIdUsed && !acdeviceIDCompleado)
        {
            BT=completaConZeros(getSerial(context));
            if (!UtilsSr.checkStrTrim(BT))
            {
                BT="00000000000000000";
            }
        }

        // Example: if IMEI came from getPseudoLong, WiFi read a MAC, and Bluetooth failed and then
        // took the padded serial, the three are simply concatenated before hashing.
        String result=IMEI+WiFi+BT;

        if(UtilsSr.checkStr(result))
        {
            // A result equal to this exact all-zero literal returns null instead of its hash,
            // which lets getUniqueIDStay move on to its next source.
            if(result.equals("000000000000000000000000000000000000000000000000000"))
            {
                return null;
            }
        }
        result=UtilsSr.toMd5(result);
        return result;
    }

    public static String getPseudoLong(Context context)
    {
        try
        {
            // Same digit string as in getUniquePseudoID, with the decimal serial hash from
            // getSerial appended when there is one.
            String m_szDevIDShort = "35" + (Build.BOARD.length() % 10) + (Build.BRAND.length() % 10) + (Build.CPU_ABI.length() % 10) + (Build.DEVICE.length() % 10) + (Build.MANUFACTURER.length() % 10) + (Build.MODEL.length() % 10) + (Build.PRODUCT.length() % 10);
            String serial=null;

            serial=getSerial(context);
            if (!UtilsSr.checkStrTrim(m_szDevIDShort))
            {
                m_szDevIDShort="";
            }
            if (UtilsSr.checkStrTrim(serial))
            {
                m_szDevIDShort+=serial;
            }

            if (UtilsSr.checkStrTrim(m_szDevIDShort))
            {
                // Example: 9 digits plus the serial hash "96354" makes 14 characters, padded with
                // 3 zeros. Without a serial, the 9 digits get 8 zeros. Any exception yields null.
                return completaConZeros(m_szDevIDShort);
            }
            else
            {
                return m_szDevIDShort;
            }

        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Right-pads with "0" to 17 characters, so "12345" gets 12 zeros. Longer text is returned
     * unchanged, and text UtilsSr.checkStrTrim rejects is returned as given, null included.
     */
    public static String completaConZeros(String cadena)
    {
        if(!UtilsSr.checkStrTrim(cadena))
        {
            return cadena;
        }
        int tamano = cadena.length();
        if (tamano < 17)
        {
            int relleno = 17 - tamano;
            String ceros = "";
            for (int i =0; i<relleno; i++)
            {
                ceros+="0";
            }
            cadena += ceros;
        }
        return cadena;
    }

    /**
     * gets the serial number from the device
     * @param context the context
     * @return the serial, null in case oif error
     */
    public static String getSerial(Context context) {

        try {
            // Returns the decimal hashCode of SERIAL, not the serial itself, so "abc" gives
            // "96354" and the result can be negative. A missing field or a null value gives null.
            String realSerial=Build.class.getField("SERIAL").get(null).toString();
            return String.valueOf(realSerial.hashCode());
        }catch (Exception e){
            return null;
        }
    }

    /**
     * Returns the first account name that matches the platform email pattern and passes
     * UtilsSr.checkStrTrim. It returns null when no account matches or when the lookup throws.
     */
    public static String getGoogleAccount(Context context)
    {
        String cuenta_email = null;
        try
        {
            final Pattern EMAIL_ADDRESS = Patterns.EMAIL_ADDRESS;
            Account accounts[] = AccountManager.get(context).getAccounts();

            if (accounts != null && accounts.length > 0)
            {
                for(Account account : accounts)
                {
                    if(EMAIL_ADDRESS.matcher(account.name).matches())
                    {
                        cuenta_email = account.name;
                        if(UtilsSr.checkStrTrim(cuenta_email))
                        {
                            return cuenta_email;
                        }
                    }
                }
            }

        }
        catch (Exception e)
        {
            return null;
        }
        return null;
    }


    /**
     * Clase_Configuracion.isAleatorioDeviceUUidApp picks the random-UUID method or the
     * device-derived one. Both share the same stored key, so switching the flag keeps an id
     * already saved.
     */
    public static String getDeviceUUIDD(Context contexto)
    {
        if(Clase_Configuracion.isAleatorioDeviceUUidApp)
        {
            return getUUIDDeviceKeyAleatoria(contexto);
        }
        else
        {
            return getUUIDDeviceKey(contexto);
        }

    }

    public static boolean isAleatorioDeviceUUidApp(Context contexto)
    {
        return false;
    }


    public static String getValueFromSharedPreferences(Context context, String sharedPrefercencesName) {
        // The same string is the file name and the key, so each value lives in its own preference
        // file. "" is returned when nothing is set.
        SharedPreferences shared_compartido = context.getSharedPreferences(sharedPrefercencesName, Context.MODE_MULTI_PROCESS);
        String value_sp=shared_compartido.getString(sharedPrefercencesName, "");
        return value_sp;
    }

    public static void setValueFromSharedPreferences(Context context, String sharedPrefercencesName, String value) {
        SharedPreferences shared_compartido = context.getSharedPreferences(sharedPrefercencesName, Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = shared_compartido.edit();
        editor.putString(sharedPrefercencesName, value);
        editor.commit();
    }


    /**
     * A window token is needed to hide the keyboard, so with no focused view the method returns.
     * HIDE_NOT_ALWAYS leaves a keyboard that the user opened explicitly. Failures are only
     * printed.
     */
    public static void hideKeyboard(Activity activity) {
        try {
            InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // check if no view has focus:
            View v = activity.getCurrentFocus();
            if (v == null)
                return;

            inputManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

}

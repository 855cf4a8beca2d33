/*
 * Connects a LockUp lock bridge to the digital key provider protocol. initData parses the stay and
 * configuration JSON, restores the email saved for the stay's establishment, and sets up one
 * static bridge whose listeners open each discovered device and report each opening as granted
 * access. loginWithSuccess and reloadKeys turn the serial numbers the bridge lists for the stay's
 * binary code into keys. activateKeyWithIndex resets the bridge permissions to that code and
 * starts a scan, so discovery leads to door opening. State sits in static fields shared by every
 * instance, so initData must run before any other call.
 */
package com.solrebex.digitalkey.Providers;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.dorbelor.lockuplibrary.LUPLockUpBridge;
import com.solrebex.digitalkey.DigitalKeyProviderInputProtocol;
import com.solrebex.digitalkey.DigitalKeyProviderOutputProtocol;
import com.solrebex.digitalkey.Function.Function_Bluetooth;
import com.solrebex.digitalkey.Function.Function_Time;
import com.solrebex.digitalkey.Model.DigitalKeyEntity;
import com.solrebex.digitalkey.Values.ValuesKey;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class DigitalKeyLockUpManager extends DigitalKeyProviderInputProtocol {

    public static Context context;

    /**
     * The stay's "binary" value, set by initData and empty when missing; it is the permission
     * added to the bridge in loginWithSuccess and activateKeyWithIndex.
     */
    public static String BinaryCode = "";
    /**
     * Replaced on every initData call and set to null when the stay string does not parse.
     */
    public static JSONObject stayData;
    /**
     * Replaced only when the string parses; a parse error leaves the value from an earlier call.
     */
    public static JSONObject configurationDetails;
    DigitalKeyProviderOutputProtocol digitalKeyProviderOutputProtocol = null;
    public String lockUpToken = null;
    /**
     * Email saved for the current establishment, or null when none is stored; isUserRegistered
     * depends on it.
     */
    public String lockUpBookingId = null;
    /**
     * One bridge for the process, created by the first initData and reused by later calls.
     */
    public static LUPLockUpBridge bridge;
    /**
     * Name of the preferences file in which emails are stored, keyed by establishment name.
     */
    public static String STAY_EMAIL_LOCKUP_SAVE = "STAY_EMAIL_LOCKUP_SAVE";

    public int selectedIndex = 0;
    public boolean registered = false;

    public DigitalKeyLockUpManager() {
    }

    @Override
    public void initData(Context context, String stayDataString, String configurationDetailsString,
                         DigitalKeyProviderOutputProtocol digitalKeyProviderOutputProtocol) {

        this.digitalKeyProviderOutputProtocol = digitalKeyProviderOutputProtocol;

        try {
            stayData = new JSONObject(stayDataString);
        } catch (Exception e1) {
            stayData = null;
            e1.printStackTrace();
        }
        try {
            configurationDetails = new JSONObject(configurationDetailsString);
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.context = context;
        // Reads the email that setEmail stored under the establishment name; with no parsed stay
        // there is no establishment to look up.
        lockUpBookingId = stayData != null ? context.getSharedPreferences(STAY_EMAIL_LOCKUP_SAVE, Context.MODE_MULTI_PROCESS)
                .getString(stayData.optString("selectedEstablishment"), null) : null;
        // A reused bridge has its scan stopped and the previous stay's permissions dropped before
        // new listeners are set.
        if (bridge != null) {
            bridge.stopScan();
            bridge.clearPermissions();
        } else {
            bridge = new LUPLockUpBridge(context);
        }
        // Discovery opens every listed serial number in list order; the scan started by
        // activateKeyWithIndex leads here.
        bridge.setDeviceListener(new LUPLockUpBridge.DeviceListener() {
            @Override
            public void onDiscoverDevicesWithSerialNumbers(List<String> deviceNumbers) {
                for (int i = 0; i < deviceNumbers.size(); i++) {
                    bridge.openDoorWithSerialNumber(deviceNumbers.get(i));
                }
            }
        });

        // Each door that opens sends its own doorAccessGranted, so two doors opened in one scan
        // give two reports.
        bridge.setOpenDoorListener(new LUPLockUpBridge.OpenDoorListener() {
            @Override
            public void onOpenDoor(String serialnumber) {
                Log.d("key", "llave: " + serialnumber);
                digitalKeyProviderOutputProtocol.doorAccessGranted();
            }
        });

        // Any failure, including stayData null after a parse error, is caught. The stay then has
        // no binary code.
        try {
            BinaryCode = stayData.getString("binary");
        } catch (Exception e) {
            BinaryCode = "";
            e.printStackTrace();
        }
    }

    @Override
    public void startProcess() {
            // No work beyond initData is needed, so startup is reported as complete at once.
            digitalKeyProviderOutputProtocol.startupCompleted();
    }

    @Override
    public boolean isUserRegistered()
    {
     // The booking id is the email stored for the stay's establishment (initData, setEmail).
     // Null and empty booking ids both count as not registered.
     return (lockUpBookingId != null && lockUpBookingId.length() > 0);
    }

    @Override
    public boolean isBluetoothEnabled() {
        return Function_Bluetooth.checkBluetoothIsEnabled();
    }

    @Override
    public boolean setbluetoothAtive() {
        return Function_Bluetooth.enabledBluetooth();
    }

    /**
     * The keys are the locks that the stay's binary code grants: one DigitalKeyEntity for each
     * serial number that the bridge lists once the code is added as a permission.
     */
    public void loginWithSuccess(final loginSuccess success, final loginFailed failed) {
        // Needs initData to have run first, since it sets both bridge and BinaryCode.
        bridge.addPermission(BinaryCode);
        List<String> serialNumbers = bridge.getAllDeviceSerialNumber();
        // An empty list fails with ERROR_NO_KEYS, and success is never called.
        if (serialNumbers.isEmpty()) {
            failed.failed(ValuesKey.ERROR_NO_KEYS);
            return;
        }
        // All keys share the stay's establishment: two serial numbers give two entities with the
        // same establishment, or with "" when there is no stay.
        String establishment = stayData != null ? stayData.optString("selectedEstablishment") : "";
        ArrayList<DigitalKeyEntity> keys = new ArrayList<>();
        for (String serialNumber : serialNumbers) {
            keys.add(new DigitalKeyEntity(serialNumber, establishment));
        }
        success.success(keys);
    }

    public interface loginSuccess {
        void success(ArrayList<DigitalKeyEntity> digitalKeyEntities);
    }

    public interface loginFailed {
        void failed(String error);
    }

    @Override
    public void reloadKeys() {
        // Sends the login result to the output protocol as reloadKeysCompleted or
        // reloadKeysFailed.
        loginWithSuccess(new loginSuccess() {
                             @Override
                             public void success(ArrayList<DigitalKeyEntity> digitalKeyEntities) {
                                 digitalKeyProviderOutputProtocol.reloadKeysCompleted(digitalKeyEntities);
                             }
                         },
                new loginFailed() {
                    @Override
                    public void failed(String error) {
                        digitalKeyProviderOutputProtocol.reloadKeysFailed(error);
                    }
                });
    }

    @Override
    public boolean needsMobilePhoneRegistration() {
        return false;
    }

    @Override
    public boolean needsEmailRegistration() {
        // Email registration is required, so a user counts as registered only after setEmail
        // stores a non-empty email.
        return true;
    }

    @Override
    public boolean needsBlockButtonDesactive() {
        return false;
    }

    @Override
    public boolean hasMobilePhoneStored() {
        return false;
    }

    @Override
    public boolean needsSMSConfirmation() {
        return false;
    }


    @Override
    public boolean needsPermissionLocation() {
        return true;
    }

    @Override
    public void activateKeyWithIndex(int index, String room) {
        // The check fails if the device lacks Bluetooth hardware or if Bluetooth is turned off;
        // either case is rejected with ERROR_BLUETOOTH_GENERIC.
        if(Function_Bluetooth.checkBluetoothHardware()&& Function_Bluetooth.checkBluetoothIsEnabled())
        {
            // Automatic time must be on; otherwise the call is rejected with ERROR_AUTO_TIME and
            // no scan starts.
            if (Function_Time.checkAutoTime(context)) {
                // Stop, clear, add and start run in this order, so the new scan carries only the
                // stay's code and the device listener opens what it finds.
                bridge.stopScan();
                bridge.clearPermissions();
                bridge.addPermission(BinaryCode);
                bridge.startScan();
            } else {
                digitalKeyProviderOutputProtocol.doorAccessRejected(ValuesKey.ERROR_AUTO_TIME);
            }
        }
        else
        {
            digitalKeyProviderOutputProtocol.doorAccessRejected(ValuesKey.ERROR_BLUETOOTH_GENERIC);
        }
    }

    /**
     * Stops scanning and then reports doorAccessGranted to the output protocol.
     */
    public void desactiveScan(){
        bridge.stopScan();
        digitalKeyProviderOutputProtocol.doorAccessGranted();
    }

    @Override
    public void deactivateKeyWithIndex(int index, String room) {
        if(Function_Bluetooth.checkBluetoothHardware()&& Function_Bluetooth.checkBluetoothIsEnabled())
        {
            desactiveScan();
        }
        else
        {
            digitalKeyProviderOutputProtocol.doorAccessRejected(ValuesKey.ERROR_BLUETOOTH_GENERIC);
        }
    }

    private void addAdapterItems(List<String> serialNumbers) {
    }

    /**
     * position must lie within serialNumbers, or get throws IndexOutOfBoundsException; with no
     * bridge yet, the call does nothing.
     */
    public static void openDoor(List<String> serialNumbers, int position) {
        if (bridge != null) {
            bridge.openDoorWithSerialNumber(serialNumbers.get(position));
        }
    }

    /**
     * Does nothing until initData has created the bridge.
     */
    public static void openDoorWithSerial(String serialNumber) {
        if (bridge != null) {
            bridge.openDoorWithSerialNumber(serialNumber);
        }
    }


    @Override
    public void setEmail(String email) {

        try {
            // The email is stored under the establishment name, one entry per establishment.
            // commit writes synchronously. Any failure, such as a missing "selectedEstablishment",
            // is answered with registrationFailed.
            String hotelname = stayData.getString("selectedEstablishment");


            SharedPreferences pref_remind = context.getSharedPreferences(STAY_EMAIL_LOCKUP_SAVE, Context.MODE_MULTI_PROCESS);
            SharedPreferences.Editor editor = pref_remind.edit();
            editor.putString(hotelname, email);
            editor.commit();
            // Sets the field directly, so isUserRegistered reflects the new email without reading
            // preferences again.
            lockUpBookingId = email;
            digitalKeyProviderOutputProtocol.registrationCompleted();
        } catch (Exception e) {
            digitalKeyProviderOutputProtocol.registrationFailed(e.toString());
        }
    }

}

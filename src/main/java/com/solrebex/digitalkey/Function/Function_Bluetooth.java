package com.solrebex.digitalkey.Function;

import android.bluetooth.BluetoothAdapter;

/**
 * Bluetooth checks over the default adapter.
 */
public class Function_Bluetooth {

    /** True when the device has a Bluetooth adapter. */
    public static boolean checkBluetoothHardware() {
        return BluetoothAdapter.getDefaultAdapter() != null;
    }

    /** True when the adapter exists and is on. */
    public static boolean checkBluetoothIsEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /** Turns the adapter on; true when it is on or turning on. */
    public static boolean enabledBluetooth() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return false;
        }
        // enable only requests the change, so true means the adapter is on or has begun turning
        // on.
        return adapter.isEnabled() || adapter.enable();
    }
}

package com.dorbelor.lockuplibrary;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.util.Log;

/**
 * utilidades de la libreria: log y estado del bluetooth
 */
final class BluetoothUtil {

    private BluetoothUtil() {
    }

    /**
     * All library logging goes out at debug level.
     */
    static void log(String tag, String message) {
        Log.d(tag, message);
    }

    /**
     * hay adaptador bluetooth y esta encendido
     */
    static boolean isBluetoothEnabled(Context context) {
        // getSystemService can return null, so both the manager and its adapter are checked before
        // isEnabled.
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager != null ? manager.getAdapter() : null;
        return adapter != null && adapter.isEnabled();
    }
}

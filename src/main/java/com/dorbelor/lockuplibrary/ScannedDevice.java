package com.dorbelor.lockuplibrary;

import android.bluetooth.BluetoothDevice;

/**
 * dispositivo que acaba de dar un escaneo
 */
final class ScannedDevice extends Device {

    /**
     * @param rssi           intensidad de la senal (no se usa para abrir)
     * @param advertisedName nombre del anuncio LE; si es null, el nombre del dispositivo
     */
    ScannedDevice(BluetoothDevice device, int rssi, String advertisedName) {
        // The rssi is not stored. getName can be null, and that gives the Device a null serial
        // number.
        super(device, advertisedName != null ? advertisedName : device.getName());
    }
}

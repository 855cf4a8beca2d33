package com.dorbelor.lockuplibrary;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

/**
 * base de los escaneres: guarda el adaptador y el estado del escaneo,
 * y pasa cada dispositivo encontrado a su ScanControl
 */
abstract class BaseBluetoothScanner {
    final ScanControl control;
    final BluetoothAdapter adapter;
    /**
     * Subclasses set and clear this in startScan and stopScan; LeScanWorker also clears it when
     * the scan fails.
     */
    boolean scanning = false;
    /**
     * momento en que empezo el ultimo escaneo
     */
    long lastDiscoveryStartTime = 0;

    /**
     * The context is not kept here; a subclass that needs it uses it in its own constructor.
     */
    BaseBluetoothScanner(ScanControl control, Context context, BluetoothAdapter adapter) {
        this.control = control;
        this.adapter = adapter;
    }

    /**
     * hay adaptador y esta encendido
     */
    boolean isAdapterAvailable() {
        // A null adapter means no Bluetooth hardware, and then startScan returns false.
        return adapter != null && adapter.isEnabled();
    }

    /**
     * @return false si no se puede escanear porque el bluetooth no esta activo
     */
    public abstract boolean startScan();

    public abstract void stopScan();

    public boolean isScanning() {
        return scanning;
    }

    void onDeviceFound(Device device) {
        control.onDeviceFound(device);
    }
}

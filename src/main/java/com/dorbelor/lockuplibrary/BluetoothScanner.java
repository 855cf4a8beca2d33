/*
 * Base for the library's Bluetooth scanners: create picks a concrete scanner for the device, and
 * subclasses implement scanning and connecting along with the ScanControl and ConnectionControl
 * callbacks. The adapter, listener, context and a main-thread handler are set once in the
 * constructor and shared with subclasses, which build scanWorker lazily and keep the live
 * connection in the connection field.
 */
package com.dorbelor.lockuplibrary;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

/**
 * clase que selecciona que clase usar para encontrar dispositivos,
 * tambien permite operar sobre una conexion a un dispositivo
 */
abstract class BluetoothScanner implements ScanControl, ConnectionControl {
    BluetoothAdapter adapter;
    Handler handler;
    BaseBluetoothScanner scanWorker;
    public ScanListener listener;
    DeviceConnection connection;
    public Context context;

    BluetoothScanner(BluetoothAdapter adapter, ScanListener listener, Context context) {
        this.listener = listener;
        this.context = context;
        this.adapter = adapter;
        // Bound to the main looper so runnables posted by subclasses run on the UI thread,
        // whichever thread delivers the callback.
        this.handler = new Handler(Looper.getMainLooper());
    }

    public static BluetoothScanner create(Context context, ScanListener listener) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Returns null when there is no default adapter or the device lacks the Bluetooth LE
        // feature, so callers must check the result.
        if (adapter == null || !context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return null;
        }
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            //LE
            return new LeBluetoothScanner(adapter, listener, context);
        }
        //Classic
        return new ClassicBluetoothScanner(adapter, listener, context);
    }

    public abstract void startScan();

    public abstract void connect(Device device);

    public abstract void stopScan();

    public boolean isScanning() {
        // False until a subclass's startScan has created scanWorker.
        return scanWorker != null && scanWorker.isScanning();
    }
}

/*
 * Runs a Bluetooth LE scan through the adapter's scanner and turns each result into a
 * ScannedDevice for the ScanControl. The device is named by its advertised name, or else by the
 * device name. The inherited scanning flag stops the scan from starting twice or stopping while
 * idle, and onScanFailed clears it.
 */
package com.dorbelor.lockuplibrary;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import java.util.List;

/**
 * escaneo Bluetooth LE con el BluetoothLeScanner del adaptador;
 * cada resultado se comunica como un ScannedDevice
 */
final class LeScanWorker extends BaseBluetoothScanner {
    private static final String TAG = "LeScanWorker";

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            report(result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) {
                report(result);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            BluetoothUtil.log(TAG, "fallo del escaneo: " + errorCode);
            // Clearing the flag lets the next startScan try again instead of treating the scan as
            // still running.
            scanning = false;
        }
    };

    LeScanWorker(ScanControl control, Context context, BluetoothAdapter adapter) {
        super(control, context, adapter);
    }

    private void report(ScanResult result) {
        // The scan record can be null; the name is then null, and ScannedDevice falls back on the
        // device name.
        String advertisedName = result.getScanRecord() != null ? result.getScanRecord().getDeviceName() : null;
        onDeviceFound(new ScannedDevice(result.getDevice(), result.getRssi(), advertisedName));
    }

    @Override
    public boolean startScan() {
        if (!isAdapterAvailable()) {
            return false;
        }
        BluetoothLeScanner leScanner = adapter.getBluetoothLeScanner();
        if (leScanner == null) {
            return false;
        }
        if (!scanning) {
            // marcado antes de empezar: los resultados pueden llegar dentro de startScan
            scanning = true;
            lastDiscoveryStartTime = System.currentTimeMillis();
            BluetoothUtil.log(TAG, "empezando escaneo LE");
            leScanner.startScan(scanCallback);
        }
        // Also returns true when a scan is already running; lastDiscoveryStartTime then keeps the
        // earlier start.
        return true;
    }

    @Override
    public void stopScan() {
        if (scanning) {
            // Cleared even when the adapter is off or the scanner is missing, so the worker reads
            // as stopped either way.
            scanning = false;
            BluetoothUtil.log(TAG, "parando escaneo LE");
            BluetoothLeScanner leScanner = isAdapterAvailable() ? adapter.getBluetoothLeScanner() : null;
            if (leScanner != null) {
                leScanner.stopScan(scanCallback);
            }
        }
    }
}

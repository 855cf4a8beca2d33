/*
 * Runs classic Bluetooth discovery as a scanner built on BaseBluetoothScanner, sharing the
 * scanning flag, the adapter and lastDiscoveryStartTime with it. The constructor registers a
 * receiver for found-device and discovery-finished broadcasts. startScan sets the flag and starts
 * discovery, and each time discovery ends on its own the receiver starts it again while the flag
 * is set. stopScan clears the flag before cancelling, so the finishing broadcast that follows does
 * not restart it. Each found device is wrapped with its RSSI and handed to onDeviceFound.
 */
package com.dorbelor.lockuplibrary;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

final class ClassicScanWorker extends BaseBluetoothScanner {




    public ClassicScanWorker(ScanControl control, Context context, BluetoothAdapter adapter) {
        super(control, context, adapter);
        BluetoothUtil.log("BluetoothClasicoScanner", "BT clasico service starting");
        // discoveryReceiver is declared further down, but as an instance field initializer it is
        // already assigned when this line runs after super().
        context.registerReceiver(discoveryReceiver, buildIntentFilter());
    }

    private static IntentFilter buildIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        return filter;
    }

    @Override
    public boolean startScan() {
        if (!isAdapterAvailable()) {
            return false;
        }

        BluetoothUtil.log("BluetoothClasicoScanner", "Empezando escaneo");

        // A second call while the flag is set only logs and still returns true, so discovery is
        // never started twice.
        if (!scanning) {
            scanning = true;

            BluetoothUtil.log("BluetoothClasicoScanner", "start discovery");
            lastDiscoveryStartTime = System.currentTimeMillis();

            adapter.startDiscovery();
        } else {
            BluetoothUtil.log("BluetoothClasicoScanner", "ya esta escaneando");
        }

        return true;

    }

    @Override
    public void stopScan() {
        BluetoothUtil.log("BluetoothClasicoScanner", "Parando escaneo");
        if (scanning) {
            scanning = false;
            if (isAdapterAvailable() && adapter.isDiscovering()) {
                adapter.cancelDiscovery();
            } else {
                BluetoothUtil.log("BluetoothClasicoScanner", "No estaba escaneando");
            }
        }
    }

    @Override
    public boolean isScanning() {
        if (adapter != null) {
            BluetoothUtil.log("BluetoothClasicoScanner", "escaneando: " + scanning + " descubriendo: " + adapter.isDiscovering());
        }
        // Returns the flag, not adapter.isDiscovering(), so it stays true in the gap between one
        // discovery ending and the receiver restarting it.
        return scanning;
    }

    private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                BluetoothUtil.log("BluetoothClasicoScanner", "Descubierto --> Nombre: " + device.getName() +
                        " RSSI: " + intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE));

                // A missing RSSI extra is recorded as Short.MIN_VALUE, and the third ScannedDevice
                // argument is always null here.
                onDeviceFound(new ScannedDevice(device, intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE), null));
            }

            if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                BluetoothUtil.log("descovry","end discovery "+scanning);
                // discovery stops by itself; restart it while scanning is still on
                if (scanning) {
                    adapter.startDiscovery();
                    BluetoothUtil.log("BluetoothClasicoScanner", "start discovery");
                    lastDiscoveryStartTime = System.currentTimeMillis();
                }
            }
        }
    };

}

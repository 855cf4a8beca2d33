/*
 * Bluetooth LE scanner that keeps a single GATT connection in the inherited connection field.
 * connect stops scanning, opens a new LeGattConnection and reports CONNECTING. The connection
 * callbacks then report CONNECTED, DISCONNECTED or CONNECTION_FAILED, and they restart scanning
 * whenever the connection is dropped. While a connection exists, each door opening schedules
 * another one through the main-thread handler.
 */
package com.dorbelor.lockuplibrary;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

final class LeBluetoothScanner extends BluetoothScanner {
    private static final String TAG = ClassicBluetoothScanner.class.getSimpleName();
    private final int retryDelayMs = 500;
    /**
     * Minimum age, in milliseconds, of the current connection before a later connect call may
     * retry opening the door.
     */
    private final int connectTimeoutMs = 5000;
    /**
     * Set only when a new connection is created, not on retries, so once 5000 ms have passed every
     * further connect call opens the door.
     */
    private long connectStartMillis = 0;

    public LeBluetoothScanner(BluetoothAdapter adapter, ScanListener listener, Context context) {
        super(adapter, listener, context);
    }

    /**
     * si el bluetooth no esta activo no se puede iniciar el escaneo
     */
    @Override
    public void startScan() {
        if (scanWorker == null) {
            scanWorker = new LeScanWorker(this, context, adapter);
        }
        // Unlike the classic scanner, this calls the worker even when it is already scanning.
        if (!scanWorker.startScan()) {
            BluetoothUtil.log(TAG, "No se puede empezar escaneo por que el bluetooth no esta activo");
        }
    }

    @Override
    public void connect(Device device) {
        if (connection == null) {
            //Hay que conectarse a un dispositivo
            stopScan();
            connectStartMillis = System.currentTimeMillis();
            BluetoothUtil.log(TAG, "conectar");
            connection = new LeGattConnection(this, context);
            connection.connect(device);
            listener.onConnectionStateChanged(device.getSerialNumber(), ConnectionState.CONNECTING);
        } else {
            //ya hay una conexion en curso, solo se reintenta si paso el tiempo entre intentos
            boolean permitirIntento = (System.currentTimeMillis() - connectStartMillis) > connectTimeoutMs;
            // Example: with the connection started at t=0, a call at t=3000 does nothing and a
            // call at t=6000 calls openDoor.
            if (permitirIntento) {
                connection.openDoor();
            }
        }
    }

    @Override
    public void stopScan() {
        if (scanWorker != null) {
            if (scanWorker.isScanning()) {
                scanWorker.stopScan();
            }
        }
    }

    @Override
    public void onDeviceFound(Device device) {
        listener.onDeviceFound(device);
        // Every sighting is also reported to the listener as not connected.
        listener.onDeviceConnectionChanged(device, false);
    }

    @Override
    public void onDeviceLost(final Device device) {
        BluetoothUtil.log(TAG, "Fallo el conectar con device:" + device.getSerialNumber());
        // A loss may arrive after the connection was already dropped; the closed connection is
        // cleared so that the next connect starts a new one.
        if (connection != null) {
            // In the CONECTANDO and CONECTADO states, openDoor runs and then falls through to
            // close; any other state only drops the reference.
            switch (connection.getState()) {
                case CONECTANDO:
                case CONECTADO:
                    connection.openDoor();
                case DESCONECTADO:
                    connection.close();
                    break;
                default:
                    break;
            }
            connection = null;
        }

        startScan();
        listener.onConnectionStateChanged(device.getSerialNumber(), ConnectionState.CONNECTION_FAILED);
    }

    @Override
    public void onConnected(final Device device) {
        // connection.start runs off the calling thread. The field is read inside that thread, so a
        // connection cleared before it runs is skipped. CONNECTED is reported without waiting for
        // start.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (connection != null) {
                    connection.start();
                }
            }
        }).start();

        listener.onConnectionStateChanged(device.getSerialNumber(), ConnectionState.CONNECTED);
    }

    @Override
    public void onDisconnected(Device device) {
        // Clearing the field lets the next connect build a fresh connection instead of taking the
        // retry branch.
        if (connection != null) {
            connection.close();
            connection = null;
        }
        startScan();
        listener.onConnectionStateChanged(device.getSerialNumber(), ConnectionState.DISCONNECTED);
    }

    @Override
    public void onOpenDoor(final Device device) {
        // Schedules another openDoor 500 ms later on the main thread, skipped if the connection
        // was cleared in the meantime.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (connection != null) {
                    connection.openDoor();
                }
            }
        }, 500);
        listener.onOpenDoor(device);
    }
}

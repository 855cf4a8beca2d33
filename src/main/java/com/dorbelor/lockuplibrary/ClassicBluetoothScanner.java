/*
 * Tracks classic connections by serial number in two maps, pending and connected, and turns worker
 * callbacks into listener events. A connect request only opens the door of a device already in the
 * connected map. onConnected moves an entry from pending to connected and reports CONNECTED.
 * onDisconnected and onDeviceLost drop the serial from both maps; onDeviceLost always reports
 * CONNECTION_FAILED, while onDisconnected reports it only when the entry was still pending. The
 * scan worker is created on first start and restarted after each connection.
 */
package com.dorbelor.lockuplibrary;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import java.util.HashMap;

final class ClassicBluetoothScanner extends BluetoothScanner implements ScanControl, ConnectionControl {
    private static final String TAG = "d";
    /**
     * dispositivos conectados exitosamente
     */
    HashMap<String, ClassicConnection> connectedDevices = new HashMap<>();
    /**
     * diccionario de dispositivos a los que pedimos conectar
     */
    HashMap<String, ClassicConnection> pendingDevices = new HashMap<>();

    public ClassicBluetoothScanner(BluetoothAdapter adapter, ScanListener listener, Context context) {
        super(adapter, listener, context);
    }

    /**
     * Clears the serial from both maps so a later connect does nothing, and reports
     * CONNECTION_FAILED even if the serial was in neither map.
     */
    private void handleConnectionFailure(String serialNumber) {
        BluetoothUtil.log(TAG, "quitando a conectandose: " + serialNumber);
        pendingDevices.remove(serialNumber);
        connectedDevices.remove(serialNumber);
        listener.onConnectionStateChanged(serialNumber, ConnectionState.CONNECTION_FAILED);
    }

    @Override
    public void startScan() {
        // Built once and kept for later startScan and stopScan calls.
        if (scanWorker == null) {
            scanWorker = new ClassicScanWorker(this, context, adapter);
        }

        // Skipping a worker that is already running keeps repeated calls harmless, since
        // onConnected calls startScan after every connection.
        if (!scanWorker.isScanning()) {
            //fallo en iniciar
            if (!scanWorker.startScan()) {
                BluetoothUtil.log(TAG, "No se puede empezar escaneo porque el bluetooth no esta activo");
            }
        }
    }

    @Override
    public void connect(Device device) {
        //comprobar si lo tenemos como conectado
        if (connectedDevices.containsKey(device.getSerialNumber())) {
            BluetoothUtil.log(TAG, "abriendo dispositivo conectado: " + device.getSerialNumber());
            //si estaba conectado, vamos a abrir puerta
            ClassicConnection classicConnection = connectedDevices.get(device.getSerialNumber());
            // containsKey is also true for a key mapped to null, hence this check; such an entry
            // is removed so the next call takes the not-connected branch.
            if (classicConnection != null) {
                classicConnection.openDoor();
            } else {
                BluetoothUtil.log(TAG, "dispositivo conectado siendo nulo, ALGO FALLA: " + device.getSerialNumber());
                //si llega a pasar, borrarlo para que no siga dando error
                connectedDevices.remove(device.getSerialNumber());
            }
        } else {
            // A device that is not yet connected is not connected here; the call only logs.
            BluetoothUtil.log(TAG, "Ese dispositivo no esta coenctado: " + device.getSerialNumber());
        }
    }

    @Override
    public void stopScan() {
        // scanWorker is created lazily by startScan, so there is nothing to stop before it ran.
        if (scanWorker != null) {
            scanWorker.stopScan();
        }
    }

    @Override
    public void onDeviceFound(Device device) {
        listener.onDeviceFound(device);
    }

    @Override
    public void onDeviceLost(final Device device) {
        BluetoothUtil.log(TAG, "onConnectionError");
        // A lost device is handled as a failed connection, removing it from both maps.
        handleConnectionFailure(device.getSerialNumber());
    }

    @Override
    public void onConnected(Device device) {
        BluetoothUtil.log(TAG, "onConnected");
        //si aun no estaba conectado, pasarlo de pendientes a conectados
        if (!connectedDevices.containsKey(device.getSerialNumber())) {
            BluetoothUtil.log(TAG, "quitando a conectandose: " + device.getSerialNumber());
            // remove returns the pending entry; if the device was never pending, nothing is moved
            // and CONNECTED is not reported.
            ClassicConnection classicConnection = pendingDevices.remove(device.getSerialNumber());
            if (classicConnection != null) {
                connectedDevices.put(device.getSerialNumber(), classicConnection);

                listener.onConnectionStateChanged(device.getSerialNumber(), ConnectionState.CONNECTED);
            } else {
                BluetoothUtil.log(TAG, "intentando meter en conectados un dispositivo nulo");
            }
        }
        // Scanning is restarted and the connection reported even when the device was already
        // connected or not pending.
        startScan();
        listener.onDeviceConnectionChanged(device, true);
    }

    @Override
    public void onDisconnected(Device device) {
        BluetoothUtil.log(TAG, "onDisconnected");
        BluetoothUtil.log(TAG, "quitando a conectandose: " + device.getSerialNumber());
        // Only a device that was still pending counts as a failed attempt; a connected one is just
        // removed and reported lost.
        ClassicConnection classicConnection = pendingDevices.remove(device.getSerialNumber());
        if (classicConnection != null) {
            listener.onConnectionStateChanged(device.getSerialNumber(), ConnectionState.CONNECTION_FAILED);
        }
        connectedDevices.remove(device.getSerialNumber());
        listener.onDeviceLost(device);
    }

    @Override
    public void onOpenDoor(Device device) {
        BluetoothUtil.log(TAG, "onPuertaAbierta");
        listener.onOpenDoor(device);
    }
}

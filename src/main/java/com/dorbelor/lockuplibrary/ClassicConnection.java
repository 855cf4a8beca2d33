package com.dorbelor.lockuplibrary;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;

/**
 * conexion por Bluetooth clasico (un socket RFCOMM abierto) con una cerradura
 */
final class ClassicConnection {
    private static final String TAG = "ClassicConnection";
    private final BluetoothSocket socket;
    private final Device device;
    private final ConnectionControl control;

    ClassicConnection(BluetoothSocket socket, Device device, ConnectionControl control) {
        this.socket = socket;
        this.device = device;
        this.control = control;
    }

    /**
     * escribe la orden de apertura; si el socket falla, el dispositivo se da por perdido
     */
    void openDoor() {
        try {
            // An IOException from write or flush ends in onDeviceLost and never in onOpenDoor.
            socket.getOutputStream().write(DeviceConnection.OPEN_DOOR_COMMAND);
            socket.getOutputStream().flush();
            // This is reported only after flush has returned.
            control.onOpenDoor(device);
        } catch (IOException e) {
            BluetoothUtil.log(TAG, "no se pudo abrir: " + e.getMessage());
            control.onDeviceLost(device);
        }
    }
}

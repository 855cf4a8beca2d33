/*
 * Connects to a lock over GATT, finds its door characteristic and writes the open command into it.
 * connect starts the attempt. The callback then runs discoverServices once connected, sets the
 * state to CONECTADO when a writable characteristic turns up, and reports each outcome to the
 * ConnectionControl by posting to the main looper. openDoor writes only while that state and
 * characteristic are set. close marks the object closed, so later callbacks are dropped.
 */
package com.dorbelor.lockuplibrary;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * conexion GATT con una cerradura Bluetooth LE. La orden de apertura se escribe en la
 * caracteristica escribible del servicio propio de la cerradura (el que no es un servicio
 * estandar del Bluetooth SIG). Los avisos al ConnectionControl se dan en el hilo principal.
 */
final class LeGattConnection extends DeviceConnection {
    private static final String TAG = "LeGattConnection";
    /**
     * final de los UUID de los servicios estandar del Bluetooth SIG
     */
    private static final String SIG_BASE_UUID = "-0000-1000-8000-00805f9b34fb";

    private final ConnectionControl control;
    private final Context context;
    /**
     * GATT callbacks arrive off the main thread; report posts through this handler so
     * ConnectionControl always runs on the main looper.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set by connect, then read by report and openDoor.
     */
    private Device device;
    private volatile BluetoothGatt gatt;
    private volatile BluetoothGattCharacteristic doorCharacteristic;
    /**
     * Once close sets this, nothing resets it. Every callback then returns early and openDoor
     * refuses to write, even after a new connect.
     */
    private volatile boolean closed = false;

    LeGattConnection(ConnectionControl control, Context context) {
        this.control = control;
        this.context = context;
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt bluetoothGatt, int status, int newState) {
            if (closed) {
                return;
            }
            // A link alone is not enough. The state becomes CONECTADO only in
            // onServicesDiscovered, once the door characteristic is found.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                BluetoothUtil.log(TAG, "conectado, buscando servicios");
                bluetoothGatt.discoverServices();
            } else if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_DISCONNECTED) {
                state = State.DESCONECTADO;
                report(Report.DISCONNECTED);
            } else {
                BluetoothUtil.log(TAG, "error de conexion: " + status);
                report(Report.LOST);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt bluetoothGatt, int status) {
            if (closed) {
                return;
            }
            // A failed discovery is treated the same as a device that has no door characteristic.
            doorCharacteristic = status == BluetoothGatt.GATT_SUCCESS ? findDoorCharacteristic(bluetoothGatt) : null;
            if (doorCharacteristic != null) {
                state = State.CONECTADO;
                report(Report.CONNECTED);
            } else {
                BluetoothUtil.log(TAG, "el dispositivo no tiene la caracteristica de apertura");
                report(Report.LOST);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic, int status) {
            if (closed) {
                return;
            }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                report(Report.OPEN_DOOR);
            } else {
                // A failed write is only logged; the controller gets no call for it.
                BluetoothUtil.log(TAG, "la orden de apertura no se escribio: " + status);
            }
        }
    };

    private enum Report { CONNECTED, DISCONNECTED, LOST, OPEN_DOOR }

    private void report(final Report report) {
        // Captures the device now, so a later connect that replaces the field does not change
        // which device this report names.
        final Device reported = device;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                switch (report) {
                    case CONNECTED:
                        control.onConnected(reported);
                        break;
                    case DISCONNECTED:
                        control.onDisconnected(reported);
                        break;
                    case LOST:
                        control.onDeviceLost(reported);
                        break;
                    case OPEN_DOOR:
                        control.onOpenDoor(reported);
                        break;
                }
            }
        });
    }

    private static BluetoothGattCharacteristic findDoorCharacteristic(BluetoothGatt bluetoothGatt) {
        // A characteristic counts as writable if it has either write property.
        int writable = BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
        for (BluetoothGattService service : bluetoothGatt.getServices()) {
            // UUID.toString gives lowercase, which matches the constant. A standard service such
            // as 00001800-0000-1000-8000-00805f9b34fb is skipped, so only the lock's own services
            // are searched.
            if (service.getUuid().toString().endsWith(SIG_BASE_UUID)) {
                continue;
            }
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                if ((characteristic.getProperties() & writable) != 0) {
                    // The first writable characteristic of the first non-standard service, in
                    // discovery order, is the one used.
                    return characteristic;
                }
            }
        }
        return null;
    }

    @Override
    void connect(Device device) {
        this.device = device;
        state = State.CONECTANDO;
        BluetoothUtil.log(TAG, "conectando con " + device.getSerialNumber());
        // autoConnect is false, so this is one direct attempt; its result comes back through
        // gattCallback.
        gatt = device.getBluetoothDevice().connectGatt(context, false, gattCallback);
    }

    @Override
    void start() {
        // Opens the door straight away; does nothing until the state is CONECTADO.
        openDoor();
    }

    @Override
    void openDoor() {
        // Reads each volatile field once, so the check and the write below use the same objects.
        BluetoothGatt current = gatt;
        BluetoothGattCharacteristic characteristic = doorCharacteristic;
        if (closed || current == null || characteristic == null || state != State.CONECTADO) {
            BluetoothUtil.log(TAG, "no se puede abrir: no hay conexion");
            return;
        }
        BluetoothUtil.log(TAG, "abriendo " + device.getSerialNumber());
        characteristic.setValue(OPEN_DOOR_COMMAND);
        // The result of the write arrives in onCharacteristicWrite, which reports OPEN_DOOR only
        // on success.
        current.writeCharacteristic(characteristic);
    }

    @Override
    void close() {
        // Set first, so callbacks fired by the disconnect below are ignored and nothing is
        // reported after close.
        closed = true;
        state = State.DESCONECTADO;
        BluetoothGatt current = gatt;
        gatt = null;
        if (current != null) {
            // Disconnects, then releases the GATT client; the field was already cleared, so this
            // happens at most once per connection.
            current.disconnect();
            current.close();
        }
    }
}

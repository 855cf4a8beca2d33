package com.dorbelor.lockuplibrary;

import android.bluetooth.BluetoothDevice;

/**
 * una cerradura vista en un escaneo. Su numero de serie es el nombre que anuncia;
 * dos avistamientos de la misma cerradura son iguales.
 */
class Device {
    private final BluetoothDevice bluetoothDevice;
    private final String serialNumber;
    private long lastSeenMillis;

    Device(BluetoothDevice bluetoothDevice, String serialNumber) {
        this.bluetoothDevice = bluetoothDevice;
        this.serialNumber = serialNumber;
        this.lastSeenMillis = System.currentTimeMillis();
    }

    BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    String getSerialNumber() {
        return serialNumber;
    }

    /**
     * ultima vez que se vio, en milisegundos de System.currentTimeMillis
     */
    long getLastSeenMillis() {
        return lastSeenMillis;
    }

    /**
     * Equality ignores this value, so updating it does not change where a Device sits in a hash
     * set.
     */
    void updateLastSeen(long millis) {
        lastSeenMillis = millis;
    }

    /**
     * Only the serial number counts. The same lock seen through another BluetoothDevice is equal,
     * and two devices with null serials are equal too.
     */
    @Override
    public boolean equals(Object other) {
        if (!(other instanceof Device)) {
            return false;
        }
        String otherSerial = ((Device) other).serialNumber;
        return serialNumber == null ? otherSerial == null : serialNumber.equals(otherSerial);
    }

    @Override
    public int hashCode() {
        return serialNumber == null ? 0 : serialNumber.hashCode();
    }
}

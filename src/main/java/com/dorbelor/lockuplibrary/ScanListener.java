/*
 * Five callbacks for device sightings and losses, connection changes by device or by serial
 * number, and door openings.
 */
package com.dorbelor.lockuplibrary;

/**
 * lo que BluetoothScanner comunica al bridge
 */
interface ScanListener {
    void onDeviceFound(Device device);

    void onDeviceLost(Device device);

    void onDeviceConnectionChanged(Device device, boolean connected);

    void onConnectionStateChanged(String serialNumber, ConnectionState state);

    void onOpenDoor(Device device);
}

package com.dorbelor.lockuplibrary;

/**
 * lo que un escaner (BaseBluetoothScanner) comunica a quien lo controla
 */
interface ScanControl {
    /**
     * se ha visto un dispositivo
     */
    void onDeviceFound(Device device);
}

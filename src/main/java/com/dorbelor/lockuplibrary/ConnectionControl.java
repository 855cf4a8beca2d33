package com.dorbelor.lockuplibrary;

/**
 * lo que una conexion con un dispositivo comunica a quien la controla
 */
interface ConnectionControl {
    /**
     * la conexion ha fallado o el dispositivo no responde como una cerradura
     */
    void onDeviceLost(Device device);

    /**
     * conectado y listo para abrir puerta
     */
    void onConnected(Device device);

    /**
     * la conexion se ha cerrado
     */
    void onDisconnected(Device device);

    /**
     * la orden de apertura ha llegado al dispositivo
     */
    void onOpenDoor(Device device);
}

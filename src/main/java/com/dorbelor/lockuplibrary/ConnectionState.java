package com.dorbelor.lockuplibrary;

/**
 * Values are reported through ScanListener.onConnectionStateChanged.
 */
enum ConnectionState {
    /**
     * actualmente conectando
     */
    CONNECTING,
    /**
     * conectado y puede abrir puerta.
     */
    CONNECTED,
    /**
     * conexion fallida
     */
    CONNECTION_FAILED,
    /**
     * alguna vez se conecto, pero actualmente no
     */
    DISCONNECTED
}

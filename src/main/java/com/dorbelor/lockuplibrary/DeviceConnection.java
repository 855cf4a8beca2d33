package com.dorbelor.lockuplibrary;

/**
 * conexion con una cerradura, por la que se le manda abrir
 */
abstract class DeviceConnection {
    /**
     * orden de apertura que se escribe en la cerradura
     */
    static final byte[] OPEN_DOOR_COMMAND = {'O', 'P', 'E', 'N'};

    enum State {
        CONECTANDO,
        CONECTADO,
        DESCONECTADO
    }

    /**
     * volatile because subclasses set it from Bluetooth callbacks while other threads read it
     * through getState.
     */
    volatile State state = State.DESCONECTADO;

    State getState() {
        return state;
    }

    /**
     * empieza a conectar; el resultado llega al ConnectionControl
     */
    abstract void connect(Device device);

    /**
     * primera orden tras conectar
     */
    abstract void start();

    abstract void openDoor();

    abstract void close();
}

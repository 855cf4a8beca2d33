package com.solrebex.digitalkey.Values;

/**
 * Errors that the providers give to the page.
 */
public class ValuesKey {

    /** The device's time is not taken from the network. */
    public static final String ERROR_AUTO_TIME = "ERROR_AUTO_TIME";
    /** No Bluetooth hardware, or Bluetooth is off. */
    public static final String ERROR_BLUETOOTH_GENERIC = "ERROR_BLUETOOTH_GENERIC";
    /** The stay's binary code grants no key. */
    public static final String ERROR_NO_KEYS = "ERROR_NO_KEYS";
}

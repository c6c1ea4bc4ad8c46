/*
 * Checked exception with only a fixed message saying the host lacks Bluetooth support.
 */
package com.jalberel.bluetooth.exception;

public class NoBluetoothSupportOnHostException extends Exception {

    private final static String Host_Unsupported = "Bluetooth is not supported on host";

    public NoBluetoothSupportOnHostException() {
        super(Host_Unsupported);
    }
}

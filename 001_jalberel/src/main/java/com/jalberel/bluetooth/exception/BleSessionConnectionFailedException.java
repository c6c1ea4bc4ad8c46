/*
 * Checked exception with no fields of its own, carrying only a fixed connection-failed message.
 */
package com.jalberel.bluetooth.exception;

public class BleSessionConnectionFailedException extends Exception {

    private final static String Ble_Session_Connection_Failed = "Failed to connect to device";

    public BleSessionConnectionFailedException() {
        super(Ble_Session_Connection_Failed);
    }
}

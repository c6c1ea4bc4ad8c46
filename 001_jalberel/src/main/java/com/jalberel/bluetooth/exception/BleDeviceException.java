/*
 * Checked exception carrying only a fixed message about the Bluetooth device.
 */
package com.jalberel.bluetooth.exception;

public class BleDeviceException extends Exception {

    private final static String Ble_Device_Exception = "Bluetooth device exception";

    public BleDeviceException() {
        super(Ble_Device_Exception);
    }
}

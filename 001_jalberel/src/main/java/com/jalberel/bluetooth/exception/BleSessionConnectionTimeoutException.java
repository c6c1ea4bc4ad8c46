/*
 * Checked exception with a fixed timeout message. It also keeps the device being connected and the
 * timeout in seconds, both given at construction and read back through the getters.
 */
package com.jalberel.bluetooth.exception;

import android.bluetooth.BluetoothDevice;

/**
 * Represents Timeout exception of ble session connection
 */
public class BleSessionConnectionTimeoutException extends Exception {

    private final static String Ble_Session_Connection_Timeout = "Device connection timeout";

    private final BluetoothDevice bluetoothDevice;
    private final int tickSeconds;

    /**
     * Both values are stored as given, with no checks on the device or the seconds.
     */
    public BleSessionConnectionTimeoutException(BluetoothDevice bluetoothDevice, int tickSeconds) {
        super(Ble_Session_Connection_Timeout);
        this.bluetoothDevice = bluetoothDevice;
        this.tickSeconds = tickSeconds;
    }

    /**
     * @return to-be-connected device.
     */
    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    /**
     * @return timeout value in seconds.
     */
    public int getTickSeconds() {
        return tickSeconds;
    }
}

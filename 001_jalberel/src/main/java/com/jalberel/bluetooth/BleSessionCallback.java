package com.jalberel.bluetooth;

import com.jalberel.bluetooth.session.Device;

/**
 * BleSessionCallback delegates the scan and connect actions to client.
 *
 * onBleLeScan will be called when a new device is discovered.
 *
 * onBleScanStateChanged will be called when scan state is changed.
 *
 * onBluetoothConnectionStateChanged is fired when device is connected or disconnected
 */
public interface BleSessionCallback {
    void onBleLeScan(Device device);
    void onBleScanStateChanged(ScanState scanState);
    void onBluetoothConnectionStateChanged(int newState, Exception error);
}

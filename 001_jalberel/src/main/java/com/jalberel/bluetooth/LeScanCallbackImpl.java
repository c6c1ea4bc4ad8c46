/*
 * Receives Android BLE scan callbacks and passes results on. For each result, the device is
 * checked against the optional client filter, logged by name and address, turned into a Device by
 * the vendor factory and handed to the session callback. The logger, filter and session callback
 * are read afresh on each result, so a setter changes how the next results are handled. Only the
 * logger is used without a null check, in both callbacks.
 */
package com.jalberel.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import com.jalberel.bluetooth.session.Device;
import com.jalberel.bluetooth.session.vendor.seedmorn.SeedmornDeviceFactory;

import kotlin.jvm.functions.Function1;

/**
 * Hands each scan result that the client's filter accepts (all, without a filter) to
 * {@code BleSessionCallback.onBleLeScan} as a {@code Device}.
 */
class LeScanCallbackImpl extends ScanCallback {
    /**
     * Builds the Device from the whole ScanResult, not just the BluetoothDevice, so values such as
     * the signal strength the scan test reads back come from the result.
     */
    private final SeedmornDeviceFactory deviceFactory = new SeedmornDeviceFactory();
    private BleLogger bleLogger;
    private Function1<BluetoothDevice, Boolean> customScanFilter;
    private BleSessionCallback bleSessionCallback;

    LeScanCallbackImpl(BleLogger bleLogger) {
        this.bleLogger = bleLogger;
    }

    void setBleLogger(BleLogger bleLogger) {
        this.bleLogger = bleLogger;
    }

    void setCustomScanFilter(Function1<BluetoothDevice, Boolean> customScanFilter) {
        this.customScanFilter = customScanFilter;
    }

    void setBleSessionCallback(BleSessionCallback bleSessionCallback) {
        this.bleSessionCallback = bleSessionCallback;
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        BluetoothDevice bluetoothDevice = result.getDevice();
        // A null filter lets every device through. A filter returning false drops the result
        // before anything is logged.
        if (customScanFilter != null && !customScanFilter.invoke(bluetoothDevice)) {
            return;
        }
        bleLogger.info("DeviceName=" + bluetoothDevice.getName() + " DeviceMac=" + bluetoothDevice.getAddress());
        // Without a session callback, an accepted result is only logged.
        if (bleSessionCallback != null) {
            bleSessionCallback.onBleLeScan(deviceFactory.createDevice(result));
        }
    }

    @Override
    public void onScanFailed(int errorCode) {
        bleLogger.error("Scan failed with error code: " + errorCode);
    }
}

/*
 * Supplies a model's config and builds Device objects from scan results.
 */
package com.jalberel.bluetooth.session

import android.bluetooth.le.ScanResult

interface IDeviceFactory {
    val deviceConfig: DeviceConfig

    fun createDevice(scannedDevice: ScanResult): Device

}

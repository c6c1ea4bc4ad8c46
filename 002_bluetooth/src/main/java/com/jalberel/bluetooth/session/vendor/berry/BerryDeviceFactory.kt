/*
 * Turns BLE scan results into Device records and supplies one shared DeviceConfig. Every device is
 * tagged JM1300 whatever it advertises.
 */
package com.jalberel.bluetooth.session.vendor.berry

import android.bluetooth.le.ScanResult
import android.os.ParcelUuid
import com.jalberel.bluetooth.session.Device
import com.jalberel.bluetooth.session.DeviceConfig
import com.jalberel.bluetooth.session.DeviceModel
import com.jalberel.bluetooth.session.IDeviceFactory
import java.util.ArrayList
import java.util.UUID

class BerryDeviceFactory : IDeviceFactory {
    override fun createDevice(scannedDevice: ScanResult): Device {
        val bleDevice = scannedDevice.device
        val device = Device()
        device.bleDevice = bleDevice
        // A null or empty advertised name leaves whatever name Device() starts with.
        if (!bleDevice.name.isNullOrEmpty()) {
            device.name = bleDevice.name
        }
        device.mac = bleDevice.address
        device.rssi = scannedDevice.rssi
        device.deviceModel = DeviceModel.JM1300.toString()
        return device
    }

    override val deviceConfig: DeviceConfig
        get() = defaultConfig

    companion object {
        /**
         * Built once and shared by every factory instance. Its arguments go to DeviceConfig by
         * position, so their order must match that constructor. BerryFilter here uses its default
         * "JM" name prefix.
         */
        val defaultConfig: DeviceConfig = DeviceConfig(
            DeviceModel.JM1300,
            arrayListOf<ParcelUuid>(ParcelUuid(UUID.fromString("79EB6177-5369-4917-8D57-DA100AE9CAC1"))),
            arrayListOf<UUID>(UUID.fromString("79EB6177-5369-4917-8D57-DA100AE9CAC1")),
            arrayListOf<UUID>(UUID.fromString("79EB6177-5369-4915-8D57-DA100AE9CAC1")),
            UUID.fromString("79EB6177-5369-4916-8D57-DA100AE9CAC1"),
            ArrayList<UUID>(),
            BerryFilter(),
            3
        )
    }
}

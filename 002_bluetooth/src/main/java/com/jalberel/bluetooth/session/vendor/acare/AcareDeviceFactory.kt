/*
 * Builds Device records for scanned Acare devices and supplies their fixed connection config.
 * createDevice copies the Bluetooth device, MAC address and signal strength from a scan result and
 * tags the device with the AC01 model. deviceConfig returns one companion config shared by all
 * instances, and that config's device filter is AcareFilter.
 */
package com.jalberel.bluetooth.session.vendor.acare

import android.bluetooth.le.ScanResult
import android.os.ParcelUuid

import com.jalberel.bluetooth.session.Device
import com.jalberel.bluetooth.session.DeviceConfig
import com.jalberel.bluetooth.session.DeviceModel
import com.jalberel.bluetooth.session.IDeviceFactory

import java.util.UUID

class AcareDeviceFactory : IDeviceFactory {

    override fun createDevice(scannedDevice: ScanResult): Device {
        val bleDevice = scannedDevice.device
        val device = Device()
        device.bleDevice = bleDevice
        // A null or empty advertised name leaves device.name at whatever Device sets by default.
        if (!bleDevice.name.isNullOrEmpty()) {
            device.name = bleDevice.name
        }
        device.mac = bleDevice.address
        device.rssi = scannedDevice.rssi
        device.deviceModel = DeviceModel.AC01.toString()
        return device
    }

    override val deviceConfig: DeviceConfig
        get() = defaultConfig

    companion object {
        /**
         * Created once with the companion object, so every factory instance and caller receives
         * this same config.
         */
        val defaultConfig: DeviceConfig = DeviceConfig(
            DeviceModel.AC01,
            arrayListOf(ParcelUuid(UUID.fromString("79EB6177-5369-4914-8D57-DA100AE9CAC1"))),
            arrayListOf(UUID.fromString("79EB6177-5369-4914-8D57-DA100AE9CAC1")),
            arrayListOf(UUID.fromString("79EB6177-5369-4915-8D57-DA100AE9CAC1")),
            UUID.fromString("79EB6177-5369-4916-8D57-DA100AE9CAC1"),
            arrayListOf(),
            AcareFilter(),
            3
        )
    }
}

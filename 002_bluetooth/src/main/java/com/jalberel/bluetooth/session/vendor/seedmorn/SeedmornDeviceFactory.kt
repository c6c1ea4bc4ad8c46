/*
 * Turns a BLE scan result into a Device for the XMW23 model and supplies that model's fixed
 * connection settings. createDevice copies the radio device, its address, the signal strength and
 * a non-empty advertised name. deviceConfig holds the scan-filter service UUIDs, the service and
 * characteristic UUID lists, one write characteristic, the notification descriptor, a name-prefix
 * filter and three bytes per point.
 */
package com.jalberel.bluetooth.session.vendor.seedmorn

import android.bluetooth.le.ScanResult
import android.os.ParcelUuid
import com.jalberel.bluetooth.session.Device
import com.jalberel.bluetooth.session.DeviceConfig
import com.jalberel.bluetooth.session.DeviceModel
import com.jalberel.bluetooth.session.IDeviceFactory
import java.util.UUID

/**
 * Scanned device builder
 */
class SeedmornDeviceFactory : IDeviceFactory {
    /**
     * Every scan result is tagged XMW23; nothing here checks the advertised services or name to
     * confirm the model.
     */
    override fun createDevice(scannedDevice: ScanResult) : Device {
        val bleDevice = scannedDevice.device

        val device = Device()
        device.bleDevice = bleDevice

        // devices without an advertised name report null
        if (!bleDevice.name.isNullOrEmpty())
            // When the name is null or empty, device.name keeps whatever value Device() starts
            // with.
            device.name = bleDevice.name

        device.mac = bleDevice.address
        // The RSSI comes from this one scan result, so it reflects signal strength only at that
        // moment.
        device.rssi = scannedDevice.rssi
        device.deviceModel = DeviceModel.XMW23.toString()

        return device
    }

    /**
     * Every factory instance returns the same companion object, so its lists and filter are
     * shared.
     */
    override val deviceConfig: DeviceConfig
        get() = defaultConfig

    companion object {
        /**
         * Defines source device
         */
        val defaultConfig = DeviceConfig(model = DeviceModel.XMW23,

                // scan filters
                serviceUUIDs = arrayListOf(
                        ParcelUuid(UUID.fromString("88160cbf-7d30-46ba-81db-832bb68f040b")),

                        ParcelUuid(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"))


                        ),

                // characteristics
                majorServiceUUID = arrayListOf(
                        UUID.fromString("00000000-1212-efde-1523-785feabcd123"),
                        UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb"),

                        ),

                readCharacteristicUUID = arrayListOf(
                        UUID.fromString("00000000-1212-efde-1524-785feabcd123"),
                        UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb"),

                        ),

                writeCharacteristicUUID = UUID.fromString("00000000-1212-efde-1525-785feabcd123"),

                // descriptors
                notificationDescriptorUUIDs = arrayListOf(
                        UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
                        ),

                filter = SeedmornFilter(),

                byteSizePerPoint = 3
        )
    }
}

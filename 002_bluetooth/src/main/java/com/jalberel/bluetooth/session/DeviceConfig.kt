/*
 * Holds one device model's BLE settings: the advertised service UUIDs that scanning filters on,
 * the GATT service, characteristic and notification descriptor UUIDs, a device filter, and a byte
 * size per point.
 */
package com.jalberel.bluetooth.session

import android.os.ParcelUuid
import java.util.ArrayList
import java.util.UUID

class DeviceConfig(
    val model: DeviceModel,

    val serviceUUIDs: ArrayList<ParcelUuid>,

    val majorServiceUUID: ArrayList<UUID>,
    val readCharacteristicUUID: ArrayList<UUID>,
    val writeCharacteristicUUID: UUID,

    val notificationDescriptorUUIDs: ArrayList<UUID>,

    var filter: IDeviceFilter,
    var byteSizePerPoint: Int
)

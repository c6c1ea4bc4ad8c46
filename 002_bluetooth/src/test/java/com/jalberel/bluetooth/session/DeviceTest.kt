/*
 * Writes a filled Device to a Parcel and reads it back through Device.createFromParcel, checking
 * that every field survives and that newArray sizes its array.
 */
package com.jalberel.bluetooth.session

import android.os.Parcel
import com.jalberel.stubs.Ac01StandIn
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeviceTest {

    @Test
    fun deviceIsReadBackWholeFromAParcel() {
        val device = Device()
        device.bleDevice = Ac01StandIn().bluetoothDevice
        device.name = "AC01-0001"
        device.mac = "00:11:22:33:44:01"
        device.rssi = -55
        device.deviceModel = DeviceModel.AC01.toString()

        val parcel = Parcel.obtain()
        device.writeToParcel(parcel, 0)
        // Rewinds the parcel; without this, reading would start after the written data.
        parcel.setDataPosition(0)
        val copy = Device.createFromParcel(parcel)

        assertEquals(device.bleDevice, copy.bleDevice)
        assertEquals(listOf("AC01-0001", "00:11:22:33:44:01", "AC01"), listOf(copy.name, copy.mac, copy.deviceModel))
        assertEquals(-55, copy.rssi)
        // newArray returns an array of the requested length, as Parcelable.Creator requires.
        assertEquals(2, Device.newArray(2).size)
    }
}

/*
 * Parcelable holder for a scanned device: the underlying BluetoothDevice plus name, MAC, model and
 * RSSI. The parcel constructor and writeToParcel go through the fields in the same order, and
 * CREATOR lets Android rebuild it.
 */
package com.jalberel.bluetooth.session

import android.bluetooth.BluetoothDevice
import android.os.Parcel
import android.os.Parcelable

class Device() : Parcelable {
    internal var bleDevice: BluetoothDevice? = null
    var name: String? = null
    var mac: String? = null
    var deviceModel: String? = null
    /**
     * Stays Int.MAX_VALUE until set.
     */
    var rssi: Int = Int.MAX_VALUE

    /**
     * The read order must match writeToParcel exactly, with rssi before deviceModel in both;
     * swapping them would read the int and string from the wrong positions.
     */
    constructor(parcel: Parcel) : this() {
        bleDevice = parcel.readParcelable(BluetoothDevice::class.java.classLoader)
        name = parcel.readString()
        mac = parcel.readString()
        rssi = parcel.readInt()
        deviceModel = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(bleDevice, flags)
        parcel.writeString(name)
        parcel.writeString(mac)
        parcel.writeInt(rssi)
        parcel.writeString(deviceModel)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Device> {
        override fun createFromParcel(parcel: Parcel): Device {
            return Device(parcel)
        }

        override fun newArray(size: Int): Array<Device?> {
            return arrayOfNulls(size)
        }
    }
}

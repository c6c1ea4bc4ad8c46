package com.jalberel.bluetooth.session.vendor.berry

import com.jalberel.bluetooth.session.Device
import com.jalberel.bluetooth.session.IDeviceFilter

class BerryFilter(private val namePrefix: String = "JM") : IDeviceFilter {
    override fun match(device: Device): Boolean {
        // A null name does not match. The prefix check is case-sensitive.
        return device.name?.startsWith(namePrefix) == true
    }
}

package com.jalberel.bluetooth.session.vendor.acare

import com.jalberel.bluetooth.session.Device
import com.jalberel.bluetooth.session.IDeviceFilter

class AcareFilter(private val namePrefix: String = "AC") : IDeviceFilter {
    override fun match(device: Device): Boolean {
        // A null device name does not match, and prefix matching is case-sensitive.
        return device.name?.startsWith(namePrefix) == true
    }
}

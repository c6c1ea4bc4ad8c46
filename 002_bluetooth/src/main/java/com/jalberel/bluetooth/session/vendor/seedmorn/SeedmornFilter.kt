package com.jalberel.bluetooth.session.vendor.seedmorn

import com.jalberel.bluetooth.session.Device
import com.jalberel.bluetooth.session.IDeviceFilter

/**
 * Defines standard for vendor "Seedmorn"
 */
class SeedmornFilter(private val namePrefix: String = "JM") : IDeviceFilter {
    /**
     * *namePrefix* determines which device names will be matched
     */
    override fun match(device: Device) : Boolean {
        // The prefix match is case-sensitive. A null name makes the comparison null == true, which
        // is false.
        if (device.name?.startsWith(namePrefix) == true)
            return true

        return false
    }
}

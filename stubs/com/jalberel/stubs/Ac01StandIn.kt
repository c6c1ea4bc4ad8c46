/*
 * Stand-in for the Acare AC01 pulse oximeter, not a device: see PulseOximeterStandIn. Its report
 * frame holds SpO in data byte 0 and the heart rate in data byte 2.
 */
package com.jalberel.stubs

import java.util.UUID

class Ac01StandIn @JvmOverloads constructor(name: String = "AC01-0001", address: String = "00:11:22:33:44:01", rssi: Int = -55) :
    PulseOximeterStandIn(name, address, rssi, UUID.fromString("79EB6177-5369-4914-8D57-DA100AE9CAC1")) {

    override fun reportData(heartRate: Int, spo: Int) =
        byteArrayOf(spo.toByte(), 0, heartRate.toByte(), 0, 0, 0)
}

/*
 * Stand-in for the Berry JM1300 pulse oximeter, not a device: see PulseOximeterStandIn. Its report
 * frame holds the heart rate in data byte 0 and SpO in data byte 2.
 */
package com.jalberel.stubs

import java.util.UUID

class Jm1300StandIn @JvmOverloads constructor(name: String = "JM1300-0001", address: String = "00:11:22:33:44:02", rssi: Int = -60) :
    PulseOximeterStandIn(name, address, rssi, UUID.fromString("79EB6177-5369-4917-8D57-DA100AE9CAC1")) {

    override fun reportData(heartRate: Int, spo: Int) =
        byteArrayOf(heartRate.toByte(), 0, spo.toByte(), 0, 0, 0)
}

package com.jalberel.bluetooth.session.pulsetest

/**
 * Every field starts at zero or an empty array until a manager fills it.
 */
class PulseTestResult {
    /**
     * Min heart rate
     */
    var minHeartRate: Int = 0
    /**
     * Max heart rate
     */
    var maxHeartRate: Int = 0
    /**
     * Average heart rate
     */
    var avgHeartRate: Int = 0
    /**
     * SPO data
     */
    var spo: Int = 0
    /**
     * Pulse test data
     */
    var data: ByteArray = byteArrayOf()
}

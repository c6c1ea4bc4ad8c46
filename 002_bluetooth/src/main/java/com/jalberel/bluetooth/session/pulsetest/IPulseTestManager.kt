/*
 * Contract for starting and stopping a pulse test and for sending the last measured heart rate.
 */
package com.jalberel.bluetooth.session.pulsetest

interface IPulseTestManager {
    fun startPulseTest(expectedPointSize: Int = 8000, callback: IPulseTestCallback?)

    fun stopPulseTest()
    /**
     * Send last measured heart rate
     */
    fun showHeartRate(heartRate: Int)
}

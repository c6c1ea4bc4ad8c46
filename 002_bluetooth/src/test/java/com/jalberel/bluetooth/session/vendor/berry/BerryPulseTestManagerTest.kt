/*
 * Runs the manager made for a JM1300 session against a Jm1300StandIn. Each test idles main-looper
 * time and reads what RecordingPulseTestCallback collected. The tests cover a full run,
 * notifications carrying two frames, a start while collecting, packet loss and a device exception.
 */
package com.jalberel.bluetooth.session.vendor.berry

import com.jalberel.bluetooth.session.DeviceModel
import com.jalberel.bluetooth.session.ErrorType
import com.jalberel.bluetooth.session.RecordingPulseTestCallback
import com.jalberel.bluetooth.session.StandInSupport.connect
import com.jalberel.bluetooth.session.StandInSupport.idle
import com.jalberel.bluetooth.session.StandInSupport.waitFor
import com.jalberel.bluetooth.session.pulsetest.PulseTestManagerFactory
import com.jalberel.stubs.Jm1300StandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BerryPulseTestManagerTest {
    private val jm1300 = Jm1300StandIn()

    @Test
    fun pulseTestReportsProgressAndResult() {
        // Set before connecting; spo 97 comes back in the result.
        jm1300.heartRate = 64
        jm1300.spo = 97
        val manager = PulseTestManagerFactory.create(connect(DeviceModel.JM1300, jm1300))
        val callback = RecordingPulseTestCallback()

        manager.startPulseTest(1000, callback)
        idle(10_000)
        manager.showHeartRate(63)
        idle(100)

        val result = callback.results.single()
        assertEquals(3000, result.data.size)
        assertEquals(63, result.avgHeartRate)
        assertEquals(63, result.minHeartRate)
        assertEquals(65, result.maxHeartRate)
        assertEquals(97, result.spo)
        assertEquals(100, callback.progress.last())
        assertTrue(callback.errors.isEmpty())
        // The Jm1300StandIn records the rate sent by showHeartRate.
        assertEquals(63, jm1300.displayedHeartRate)
    }

    @Test
    fun framesSharingANotificationAreAllTaken() {
        // Two frames share each notification; all 3000 entries still arrive and progress reaches
        // 100.
        jm1300.framesPerNotification = 2
        val manager = PulseTestManagerFactory.create(connect(DeviceModel.JM1300, jm1300))
        val callback = RecordingPulseTestCallback()

        manager.startPulseTest(1000, callback)
        idle(10_000)

        assertEquals(3000, callback.results.single().data.size)
        assertEquals(100, callback.progress.last())
    }

    @Test
    fun startWhileCollectingIsReportedToTheRunningTest() {
        val manager = PulseTestManagerFactory.create(connect(DeviceModel.JM1300, jm1300))
        val callback = RecordingPulseTestCallback()
        manager.startPulseTest(1000, callback)
        idle(500)

        // The error goes to the running test's callback, and that test still finishes with all its
        // data.
        manager.startPulseTest(1000, RecordingPulseTestCallback())
        idle(10_000)

        assertEquals(listOf(ErrorType.UNABLE_TO_START_NEW_PULSE_TEST_WHILE_COLLECTING_DATA), callback.errors)
        assertEquals(3000, callback.results.single().data.size)
    }

    @Test
    fun deviceErrorsStopTheTest() {
        val manager = PulseTestManagerFactory.create(connect(DeviceModel.JM1300, jm1300))
        val lost = RecordingPulseTestCallback()
        // Two single losses thirty ids apart, the same pattern that fails the Acare test.
        jm1300.dropPacket(10, 40)
        manager.startPulseTest(1000, lost)
        idle(5_000)
        waitFor { lost.errors.isNotEmpty() }

        // The same manager starts again after the loss stopped the previous test.
        val exception = RecordingPulseTestCallback()
        manager.startPulseTest(1000, exception)
        idle(500)
        // Half a second into the new test; only this test's callback gets the exception error.
        jm1300.reportException()
        idle(500)

        assertEquals(listOf(ErrorType.LOSE_OF_PACKET), lost.errors)
        assertEquals(listOf(ErrorType.EXCEPTION_PULSE_DATA_IS_OUT_OF_EXPECTED_NUMBER), exception.errors)
    }
}

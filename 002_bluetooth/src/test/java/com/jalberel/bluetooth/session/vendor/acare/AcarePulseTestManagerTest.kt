/*
 * Runs pulse tests through the manager PulseTestManagerFactory makes for an AC01 session, with an
 * Ac01StandIn on the device side. Each test advances main-looper time with idle. It then reads
 * what the RecordingPulseTestCallback collected and which frames were written to the Ac01StandIn.
 * The tests cover a full run, packet loss, device exceptions, a zero heart rate and notifications
 * carrying two frames. They also cover commands sent with no connection and a reconnect.
 */
package com.jalberel.bluetooth.session.vendor.acare

import com.jalberel.bluetooth.session.DeviceModel
import com.jalberel.bluetooth.session.DeviceSession
import com.jalberel.bluetooth.session.ErrorType
import com.jalberel.bluetooth.session.RecordingConnectCallback
import com.jalberel.bluetooth.session.RecordingPulseTestCallback
import com.jalberel.bluetooth.session.StandInSupport.connect
import com.jalberel.bluetooth.session.StandInSupport.idle
import com.jalberel.bluetooth.session.StandInSupport.scan
import com.jalberel.bluetooth.session.StandInSupport.waitFor
import com.jalberel.bluetooth.session.pulsetest.PulseTestManagerFactory
import com.jalberel.stubs.Ac01StandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AcarePulseTestManagerTest {
    /**
     * JUnit makes a new instance per test, so every test gets its own Ac01StandIn with empty
     * writtenFrames.
     */
    private val ac01 = Ac01StandIn()

    @Test
    fun pulseTestReportsProgressAndResult() {
        val manager = PulseTestManagerFactory.create(connect(DeviceModel.AC01, ac01))
        val callback = RecordingPulseTestCallback()

        manager.startPulseTest(1000, callback)
        idle(10_000)
        // Sent once ten seconds of data have run; the Ac01StandIn records it as
        // displayedHeartRate.
        manager.showHeartRate(71)
        idle(100)

        // 250 data frames of four points; reports after frames 50, 100, 150 and 200.
        val result = callback.results.single()
        // Three data entries per requested point: 1000 points give 3000.
        assertEquals(3000, result.data.size)
        assertEquals(71, result.avgHeartRate)
        assertEquals(71, result.minHeartRate)
        assertEquals(73, result.maxHeartRate)
        assertEquals(98, result.spo)
        assertEquals(100, callback.progress.last())
        assertTrue(callback.errors.isEmpty())
        // Asked for 10% more points, in packets: 1100 / 4 = 275 = 0x0113; then the stop.
        assertEquals(listOf(0x13, 0x01), ac01.writtenFrames[0].slice(4..5).map { it.toInt() })
        assertEquals(0x04.toByte(), ac01.writtenFrames[1][2])
        assertEquals(71, ac01.displayedHeartRate)
    }

    @Test
    fun lostPacketsStopTheTest() {
        val manager = PulseTestManagerFactory.create(connect(DeviceModel.AC01, ac01))
        val callback = RecordingPulseTestCallback()
        // Two single losses 30 packets apart.
        ac01.dropPacket(10, 40)

        manager.startPulseTest(1000, callback)
        idle(5_000)
        // The loss is reported from a library thread, so the test polls instead of relying on
        // looper time alone.
        waitFor { callback.errors.isNotEmpty() }

        assertEquals(listOf(ErrorType.LOSE_OF_PACKET), callback.errors)
    }

    @Test
    fun errorsReachTheRunningTest() {
        val manager = PulseTestManagerFactory.create(connect(DeviceModel.AC01, ac01))
        val callback = RecordingPulseTestCallback()
        manager.startPulseTest(1000, callback)
        idle(500)

        // A second start while the first test is collecting. The expected error lands in the first
        // test's callback.
        manager.startPulseTest(1000, RecordingPulseTestCallback())
        ac01.reportException()
        idle(500)

        assertEquals(listOf(ErrorType.UNABLE_TO_START_NEW_PULSE_TEST_WHILE_COLLECTING_DATA,
            ErrorType.EXCEPTION_PULSE_DATA_IS_OUT_OF_EXPECTED_NUMBER), callback.errors)
        // The device exception ends the test without a result.
        assertTrue(callback.results.isEmpty())
    }

    @Test
    fun noHeartRateStillEndsWithTheData() {
        ac01.heartRate = 0
        val manager = PulseTestManagerFactory.create(connect(DeviceModel.AC01, ac01))
        val callback = RecordingPulseTestCallback()

        manager.startPulseTest(400, callback)
        idle(5_000)

        // A zero heart rate is reported as an error, but the data still arrives: 400 points give
        // 1200 entries.
        assertEquals(listOf(ErrorType.INVALID_PULSE_HEART_RATE), callback.errors)
        assertEquals(1200, callback.results.single().data.size)
    }

    @Test
    fun aTestWithoutCallbackOverSharedNotificationsRunsToItsStop() {
        ac01.framesPerNotification = 2
        val manager = PulseTestManagerFactory.create(connect(DeviceModel.AC01, ac01))

        // No callback, and each notification carries two frames; the test must still reach its
        // stop frame, whose byte 2 is 0x04.
        manager.startPulseTest(1000, null)
        idle(10_000)

        assertEquals(0x04.toByte(), ac01.writtenFrames.last()[2])
    }

    @Test
    fun commandsThatCannotBeSentAreReported() {
        // The session was created but never connected, so both commands fail and their errors
        // arrive without any idle.
        val manager = PulseTestManagerFactory.create(DeviceSession.create(RuntimeEnvironment.getApplication(), DeviceModel.AC01))
        val callback = RecordingPulseTestCallback()

        manager.startPulseTest(1000, callback)
        manager.showHeartRate(70)

        assertEquals(listOf(ErrorType.FAILED_TO_SEND_START_PULSE_TEST_COMMAND, ErrorType.FAILED_TO_SEND_HEART_RATE_COMMAND),
            callback.errors)
    }

    @Test
    fun commandsAfterDisconnectAreReportedAndAReconnectWorks() {
        val connectCallback = RecordingConnectCallback()
        val session = connect(DeviceModel.AC01, ac01, connectCallback)
        val manager = PulseTestManagerFactory.create(session)
        val callback = RecordingPulseTestCallback()
        session.disconnect()
        idle(100)

        manager.startPulseTest(1000, callback)
        manager.showHeartRate(70)
        idle(1_000)

        // 0 is BluetoothProfile.STATE_DISCONNECTED.
        assertEquals(0, connectCallback.states.last())
        assertEquals(listOf(ErrorType.FAILED_TO_SEND_START_PULSE_TEST_COMMAND, ErrorType.FAILED_TO_SEND_HEART_RATE_COMMAND),
            callback.errors)
        // Neither failed command reached the Ac01StandIn.
        assertTrue(ac01.writtenFrames.isEmpty())

        // The same session reconnects from a fresh scan, and the same manager then completes a
        // full test.
        session.connect(scan(DeviceModel.AC01, ac01), connectCallback)
        idle(1_000)
        val afterReconnect = RecordingPulseTestCallback()
        manager.startPulseTest(1000, afterReconnect)
        idle(10_000)

        assertEquals(3000, afterReconnect.results.single().data.size)
    }
}

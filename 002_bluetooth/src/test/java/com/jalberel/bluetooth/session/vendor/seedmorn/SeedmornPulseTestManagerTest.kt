/*
 * Runs the SeedmornPulseTestManager made for an XMW23 session against an Xmw23StandIn, idling
 * main-looper time and checking callbacks and written frames. Besides a full run, it covers
 * numbered 16-byte frames and the posture-exception limit. It also covers packet loss found by
 * sequence gaps or a low frame rate, device exceptions and a zero heart rate. Whenever a test
 * stops on an error, the last written frame must equal errorStop.
 */
package com.jalberel.bluetooth.session.vendor.seedmorn

import com.jalberel.bluetooth.session.DeviceModel
import com.jalberel.bluetooth.session.ErrorType
import com.jalberel.bluetooth.session.RecordingPulseTestCallback
import com.jalberel.bluetooth.session.StandInSupport.connect
import com.jalberel.bluetooth.session.StandInSupport.idle
import com.jalberel.bluetooth.session.pulsetest.PulseTestManagerFactory
import com.jalberel.stubs.Xmw23StandIn
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SeedmornPulseTestManagerTest {
    private val xmw23 = Xmw23StandIn()
    /**
     * Expected byte for byte as the last written frame after each error stop below.
     */
    private val errorStop = byteArrayOf(0x51, 0x47, 0x01, 0x01, 0xA3.toByte(), 0x3D)

    /**
     * The cast throws ClassCastException unless the factory returns a SeedmornPulseTestManager,
     * which setMaxMeasurementPostureExceptionCount needs.
     */
    private fun manager() = PulseTestManagerFactory.create(connect(DeviceModel.XMW23, xmw23)) as SeedmornPulseTestManager

    @Test
    fun pulseTestReportsProgressAndResult() {
        val manager = manager()
        val callback = RecordingPulseTestCallback()

        manager.startPulseTest(1000, callback)
        idle(10_000)
        manager.showHeartRate(74)
        idle(100)

        // 200 frames of 15 bytes are discarded, the next 200 make the 3000 bytes of 1000 points.
        val result = callback.results.single()
        assertEquals(3000, result.data.size)
        assertEquals(74, result.avgHeartRate)
        assertEquals(74, result.minHeartRate)
        assertEquals(75, result.maxHeartRate)
        assertEquals(100, callback.progress.last())
        assertTrue(callback.errors.isEmpty())
        assertEquals(0x47.toByte(), xmw23.writtenFrames[1][1])
        assertEquals(74, xmw23.displayedHeartRate)
    }

    @Test
    fun numberedFramesOf16BytesAndATestWithoutCallbackRunToTheirEnd() {
        val manager = manager()
        xmw23.numberedFrames = true
        val callback = RecordingPulseTestCallback()
        manager.startPulseTest(1000, callback)
        idle(15_000)
        assertEquals(3000, callback.results.single().data.size)

        // A second test, without callback, on the same manager must still end with the 0x47 frame.
        manager.startPulseTest(1000, null)
        idle(15_000)
        assertEquals(0x47.toByte(), xmw23.writtenFrames.last()[1])
    }

    @Test
    fun postureExceptionsUpToTheLimitStopWithAnError() {
        val manager = manager()
        // A limit of 0 is refused with IllegalArgumentException before 5 is accepted.
        assertThrows(IllegalArgumentException::class.java) { manager.setMaxMeasurementPostureExceptionCount(0) }
        manager.setMaxMeasurementPostureExceptionCount(5)
        val callback = RecordingPulseTestCallback()
        xmw23.postureIncorrect = true

        manager.startPulseTest(1000, callback)
        // With every posture wrong, one second of looper time reaches the limit of 5 and stops the
        // test.
        idle(1_000)

        assertEquals(listOf(ErrorType.EXCEPTION_PULSE_DATA_IS_OUT_OF_EXPECTED_NUMBER), callback.errors)
        assertArrayEquals(errorStop, xmw23.writtenFrames.last())
    }

    @Test
    fun sequenceGapsAndSlowFramesAreLostPackets() {
        val manager = manager()
        xmw23.numberedFrames = true
        // The rate check reads the wall clock: 10 s must bring at least 390 frames.
        val slow = RecordingPulseTestCallback()
        manager.startPulseTest(1000, slow)
        idle(1_000)
        // Wall-clock time passes while the looper stands still, so the frames fall short of what
        // the rate check wants. The check only reports once idle(20) lets the looper move.
        Thread.sleep(10_000)
        assertTrue(slow.errors.isEmpty())
        idle(20)
        assertEquals(listOf(ErrorType.LOSE_OF_PACKET), slow.errors)
        assertArrayEquals(errorStop, xmw23.writtenFrames.last())

        val gap = RecordingPulseTestCallback()
        // Ten consecutive numbered frames, 50 to 59, are dropped; the gap is found within two
        // seconds of looper time.
        xmw23.dropPacket(*(50..59).toList().toIntArray())
        manager.startPulseTest(1000, gap)
        idle(2_000)
        assertEquals(listOf(ErrorType.LOSE_OF_PACKET), gap.errors)
    }

    @Test
    fun deviceExceptionsAndMissingHeartRateAreReported() {
        val manager = manager()
        val callback = RecordingPulseTestCallback()
        manager.startPulseTest(1000, callback)
        idle(500)
        manager.startPulseTest(1000, RecordingPulseTestCallback())
        // Arrives while the first test collects; with argument 2 the running test reports
        // FAILED_TO_PARSE_COMMAND_REPLY and stops.
        xmw23.reportExceptionOnMeasurement(2)
        idle(100)
        assertEquals(listOf(ErrorType.UNABLE_TO_START_NEW_PULSE_TEST_WHILE_COLLECTING_DATA,
            ErrorType.FAILED_TO_PARSE_COMMAND_REPLY), callback.errors)
        assertArrayEquals(errorStop, xmw23.writtenFrames.last())

        val noHeartRate = RecordingPulseTestCallback()
        xmw23.heartRate = 0
        // A zero heart rate is reported as an error, but the 1000 points still come back as 3000
        // bytes.
        manager.startPulseTest(1000, noHeartRate)
        idle(10_000)
        assertEquals(listOf(ErrorType.INVALID_PULSE_HEART_RATE), noHeartRate.errors)
        assertEquals(3000, noHeartRate.results.single().data.size)
    }
}

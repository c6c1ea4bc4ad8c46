/*
 * Runs one pulse measurement at a time over a DeviceSession. startPulseTest resets every counter,
 * sizes the sample buffer and sends the start command, and every reply then comes back through
 * commandReplyCallback. Start-test replies are either posture-exception markers, which are only
 * counted, or payload packets. For payload packets, the bytes past a fixed prefix are copied into
 * the buffer, heart rates are gathered, and sequence numbers and arrival rate are checked. Once
 * enough bytes have arrived, the manager sends stop and hands a PulseTestResult to the callback;
 * any failed check instead sends the vendor error-stop command and reports an ErrorType.
 */
package com.jalberel.bluetooth.session.vendor.seedmorn

import com.jalberel.bluetooth.command.CommandName
import com.jalberel.bluetooth.command.ICommandBuilder
import com.jalberel.bluetooth.command.ICommandReply
import com.jalberel.bluetooth.command.ICommandReplyParser
import com.jalberel.bluetooth.command.vendor.seedmorn.SeedmornCommandBuilder
import com.jalberel.bluetooth.session.DeviceSession
import com.jalberel.bluetooth.session.ErrorType
import com.jalberel.bluetooth.session.ICommandReplyCallback
import com.jalberel.bluetooth.session.pulsetest.IPulseTestCallback
import com.jalberel.bluetooth.session.pulsetest.IPulseTestManager
import com.jalberel.bluetooth.session.pulsetest.PulseTestResult

import java.nio.ByteBuffer

internal class SeedmornPulseTestManager(
    private val session: DeviceSession,
    private val commandBuilder: ICommandBuilder,
    private val commandReplyParser: ICommandReplyParser
) : IPulseTestManager {

    /**
     * Points requested by the last startPulseTest; multiplied by byteSizePerPoint, it sets both
     * the buffer size and the completion byte count.
     */
    private var expectedPointSize = 8 * 2000
    /**
     * startPulseTest replaces this with a buffer of exactly expectedPointSize * byteSizePerPoint
     * bytes, so this initial capacity only applies before the first start.
     */
    private var collectedData = ByteBuffer.allocate(NEED_PULSE_TEST_PAYLOAD_BYTE_COUNT)
    private val collectedHeartData = mutableListOf<Int>()
    private var isCollectingData = false
    /**
     * Counts consecutive posture-exception packets; any normal payload packet sets it back to 0.
     */
    private var currentMeasurementPostureExceptionCount = 0
    private var maxMeasurementPostureExceptionCount = DEFAULT_MAX_PULSE_TEST_POSTURE_EXCEPTION_COUNT
    private var isFirstSequenceNumber = true
    private var lastSequenceNumber = 0
    /**
     * Holds the most recent sequence gap that was not 1, not a running sum, and a step of exactly
     * 1 leaves it unchanged.
     */
    private var incorrectSequenceNumberTotalCount = 0
    private var pulseTestDataTotalCount = 0
    private var isFirstCommandResultCallback = true
    private var firstCommandResultCallbackTime: Long = 0
    /**
     * Counts every non-posture payload byte, including the discarded prefix; storage, progress and
     * completion are all derived from it.
     */
    private var currentCollectedPulseTestPayloadByteSize = 0

    private var currentPulseTestCallback: IPulseTestCallback? = null

    /**
     * The limit is matched by equality, so lowering it below a run already under way only takes
     * effect after a normal packet resets the count.
     */
    fun setMaxMeasurementPostureExceptionCount(maxMeasurementPostureExceptionCount: Int) {
        if (maxMeasurementPostureExceptionCount <= 0)
            throw IllegalArgumentException("maxMeasurementPostureExceptionCount should be greater than 0")

        else
            this.maxMeasurementPostureExceptionCount = maxMeasurementPostureExceptionCount
    }

    private val commandReplyCallback = object : ICommandReplyCallback {

        override fun receiveRawData(rawData: ByteArray) {

            val commandReply = commandReplyParser.parseReplyData(rawData)

            // A parse error is reported, but the reply is still routed by its command name below.
            if (commandReply.error != null) {
                currentPulseTestCallback?.onError(ErrorType.FAILED_TO_PARSE_COMMAND_REPLY)
            }

            // Packets that arrive after the test stopped are not collected or checked.
            if (commandReply.commandName == CommandName.START_PULSE_TEST.name) {
                if (isCollectingData) collectPulseTestData(commandReply)

            } else if (commandReply.commandName == CommandName.PULSE_TEST_ERROR_REPLY.name) {
                stopErrorPulseTest()
                currentPulseTestCallback?.onError(ErrorType.FAILED_TO_PARSE_COMMAND_REPLY)
            }
        }

        private fun collectPulseTestData(commandReply: ICommandReply) {
            val pulseTestData = commandReplyParser.parsePulseTestData(commandReply)

            // A first byte equal to POSTURE_EXCEPTION_COMMAND marks a packet without usable
            // samples; its bytes are never counted or stored.
            if (pulseTestData.data[0] != POSTURE_EXCEPTION_COMMAND) {
                currentMeasurementPostureExceptionCount = 0
                currentCollectedPulseTestPayloadByteSize += pulseTestData.data.size
                // Completion can fire inside this call, so the result is delivered before this
                // packet's heart rate is added and before its sequence and timing checks run.
                collectPulseTestData(pulseTestData.data)

            } else {
                currentMeasurementPostureExceptionCount++
                checkMeasurementPostureException()
            }

            collectHeartData(commandReply)

            // A packet id of 0 skips both the sequence check and the timing check.
            if (pulseTestData.packetId != 0 && !checkSequenceNumber(pulseTestData.packetId)) {
                stopErrorPulseTest()
                currentPulseTestCallback?.onError(ErrorType.LOSE_OF_PACKET)
                return
            }

            if (pulseTestData.packetId != 0 && !checkMeasureDataCallbackTime()) {
                stopErrorPulseTest()
                currentPulseTestCallback?.onError(ErrorType.LOSE_OF_PACKET)
                return
            }

        }

        private fun checkMeasurementPostureException() {
            // Because this tests equality, the error fires once per run of consecutive markers, at
            // the moment the run reaches the limit.
            if (currentMeasurementPostureExceptionCount == maxMeasurementPostureExceptionCount) {
                stopErrorPulseTest()
                currentPulseTestCallback?.onError(ErrorType.EXCEPTION_PULSE_DATA_IS_OUT_OF_EXPECTED_NUMBER)
            }
        }

        private fun checkSequenceNumber(currentSequenceNumber: Int): Boolean {
            if (isFirstSequenceNumber) {
                lastSequenceNumber = currentSequenceNumber
                isFirstSequenceNumber = false
                return true
            }
            // Example: last 7 and current 9 give a gap of 2, which is stored and is still under
            // 10. A wrap from 159 to 0 gives 160 + (0 - 159) = 1 and is accepted, while a repeated
            // number gives 160 and fails.
            if (currentSequenceNumber - lastSequenceNumber > 0) {
                if (currentSequenceNumber - lastSequenceNumber != 1) {
                    incorrectSequenceNumberTotalCount = currentSequenceNumber - lastSequenceNumber
                }
            } else {
                if (MAX_SEQUENCE_NUMBER + (currentSequenceNumber - lastSequenceNumber) != 1) {
                    incorrectSequenceNumberTotalCount =
                        MAX_SEQUENCE_NUMBER + (currentSequenceNumber - lastSequenceNumber)
                }
            }
            lastSequenceNumber = currentSequenceNumber

            // Once a gap of 10 or more is stored this fails, and a smaller stored gap remains
            // after later good steps.
            return incorrectSequenceNumberTotalCount < INCORRECT_SEQUENCE_NUMBER_MAX_COUNT
        }

        // Counts packets in 10-second windows that start at the first checked packet. Each window
        // must hold at least 390 packets, about 39 per second, or the test is treated as losing
        // packets.
        private fun checkMeasureDataCallbackTime(): Boolean {
            pulseTestDataTotalCount++
            val nowTime = System.currentTimeMillis()

            if (isFirstCommandResultCallback) {
                firstCommandResultCallbackTime = nowTime
                isFirstCommandResultCallback = false
                return true
            }

            return if (nowTime - firstCommandResultCallbackTime >= PACKET_LOSS_SAMPLING_PERIOD) {
                // The window restarts at the closing packet whether or not the count passed.
                firstCommandResultCallbackTime = nowTime
                if (pulseTestDataTotalCount >= REQUIRED_SAMPLING_DATA_MIN_COUNT) {
                    pulseTestDataTotalCount = 0
                    true
                } else {
                    false
                }
            } else {
                true
            }
        }
    }

    override fun startPulseTest(expectedPointSize: Int, callback: IPulseTestCallback?) {
        // The error goes to the callback of the test already running, not to the one passed in.
        if (isCollectingData) {
            currentPulseTestCallback?.onError(ErrorType.UNABLE_TO_START_NEW_PULSE_TEST_WHILE_COLLECTING_DATA)
            return
        }
        this.expectedPointSize = expectedPointSize
        // This must run before the callback is stored, because resetting sets
        // currentPulseTestCallback to null.
        resetPulseTest()
        collectedData =
            ByteBuffer.allocate(expectedPointSize * session.deviceConfig.byteSizePerPoint)
        currentPulseTestCallback = callback
        val cmd = commandBuilder.buildStartPulseTestCommand(expectedPointSize)
        if (session.sendCommand(cmd, commandReplyCallback)) {
            isCollectingData = true
        } else {
            currentPulseTestCallback?.onError(ErrorType.FAILED_TO_SEND_START_PULSE_TEST_COMMAND)
        }
    }

    override fun stopPulseTest() {
        val cmd = commandBuilder.buildStopPulseTestCommand()
        // If sending fails, the flag stays set and incoming packets are still collected.
        if (session.sendCommand(cmd, commandReplyCallback)) {
            isCollectingData = false
        } else {
            currentPulseTestCallback?.onError(ErrorType.FAILED_TO_SEND_STOP_PULSE_TEST_COMMAND)
        }
    }

    fun stopErrorPulseTest() {
        // With any other builder this does nothing, and collection continues.
        if (commandBuilder is SeedmornCommandBuilder) {
            val cmd = commandBuilder.buildStopErrorPulseTestCommand()
            if (session.sendCommand(cmd, commandReplyCallback)) {
                isCollectingData = false
            } else {
                currentPulseTestCallback?.onError(ErrorType.FAILED_TO_SEND_STOP_PULSE_TEST_COMMAND)
            }
        }
    }

    private fun resetPulseTest() {
        currentCollectedPulseTestPayloadByteSize = 0
        collectedData.clear()
        collectedHeartData.clear()
        isCollectingData = false
        currentMeasurementPostureExceptionCount = 0
        currentPulseTestCallback = null
        isFirstSequenceNumber = true
        lastSequenceNumber = 0
        incorrectSequenceNumberTotalCount = 0
        pulseTestDataTotalCount = 0
        isFirstCommandResultCallback = true
        firstCommandResultCallbackTime = 0
    }

    // The first DISCARDED_PULSE_TEST_PAYLOAD_BYTE_COUNT bytes are not stored
    private fun collectPulseTestData(data: ByteArray) {
        // The count already includes this packet, so a packet that ends exactly at 3000 bytes adds
        // nothing. A packet that straddles 3000 is trimmed in collectMeasurementData.
        if (currentCollectedPulseTestPayloadByteSize > DISCARDED_PULSE_TEST_PAYLOAD_BYTE_COUNT) {
            collectMeasurementData(data)
        }
        // Completion comes once, with the packet that takes the count to the total or past it. For
        // example, 2000 points at 3 bytes per point finishes at 3000 + 6000 = 9000 bytes.
        val total = DISCARDED_PULSE_TEST_PAYLOAD_BYTE_COUNT + (expectedPointSize * session.deviceConfig.byteSizePerPoint)
        // The second condition stops later packets, which also exceed total, from finishing again.
        if (currentCollectedPulseTestPayloadByteSize >= total && currentCollectedPulseTestPayloadByteSize - data.size < total) {
            finishCollectMeasurementData()
        }
    }

    private fun collectMeasurementData(data: ByteArray) {
        // Only the bytes past the first 3000 are stored, and no more than the space left.
        val skipped = maxOf(0, DISCARDED_PULSE_TEST_PAYLOAD_BYTE_COUNT - (currentCollectedPulseTestPayloadByteSize - data.size))
        collectedData.put(data, skipped, minOf(data.size - skipped, collectedData.remaining()))
        updateMeasurementProgress()
    }

    private fun collectHeartData(commandReply: ICommandReply) {
        val pulseTestReportData = commandReplyParser.parsePulseTestReportData(commandReply)
        collectHeartData(pulseTestReportData.heartRate)
    }

    private fun updateMeasurementProgress() {
        // Integer percent of measurement bytes. For example, 6000 counted bytes against 6000
        // expected give (6000 - 3000) * 100 / 6000 = 50; an overshoot to 101 or more on the final
        // packet is not reported.
        val progress =
            (currentCollectedPulseTestPayloadByteSize - DISCARDED_PULSE_TEST_PAYLOAD_BYTE_COUNT)
                .times(100) / (expectedPointSize * session.deviceConfig.byteSizePerPoint)
        if (progress <= 100) {
            currentPulseTestCallback?.onPulseProgressUpdate(progress)
        }
    }

    private fun finishCollectMeasurementData() {
        // Stop is sent first, and the result is delivered even if that send fails.
        stopPulseTest()

        val pulseTestResult = PulseTestResult()
        // This is the whole backing array, sized expectedPointSize * byteSizePerPoint, however
        // much of it was written.
        pulseTestResult.data = collectedData.array()

        if (collectedHeartData.size != 0) {
            // Integer average; for example, rates 70, 72 and 75 give 217 / 3 = 72.
            pulseTestResult.avgHeartRate = collectedHeartData.sum() / collectedHeartData.size
            pulseTestResult.maxHeartRate = collectedHeartData.max()!!
            pulseTestResult.minHeartRate = collectedHeartData.min()!!
        } else {
            // With no nonzero heart rate, the error is reported and the result is still sent with
            // its heart rate fields left as they were.
            currentPulseTestCallback?.onError(ErrorType.INVALID_PULSE_HEART_RATE)
        }

        currentPulseTestCallback?.onDone(pulseTestResult)
    }

    override fun showHeartRate(heartRate: Int) {
        val cmd = commandBuilder.buildShowHeartRateCommand(heartRate)
        // This uses the same reply callback, so replies to this command also pass through
        // receiveRawData.
        if (!session.sendCommand(cmd, commandReplyCallback)) {
            currentPulseTestCallback?.onError(ErrorType.FAILED_TO_SEND_HEART_RATE_COMMAND)
        }
    }


    private fun collectHeartData(data: Int) {
        // Zero readings are dropped so they do not pull down the average or the minimum.
        if (data != 0) {
            collectedHeartData.add(data)
        }
    }

    companion object {
        //unable to obtain data when org in violation of measurement posture
        private const val POSTURE_EXCEPTION_COMMAND = 0x1F.toByte()
        private const val NEED_PULSE_TEST_PAYLOAD_BYTE_COUNT = 8 * 2000 * 3
        private const val DEFAULT_MAX_PULSE_TEST_POSTURE_EXCEPTION_COUNT = 150
        /**
         * Leading payload bytes that are counted but not stored; the completion total is offset by
         * this amount.
         */
        private const val DISCARDED_PULSE_TEST_PAYLOAD_BYTE_COUNT = 3000

        /**
         * Used to measure the gap when the sequence number goes down or repeats.
         */
        private const val MAX_SEQUENCE_NUMBER = 160
        private const val INCORRECT_SEQUENCE_NUMBER_MAX_COUNT = 10
        private const val PACKET_LOSS_SAMPLING_PERIOD = 10 * 1000
        /**
         * 10 * 13 * 3 = 390 packets are required per window.
         */
        private const val REQUIRED_SAMPLING_DATA_MIN_COUNT = PACKET_LOSS_SAMPLING_PERIOD / 1000 * 13 * 3
    }
}

/*
 * Runs a pulse test over a DeviceSession. startPulseTest sizes the buffers and sends the start
 * command. The session then feeds reply chunks to commandReplyCallback, which appends them to
 * byteBuffer and cuts out complete frames. Pulse-data frames are parsed into collectedData and
 * advance progress, while report frames add heart rates and the latest spo. When progress reaches
 * 100, the test is stopped and dealWithCollectedData hands a PulseTestResult to onDone. All state
 * lives in fields that resetPulseTest clears, so startPulseTest must come first.
 */
package com.jalberel.bluetooth.session.vendor.berry

import com.jalberel.bluetooth.command.CommandName
import com.jalberel.bluetooth.command.ICommandBuilder
import com.jalberel.bluetooth.command.ICommandReply
import com.jalberel.bluetooth.command.ICommandReplyParser
import com.jalberel.bluetooth.session.DeviceSession
import com.jalberel.bluetooth.session.ErrorType
import com.jalberel.bluetooth.session.ICommandReplyCallback
import com.jalberel.bluetooth.session.pulsetest.IPulseTestCallback
import com.jalberel.bluetooth.session.pulsetest.IPulseTestManager
import com.jalberel.bluetooth.session.pulsetest.PulseTestResult

import java.nio.ByteBuffer

internal class BerryPulseTestManager(
    private val session: DeviceSession,
    private val commandBuilder: ICommandBuilder,
    private val commandReplyParser: ICommandReplyParser
) :
    IPulseTestManager {
    /**
     * Holds nonzero heart rates from report frames; their mean, maximum and minimum go into the
     * result.
     */
    private val collectedHeartData = ArrayList<Int>()
    /**
     * Holds the payload bytes of pulse-data frames, read back up to its position when the test
     * ends.
     */
    private var collectedData: ByteBuffer? = null
    private var isCollectingData = false
    /**
     * Set once the stop command is sent; receiveRawData then drops every chunk until
     * resetPulseTest runs.
     */
    private var isStoppingPulseTest = false

    private var currentExpectedPointSize = 0
    /**
     * Replaced by startPulseTest. It is also the divisor of progress, so it must be nonzero: with
     * 8000 points, 2000 pulse-data frames of 4 points give 100.
     */
    private var expectedPointSize = 8000
    private var currentPulseTestCallback: IPulseTestCallback? = null

    val pulseTestDataPacketSize = 19
    val pulseTestDataPacketEndIndex = pulseTestDataPacketSize - 1
    private val preCollectedDataNumber = 200

    private var isCheckingPacketLoss = false
    /**
     * Holds every raw byte received in the current test and is never compacted; frames are cut
     * from it by index.
     */
    private var byteBuffer: ByteBuffer? = null
    /**
     * In size estimates, each 19-byte pulse-data frame is counted with 12 * 0.02 = 0.24 bytes of
     * report frame, 19.24 in all.
     */
    private val reportDataReplyScale = 0.02f
    private val reportDataPacketSize = 12
    private val reportDataPacketEndIndex = reportDataPacketSize - 1

    /**
     * The index in byteBuffer where the next frame search starts, one past the last frame taken.
     */
    private var lastScanIdx = 0
    /**
     * Counts pulse-data frames only; report frames do not move progress.
     */
    private var collectedPacketCount = 0
    private var lastBeginIndex = -1
    private var lastEndIndex = -1
    private var foundBegin = false
    private val pointCountPerPulseTestDataPacket = 4
    private var progress = 0
    private val exceptionDataReply = byteArrayOf(78, 81, 67, 7, -128, 53, 90)


    var spo = 0


    /**
     * A second call while collecting is refused and reported to the running test's callback; the
     * newly passed callback is not called.
     */
    override fun startPulseTest(expectedPointSize: Int, callback: IPulseTestCallback?) {
        if (isCollectingData) {
            currentPulseTestCallback?.onError(ErrorType.UNABLE_TO_START_NEW_PULSE_TEST_WHILE_COLLECTING_DATA)
            return
        }
        resetPulseTest()
        this.expectedPointSize = expectedPointSize
        currentPulseTestCallback = callback
        // The raw-byte capacity has 10% headroom: 8000 points gives 8000 / 4 * 19.24 * 1.1, about
        // 42328 bytes.
        val byteBufferSize = (
            expectedPointSize / pointCountPerPulseTestDataPacket *
                    (pulseTestDataPacketSize + reportDataPacketSize * reportDataReplyScale) * 1.1
        ).toInt()
        byteBuffer = ByteBuffer.allocate(byteBufferSize)
        collectedData =
            ByteBuffer.allocate((expectedPointSize * 1.1 * session.deviceConfig.byteSizePerPoint).toInt())

        currentExpectedPointSize = expectedPointSize
        // The command gets a frame count with 10% extra: 8000 points gives 8800 / 4 = 2200, while
        // progress needs 2000.
        val realPointSize = (expectedPointSize * 1.1).toInt() / pointCountPerPulseTestDataPacket
        val cmd = commandBuilder.buildStartPulseTestCommand(realPointSize)
        // isCollectingData is set only when the send succeeds; otherwise incoming chunks are not
        // buffered.
        if (session.sendCommand(cmd, commandReplyCallback)) {
            isCollectingData = true
        } else {
            currentPulseTestCallback?.onError(ErrorType.FAILED_TO_SEND_START_PULSE_TEST_COMMAND)
        }
    }

    /**
     * On a failed send the flags stay unchanged, so collection goes on.
     */
    override fun stopPulseTest() {
        val cmd = commandBuilder.buildStopPulseTestCommand()
        if (session.sendCommand(cmd, commandReplyCallback)) {
            isCollectingData = false
            isStoppingPulseTest = true
        } else {
            currentPulseTestCallback?.onError(ErrorType.FAILED_TO_SEND_STOP_PULSE_TEST_COMMAND)
        }

    }

    /**
     * Builds the result from the bytes written so far. Heart rates 70, 72 and 75 give an average
     * of 217 / 3 = 72 by integer division. With no heart rates, onError is called and onDone still
     * follows with the data alone.
     */
    private fun dealWithCollectedData() {
        // build data
        val pulseTestResult = PulseTestResult()
        pulseTestResult.data = collectedData!!.array().copyOfRange(0, collectedData!!.position())
        if (collectedHeartData.size != 0) {
            pulseTestResult.avgHeartRate = collectedHeartData.sum() / collectedHeartData.size
            pulseTestResult.maxHeartRate = collectedHeartData.maxOrNull()!!
            pulseTestResult.minHeartRate = collectedHeartData.minOrNull()!!
            pulseTestResult.spo = spo
        } else {
            currentPulseTestCallback?.onError(ErrorType.INVALID_PULSE_HEART_RATE)
        }

        currentPulseTestCallback?.onDone(pulseTestResult)
    }

    private fun collectPulseTestData(commandReply: ICommandReply) {
        // collect pulse test data
        val pulseTestData = commandReplyParser.parsePulseTestData(commandReply)
        // Throws BufferOverflowException if the payloads exceed the capacity set in
        // startPulseTest.
        collectedData!!.put(pulseTestData.data)
    }

    private fun collectHeartData(commandReply: ICommandReply) {
        val pulseTestReportData = commandReplyParser.parsePulseTestReportData(commandReply)
        collectHeartData(pulseTestReportData.heartRate)
        // spo keeps only the latest report's value, zero included, unlike heart rates, where zeros
        // are dropped.
        spo = pulseTestReportData.spo
    }

    /**
     * expectedPointSize is not cleared here; startPulseTest sets it right after this call.
     */
    private fun resetPulseTest() {
        byteBuffer = null
        collectedData = null
        collectedHeartData.clear()
        isCollectingData = false
        isStoppingPulseTest = false
        currentExpectedPointSize = 0
        currentPulseTestCallback = null
        isCheckingPacketLoss = false
        lastScanIdx = 0
        collectedPacketCount = 0
        progress = 0
        foundBegin = false
        lastBeginIndex = -1
        lastEndIndex = -1
        spo = 0
    }


    /**
     * Uses the same reply callback, so its reply chunks pass through the frame search while a test
     * is collecting.
     */
    override fun showHeartRate(heartRate: Int) {
        val cmd = commandBuilder.buildShowHeartRateCommand(heartRate)
        if (!session.sendCommand(cmd, commandReplyCallback)) {
            currentPulseTestCallback?.onError(ErrorType.FAILED_TO_SEND_HEART_RATE_COMMAND)
        }
    }

    private fun collectHeartData(data: Int) {
        if (data != 0) {
            collectedHeartData.add(data)
        }
    }

    private val commandReplyCallback: ICommandReplyCallback = object : ICommandReplyCallback {

        override fun receiveRawData(rawData: ByteArray) {
            if (isStoppingPulseTest) {
                return
            }

            if (checkExceptionData(rawData)) {
                return
            }

            if (isCollectingData) {
                byteBuffer!!.put(rawData)
                // A chunk may complete more than one frame.
                do findOneCompleteData() while (foundBegin)
            }
            // The stop command is sent before the result is built, so its flag makes later chunks
            // be dropped.
            if (progress >= 100) {
                stopPulseTest()
                dealWithCollectedData()
            }
        }

        fun findOneCompleteData() {
            // A frame starts with 78, 81, holds its total length at offset 3 and ends with 90 at
            // offset length - 1. At most one frame is taken per call, scanning from lastScanIdx;
            // receiveRawData calls it until none is left.
            for (i in lastScanIdx..byteBuffer!!.position()) {
                // Bytes are signed, so a length byte above 127 reads negative and fails the
                // packetLength > 0 test.
                val packetLength =
                    if (i + 3 < byteBuffer!!.position()) byteBuffer!!.get(i + 3).toInt() else 0

                // For a frame at i = 40 with length byte 19, byte 58 must be 90 and position at
                // least 59, and lastScanIdx becomes 59. An incomplete frame leaves foundBegin
                // false, so the search resumes from lastScanIdx when more bytes arrive.
                if (packetLength > 0 &&
                    i + packetLength - 1 < byteBuffer!!.position() &&
                    lastScanIdx + packetLength - 1 < byteBuffer!!.position() &&
                    byteBuffer!!.get(i) == 78.toByte() && byteBuffer!!.get(i + 1) == 81.toByte() &&
                    byteBuffer!!.get(i + packetLength - 1) == 90.toByte()
                ) {
                    lastScanIdx = i + packetLength
                    lastBeginIndex = i
                    lastEndIndex = i + packetLength - 1
                    foundBegin = true
                    break
                } else {
                    foundBegin = false
                }
            }


            if (foundBegin) {
                // Copies the frame's bytes, from lastBeginIndex up to lastScanIdx, into an array
                // that starts at index 0.
                val oneCompleteData = byteBuffer!!.array()
                    .filterIndexed { index, _ ->
                        index in lastBeginIndex until lastScanIdx
                    }.toByteArray()
                // The kind is told by the two bytes after the 78, 81 header: 3 and 19 for pulse
                // data, 71 and 12 for reports. Other frames are skipped but still count as found.
                if (isPulseTestData(0, oneCompleteData)) {
                    // Counted before parsing, so a frame that fails to parse still adds to
                    // progress.
                    collectedPacketCount++
                    val commandReply = commandReplyParser.parseReplyData(oneCompleteData)

                    if (commandReply.error != null) {
                        currentPulseTestCallback?.onError(ErrorType.FAILED_TO_PARSE_COMMAND_REPLY)
                    } else if (commandReply.commandName == CommandName.START_PULSE_TEST.name) {
                        collectPulseTestData(commandReply)
                    }
                } else if (isReportData(0, oneCompleteData)) {
                    val commandReply = commandReplyParser.parseReplyData(oneCompleteData)

                    if (commandReply.error != null) {
                        currentPulseTestCallback?.onError(ErrorType.FAILED_TO_PARSE_COMMAND_REPLY)
                    } else if (commandReply.commandName == CommandName.PULSE_TEST_REPORT_DATA_REPLY.name) {
                        collectHeartData(commandReply)
                    }
                }
                // Recomputed after every frame found; 1000 pulse-data frames of 8000 points give
                // 1000 * 4 * 100 / 8000 = 50.
                progress =
                    (collectedPacketCount * pointCountPerPulseTestDataPacket * 100) / expectedPointSize
                currentPulseTestCallback?.onPulseProgressUpdate(progress)
            }


            // 200 * 19.24 gives about 3848 received bytes before the check.
            val preTotalSize =
                preCollectedDataNumber * (pulseTestDataPacketSize + reportDataPacketSize * reportDataReplyScale)
            // The flag is cleared only by resetPulseTest, so the check runs at most once per test,
            // on a copy of the bytes received so far.
            if (byteBuffer!!.position() >= preTotalSize && !isCheckingPacketLoss) {
                isCheckingPacketLoss = true
                val received = ByteBuffer.allocate(byteBuffer!!.position()).put(byteBuffer!!.array(), 0, byteBuffer!!.position())
                // stopPulseTest and onError run on this new thread, not on the one delivering
                // chunks.
                Thread {
                    if (!BerryCheckPacketLoss.checkPacketLoss(received)) {
                        stopPulseTest()
                        currentPulseTestCallback?.onError(ErrorType.LOSE_OF_PACKET)
                    }
                }.start()
            }

        }

        // Only the last seven bytes of the chunk are compared with exceptionDataReply, and a
        // shorter chunk never matches. A match stops the test and skips buffering that chunk.
        fun checkExceptionData(data: ByteArray): Boolean {
            if (data.size < exceptionDataReply.size) {
                return false
            }
            val tempData = data.copyOfRange(data.size - exceptionDataReply.size, data.size)
            if (tempData.contentEquals(exceptionDataReply)) {
                stopPulseTest()
                currentPulseTestCallback?.onError(ErrorType.EXCEPTION_PULSE_DATA_IS_OUT_OF_EXPECTED_NUMBER)
                return true
            }
            return false
        }

        fun isPulseTestData(index: Int, data: ByteArray): Boolean {
            return (pulseTestDataPacketEndIndex < data.size &&
                    data[index] == 78.toByte() && data[index + 1] == 81.toByte() &&
                    data[index + 2] == 3.toByte() && data[index + 3] == 19.toByte()
                    )
        }

        fun isReportData(index: Int, data: ByteArray): Boolean {
            return (index + reportDataPacketEndIndex < data.size &&
                    data[index] == 78.toByte() && data[index + 1] == 81.toByte() &&
                    data[index + 2] == 71.toByte() && data[index + 3] == 12.toByte()
                    )
        }
    }
}

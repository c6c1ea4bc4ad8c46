/*
 * Runs one pulse test over a device session and builds a PulseTestResult from the device's
 * replies. startPulseTest clears all state, sizes two buffers from the requested point count and
 * sends the start command, so incoming bytes arrive at commandReplyCallback. Each chunk is
 * appended to a raw buffer and cut into framed packets. Pulse data packets add point bytes to
 * collectedData and report packets add a heart rate and spo. When progress reaches 100 the stop
 * command is sent and onDone receives the result. An exact exception reply, or a failed
 * packet-loss check, stops the test with an error.
 */
package com.jalberel.bluetooth.session.vendor.acare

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

/***
 * PulseTestManager collects the entire PulseTest data. Through the [IPulseTestCallback], you may
 * know the PulseTest session and the final [PulseTestResult] of the collected data.
 */
class AcarePulseTestManager(
    private val session: DeviceSession,
    private val commandBuilder: ICommandBuilder,
    private val commandReplyParser: ICommandReplyParser) : IPulseTestManager {

    /**
     * Parsed point bytes only, without packet framing; allocated by startPulseTest and read by
     * dealWithCollectedData up to its position.
     */
    private var collectedData: ByteBuffer? = null
    /**
     * Non-zero heart rates from report packets, one per packet, used for the average, maximum and
     * minimum.
     */
    private val collectedHeartData: ArrayList<Int> = ArrayList()
    /**
     * True only after the start command was sent. It gates appending in receiveRawData and makes a
     * second startPulseTest fail.
     */
    private var isCollectingData = false
    /**
     * Set once the stop command is sent; from then on receiveRawData drops every chunk until the
     * next startPulseTest.
     */
    private var isStoppingPulseTest = false

    private var currentExpectedPointSize = 0

    /**
     * Overwritten by each startPulseTest and used as the divisor for progress.
     */
    private var expectedPointSize = 8000 // point
    val pulseTestDataPacketSize = 19
    /**
     * Highest valid index of a pulse data packet, 18, used by isPulseTestData to check that the
     * array is long enough before reading it.
     */
    val pulseTestDataPacketEndIndex = pulseTestDataPacketSize - 1
    private var currentPulseTestCallback: IPulseTestCallback? = null

    private val preCollectedDataNumber = 200 // small packets (pulse test data)
    private var isCheckingPacketLoss = false

    private val reportDataReplyScale = 0.02f // every 50 small packets there is one report packet
    private val reportDataPacketSize = 12
    private val reportDataPacketEndIndex = reportDataPacketSize - 1

    private val exceptionDataReply = byteArrayOf(0x4E.toByte(),
        0x51.toByte(),
        0x43.toByte(),
        0x07.toByte(),
        0x80.toByte(),
        0x35.toByte(),
        0x5A.toByte())
    private val maxContinuousExceptionPacketCount = 150

    /**
     * Every raw byte received in the current test, in arrival order. Packet bounds found by the
     * scan are indexes into its backing array.
     */
    private var byteBuffer: ByteBuffer? = null
    /**
     * Index where the next scan starts. It advances only past a complete packet, so a partial
     * packet or skipped bytes are scanned again when more data arrives.
     */
    private var lastScanIdx = 0
    private var collectedPacketCount = 0

    private var lastBeginIndex = -1
    private var lastEndIndex = -1

    private var foundBegin = false

    private val pointCountPerPulseTestDataPacket = 4

    private val commandReplyCallback = object : ICommandReplyCallback {

        override fun receiveRawData(rawData: ByteArray) {
            if (isStoppingPulseTest) return
            // The whole chunk must equal exceptionDataReply byte for byte. A chunk that only
            // contains it is handled as normal data.
            if (checkExceptionData(rawData)) return

            // A chunk that does not fit in the remaining space is dropped whole, not written in
            // part.
            if (isCollectingData && byteBuffer!!.remaining() >= rawData.size) {
                byteBuffer!!.put(rawData)
                // A chunk may complete more than one packet.
                do findOneCompleteData() while (foundBegin)
            }

            // Progress is checked after every chunk, so the chunk that completes the last packet
            // ends the test.
            if (progress >= 100) {
                stopPulseTest()
                dealWithCollectedData()
            }
        }

        // 在Buffer中查找，保证拿到的数据是协议的一条完整
        fun findOneCompleteData() {
            foundBegin = false
            // The scan stops three bytes short of position() so get(i + 3), the length byte,
            // always reads written data. Each call resumes at lastScanIdx and extracts at most one
            // packet; receiveRawData calls it until none is left.
            for (i in lastScanIdx until byteBuffer!!.position() - 3) {
                // Byte 3 of a frame holds the packet length. Byte.toInt keeps the sign, so any
                // value from 0x80 up turns negative and the packetLength > 0 test rejects it.
                val packetLength = byteBuffer!!.get(i + 3).toInt()
                // The frame is accepted only when its last byte, at i + packetLength - 1, has
                // already been written.
                if (packetLength > 0 && i + packetLength - 1 < byteBuffer!!.position()) {
                    if (byteBuffer!!.get(i) == 0x4E.toByte() && byteBuffer!!.get(i + 1) == 0x51.toByte() &&
                        byteBuffer!!.get(i + packetLength - 1) == 0x5A.toByte()
                    ) {
                        lastScanIdx = i + packetLength
                        lastBeginIndex = i
                        lastEndIndex = i + packetLength - 1
                        foundBegin = true
                        break
                    }
                }
                foundBegin = false
            }
            // Bytes from lastBeginIndex up to, but not including, lastScanIdx form one packet. The
            // type checks below read it from index 0.
            if (foundBegin) {
                //根据获取到的索引，提取一条完整的协议数据
                val byteArray = byteBuffer!!.array().filterIndexed { index, _ ->
                    index >= lastBeginIndex && index < lastScanIdx
                }.toByteArray()

                // 判断协议的类型
                if (isPulseTestData(0, byteArray)) {
                    // Only pulse data packets count toward progress, including packets that fail
                    // to parse. Report packets do not count.
                    collectedPacketCount += 1

                    val commandReply = commandReplyParser.parseReplyData(byteArray)
                    if (commandReply.error != null) {
                        currentPulseTestCallback?.onError(ErrorType.FAILED_TO_PARSE_COMMAND_REPLY)
                    } else if (commandReply.commandName == CommandName.START_PULSE_TEST.name) {
                        collectPulseTestData(commandReply)
                    }

                } else if (isReportData(0, byteArray)) {
                    val commandReply = commandReplyParser.parseReplyData(byteArray)
                    if (commandReply.error != null) {
                        currentPulseTestCallback?.onError(ErrorType.FAILED_TO_PARSE_COMMAND_REPLY)
                    } else if (commandReply.commandName == CommandName.PULSE_TEST_REPORT_DATA_REPLY.name) {
                        collectHeartData(commandReply)
                    }
                }
                // Integer percentage of points received. For example, 2000 packets × 4 points ×
                // 100 / 8000 expected points gives 100.
                progress =
                    (collectedPacketCount * pointCountPerPulseTestDataPacket * 100) / expectedPointSize
                currentPulseTestCallback?.onPulseProgressUpdate(progress)
            }

            // The byte count of 200 data packets plus their share of report packets: 200 × (19 +
            // 0.02 × 12) = 3848 bytes.
            val preTotalSize: Float = preCollectedDataNumber *
                    (pulseTestDataPacketSize + reportDataReplyScale * reportDataPacketSize)
            if (byteBuffer!!.position() >= preTotalSize && !isCheckingPacketLoss) {
                // The flag is set before the check starts, so it runs at most once per test, on a
                // copy of the bytes received so far.
                isCheckingPacketLoss = true
                val received = ByteBuffer.allocate(byteBuffer!!.position()).put(byteBuffer!!.array(), 0, byteBuffer!!.position())
                val runnable = Runnable {
                    // The check runs on the copy on a new thread. On failure, stopPulseTest and
                    // onError are called from that thread.
                    if (!AcareCheckPacketLoss.checkPacketLoss(received)) {
                        // 停止采集
                        stopPulseTest()
                        // 丢包返回错误
                        currentPulseTestCallback?.onError(ErrorType.LOSE_OF_PACKET)
                    }
                }
                Thread(runnable).start()
            }
        }

        // 检测异常数据
        fun checkExceptionData(data: ByteArray): Boolean {
            val isException = data.contentEquals(exceptionDataReply)
            if (isException) {
                stopPulseTest()
                currentPulseTestCallback?.onError(ErrorType.EXCEPTION_PULSE_DATA_IS_OUT_OF_EXPECTED_NUMBER)
            }
            return isException
        }

        // 检测脉测数据
        fun isPulseTestData(index: Int, data: ByteArray): Boolean {

            // Matches the data packet header. Its length byte 0x13 is 19, the same as
            // pulseTestDataPacketSize.
            return pulseTestDataPacketEndIndex < data.size &&
                    data[index] == 0x4E.toByte() && data[index + 1] == 0x51.toByte() &&
                    data[index + 2] == 0x03.toByte() && data[index + 3] == 0x13.toByte()
        }

        // 检测报告数据
        fun isReportData(index: Int, data: ByteArray): Boolean {
            // Matches the report packet header. Its length byte 0x0C is 12, the same as
            // reportDataPacketSize.
            return index + reportDataPacketEndIndex < data.size &&
                    data[index] == 0x4E.toByte() && data[index + 1] == 0x51.toByte() &&
                    data[index + 2] == 0x47.toByte() && data[index + 3] == 0x0C.toByte()
        }
    }

    /**
     * 开始脉测
     * @param expectedPointSize 脉测点数
     * @param callback 回调
     */
    override fun startPulseTest(expectedPointSize: Int, callback: IPulseTestCallback?) {
        if (isCollectingData) {
            // The error goes to the callback of the test already running. The new callback is not
            // stored.
            currentPulseTestCallback?.onError(ErrorType.UNABLE_TO_START_NEW_PULSE_TEST_WHILE_COLLECTING_DATA)
            return
        }

        this.expectedPointSize = expectedPointSize
        // expectedPointSize is set before the reset, which leaves it as is. The callback is stored
        // after the reset, because the reset clears it.
        resetPulseTest()

        currentPulseTestCallback = callback

        // Expected packets times bytes per packet, plus 10%. For 8000 points: 8000 / 4 = 2000
        // packets × 19.24 bytes = 38480, × 1.1 ≈ 42328 bytes.
        val bufferSize =
            (((expectedPointSize / pointCountPerPulseTestDataPacket) *
                    (pulseTestDataPacketSize + reportDataReplyScale * reportDataPacketSize)) * 1.1).toInt()
        // 数据 + 报告数据 + 余量 = 数据收集器Buffer
        byteBuffer = ByteBuffer.allocate(bufferSize)

        // 数据 + 余量 = 数据收集器
        val collectedDataSize = (expectedPointSize * 1.1 * session.deviceConfig.byteSizePerPoint).toInt()
        collectedData = ByteBuffer.allocate(collectedDataSize)

        currentExpectedPointSize = expectedPointSize

        // Asks for 10% more points, counted in packets of 4 points. For 8000 points: 8800 / 4 =
        // 2200.
        val realPointSize = (expectedPointSize * 1.1).toInt() / pointCountPerPulseTestDataPacket
        val cmd = commandBuilder.buildStartPulseTestCommand(realPointSize)

        val isStartPulseCommandSent = session.sendCommand(cmd, commandReplyCallback)
        if (isStartPulseCommandSent) {
            // Collection starts only when the send succeeds. On failure the buffers stay allocated
            // but no chunk is appended.
            isCollectingData = true
        } else {
            currentPulseTestCallback?.onError(ErrorType.FAILED_TO_SEND_START_PULSE_TEST_COMMAND)
        }
    }

    /**
     * 结束脉测
     */
    override fun stopPulseTest() {
        val cmd = commandBuilder.buildStopPulseTestCommand()
        val isStopPulseCommandSent = session.sendCommand(cmd, commandReplyCallback)
        if (isStopPulseCommandSent) {
            // If the send fails, collection goes on and the stopping flag stays false.
            isCollectingData = false
            isStoppingPulseTest = true
        } else {
            currentPulseTestCallback?.onError(ErrorType.FAILED_TO_SEND_STOP_PULSE_TEST_COMMAND)
        }
    }

    private var progress = 0

    // 处理采集到的数据
    private fun dealWithCollectedData() {
        val pulseTestResult = PulseTestResult()
        // Copies only the bytes written so far, not the full 10% extra allocation.
        pulseTestResult.data = collectedData!!.array().copyOfRange(0, collectedData!!.position())
        if (collectedHeartData.size != 0) {
            // Integer average. For example, heart rates 70, 72 and 75 give 217 / 3 = 72.
            pulseTestResult.avgHeartRate =
                collectedHeartData.sum() / collectedHeartData.size
            pulseTestResult.maxHeartRate = collectedHeartData.max()!!
            pulseTestResult.minHeartRate = collectedHeartData.min()!!
            // spo holds only the value from the last report packet parsed.
            pulseTestResult.spo = spo
        } else {
            // onDone still follows this error, with a result that carries only the point data.
            currentPulseTestCallback?.onError(ErrorType.INVALID_PULSE_HEART_RATE)
        }
        currentPulseTestCallback?.onDone(pulseTestResult)
    }

    private fun collectPulseTestData(commandReply: ICommandReply) {
        val pulseTestData = commandReplyParser.parsePulseTestData(commandReply)
        // Point data that would overflow the buffer is discarded whole.
        if (collectedData!!.remaining() >= pulseTestData.data.size) {
            collectedData!!.put(pulseTestData.data)
        }
    }

    var spo = 0

    private fun collectHeartData(commandReply: ICommandReply) {
        val pulseTestReportData = commandReplyParser.parsePulseTestReportData(commandReply)
        collectHeartData(pulseTestReportData.heartRate)
        spo = pulseTestReportData.spo
    }

    private fun collectHeartData(data: Int) {
        // Zero readings are left out, so they never lower the minimum or the average.
        if (data != 0) collectedHeartData.add(data)
    }

    /**
     * Clears all per-test state, so the packet scan, the packet-loss check and progress start over
     * for the next test.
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

    override fun showHeartRate(heartRate: Int) {
        val cmd = commandBuilder.buildShowHeartRateCommand(heartRate)
        // The reply goes to the same callback as the test data. Without a current test there is no
        // callback, so a send failure is not reported.
        if(!session.sendCommand(cmd, commandReplyCallback))
            currentPulseTestCallback?.onError(ErrorType.FAILED_TO_SEND_HEART_RATE_COMMAND)
    }
}

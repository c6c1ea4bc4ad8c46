/*
 * Stand-in for the AC01 and JM1300 pulse oximeters, not a device: their common frames. Every frame
 * is 4E 51, command, total length, data, checksum (the inverted low byte of the sum of command,
 * length and data), 5A. On a start command it streams data frames of four 3-byte points of a
 * synthetic pulse and a packet id that counts up and wraps, with a report frame of heart rate and
 * SpO after every 50 data frames, until it has sent the packets asked for or is told to stop.
 */
package com.jalberel.stubs

import java.util.UUID
import kotlin.math.PI
import kotlin.math.sin

abstract class PulseOximeterStandIn(
    name: String,
    address: String,
    rssi: Int,
    private val serviceUUID: UUID
) : DeviceStandIn(name, address, rssi, serviceUUID, READ_CHARACTERISTIC) {

    /** The pulse the device measures; 0 when it finds none. */
    var heartRate = 72
    var spo = 98

    /** What the device's display shows, as the last show-heart-rate command set it. */
    var displayedHeartRate = 0
        private set

    private var requestedPackets = 0
    private var packetNumber = 0
    private var reportCount = 0
    private var reportDue = false

    /** The six data bytes of a report frame, with heart rate and SpO where this vendor puts them. */
    protected abstract fun reportData(heartRate: Int, spo: Int): ByteArray

    override fun buildServices() = listOf(service(serviceUUID, READ_CHARACTERISTIC, WRITE_CHARACTERISTIC))

    override fun onFrameWritten(frame: ByteArray) {
        if (frame.size < 6 || frame[0] != STX_N || frame[1] != STX_Q || frame.last() != EOI ||
            frame[3].toInt() != frame.size ||
            frame[frame.size - 2] != checkSum(frame.copyOfRange(2, frame.size - 2))) return
        when (frame[2]) {
            START_PULSE_TEST -> {
                requestedPackets = (frame[4].toInt() and 0xFF) or ((frame[5].toInt() and 0xFF) shl 8)
                packetNumber = 0
                reportCount = 0
                reportDue = false
                startStream()
            }
            STOP_PULSE_TEST -> stopStream()
            SHOW_HEART_RATE -> displayedHeartRate = frame[4].toInt() and 0xFF
        }
    }

    override fun nextStreamFrame(): ByteArray? {
        if (reportDue) {
            reportDue = false
            val rate = if (heartRate == 0) 0 else heartRate + reportCount % 3 - 1
            reportCount++
            return frame(PULSE_TEST_REPORT, reportData(rate, spo))
        }
        while (packetNumber < requestedPackets) {
            val number = packetNumber++
            if ((number + 1) % REPORT_EVERY == 0) reportDue = true
            if (!isDropped(number)) return frame(START_PULSE_TEST, points(number) + number.toByte())
        }
        return null
    }

    /** The device finds the pulse data out of range: it stops and sends the exception reply. */
    fun reportException() {
        stopStream()
        notify(frame(PULSE_TEST_ERROR, byteArrayOf(PULSE_TEST_EXCEPTION)))
    }

    private fun points(packet: Int): ByteArray {
        var points = byteArrayOf()
        for (i in 0 until POINTS_PER_PACKET) {
            val seconds = (packet * POINTS_PER_PACKET + i) / SAMPLE_RATE.toDouble()
            points += threeBytes(BASELINE + (AMPLITUDE * sin(2 * PI * seconds * heartRate / 60)).toInt())
        }
        return points
    }

    private fun frame(command: Byte, data: ByteArray): ByteArray {
        val body = byteArrayOf(command, (data.size + 6).toByte()) + data
        return byteArrayOf(STX_N, STX_Q) + body + checkSum(body) + EOI
    }

    private fun checkSum(body: ByteArray): Byte = (body.sumOf { it.toInt() } and 0xFF).inv().toByte()

    companion object {
        val READ_CHARACTERISTIC: UUID = UUID.fromString("79EB6177-5369-4915-8D57-DA100AE9CAC1")
        val WRITE_CHARACTERISTIC: UUID = UUID.fromString("79EB6177-5369-4916-8D57-DA100AE9CAC1")
        private const val STX_N: Byte = 0x4E
        private const val STX_Q: Byte = 0x51
        private const val EOI: Byte = 0x5A
        private const val START_PULSE_TEST: Byte = 0x03
        private const val STOP_PULSE_TEST: Byte = 0x04
        private const val SHOW_HEART_RATE: Byte = 0x08
        private const val PULSE_TEST_ERROR: Byte = 0x43
        private const val PULSE_TEST_REPORT: Byte = 0x47
        private const val PULSE_TEST_EXCEPTION = 0x80.toByte()
        private const val REPORT_EVERY = 50
        private const val POINTS_PER_PACKET = 4
        private const val SAMPLE_RATE = 100
        private const val BASELINE = 0x400000
        private const val AMPLITUDE = 0x100000
    }
}

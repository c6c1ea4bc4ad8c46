/*
 * Stand-in for the Seedmorn XMW23, the device of 001's BleSession too, not a device. It takes
 * frames of 51, identity, length, payload, A3, checksum (the low byte of the sum of all bytes
 * before it) and answers with frames that start with the direction byte A5. On the measure command
 * it streams IR5160 measurement frames (A5 60, five 3-byte readings, checksum) until it is told to
 * stop. Each reading is the beat-to-beat interval in milliseconds of a synthetic pulse; a posture
 * exception frame leads with 1F. Set to other than five readings a frame, it sends IR5160 frames
 * that end with A3 before the checksum, as longer frames do. Told to number its frames, it sends
 * IR5168 frames (A5 68, length, the readings, a sequence number from 0 to 159 that wraps, A3,
 * checksum) instead.
 */
package com.jalberel.stubs

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import java.util.UUID

class Xmw23StandIn @JvmOverloads constructor(name: String = "JM-XMW23", address: String = "00:11:22:33:44:03", rssi: Int = -50) :
    DeviceStandIn(name, address, rssi, UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"), MEASUREMENT_CHARACTERISTIC) {

    /** The pulse the device measures; 0 when it finds none. */
    var heartRate = 75
    private val firmwareRevision = "XMW23-1.0.2"

    /** While true, every frame is a posture exception frame. */
    var postureIncorrect = false

    /** Readings in each measurement frame. */
    var readingsPerFrame = 5

    /** When true, the device streams numbered IR5168 frames. */
    var numberedFrames = false

    /** What the device's display shows, as the last heart rate command set it. */
    var displayedHeartRate = 0
        private set

    private var packetNumber = 0

    override fun buildServices(): List<BluetoothGattService> {
        val deviceInformation = BluetoothGattService(DEVICE_INFORMATION_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val firmware = BluetoothGattCharacteristic(FIRMWARE_REVISION_CHARACTERISTIC,
            BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ)
        firmware.value = firmwareRevision.toByteArray() + 0
        deviceInformation.addCharacteristic(firmware)
        return listOf(service(MEASUREMENT_SERVICE, MEASUREMENT_CHARACTERISTIC, COMMAND_CHARACTERISTIC), deviceInformation)
    }

    override fun onFrameWritten(frame: ByteArray) {
        if (frame.size < 5 || frame[0] != HEADING || frame.last() != checkSum(frame.copyOf(frame.size - 1))) return
        when (frame[1]) {
            MEASURE -> {
                packetNumber = 0
                startStream()
            }
            STOP -> stopStream()
            HEART -> displayedHeartRate = frame[3].toInt() and 0xFF
        }
    }

    override fun nextStreamFrame(): ByteArray {
        var number = packetNumber++
        while (isDropped(number)) number = packetNumber++
        val readings = if (postureIncorrect) byteArrayOf(POSTURE_EXCEPTION) + ByteArray(readingsPerFrame * 3 - 1) else readings(number)
        return if (numberedFrames) {
            withCheckSum(byteArrayOf(DIRECTION, IR5168_MEASUREMENT, (readings.size + 1).toByte()) + readings +
                (number % SEQUENCE_NUMBERS).toByte() + ENDING_SEPARATOR)
        } else if (readingsPerFrame == 5) {
            withCheckSum(byteArrayOf(DIRECTION, IR5160_MEASUREMENT) + readings)
        } else {
            withCheckSum(byteArrayOf(DIRECTION, IR5160_MEASUREMENT) + readings + ENDING_SEPARATOR)
        }
    }

    /** The device finds the measurement disturbed: it sends an exception on measurement with this warning code. */
    fun reportExceptionOnMeasurement(warningCode: Int) {
        notify(withCheckSum(byteArrayOf(DIRECTION, EXCEPTION_ON_MEASUREMENT, 1, warningCode.toByte(), ENDING_SEPARATOR)))
    }

    private fun readings(packet: Int): ByteArray {
        var readings = byteArrayOf()
        for (i in 0 until readingsPerFrame) {
            val rate = heartRate + (packet + i) % 3 - 1
            readings += threeBytes(if (heartRate == 0) 0 else 60000 / rate)
        }
        return readings
    }

    private fun withCheckSum(bytes: ByteArray) = bytes + checkSum(bytes)

    private fun checkSum(bytes: ByteArray): Byte = (bytes.sumOf { it.toInt() and 0xFF } % 256).toByte()

    companion object {
        val MEASUREMENT_SERVICE: UUID = UUID.fromString("00000000-1212-efde-1523-785feabcd123")
        val MEASUREMENT_CHARACTERISTIC: UUID = UUID.fromString("00000000-1212-efde-1524-785feabcd123")
        val COMMAND_CHARACTERISTIC: UUID = UUID.fromString("00000000-1212-efde-1525-785feabcd123")
        val DEVICE_INFORMATION_SERVICE: UUID = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb")
        val FIRMWARE_REVISION_CHARACTERISTIC: UUID = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb")
        private const val HEADING: Byte = 0x51
        private const val DIRECTION = 0xA5.toByte()
        private const val ENDING_SEPARATOR = 0xA3.toByte()
        private const val MEASURE: Byte = 0x3A
        private const val STOP: Byte = 0x47
        private const val HEART: Byte = 0x69
        private const val IR5160_MEASUREMENT: Byte = 0x60
        private const val IR5168_MEASUREMENT: Byte = 0x68
        private const val EXCEPTION_ON_MEASUREMENT: Byte = 0x70
        private const val POSTURE_EXCEPTION: Byte = 0x1F
        private const val SEQUENCE_NUMBERS = 160
    }
}

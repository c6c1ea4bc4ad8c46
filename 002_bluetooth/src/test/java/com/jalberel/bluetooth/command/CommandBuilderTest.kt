/*
 * Checks the frames that the three vendor command builders make. Acare and Berry must give
 * identical bytes for every shared command: 0x4E 0x51, the command byte, a length byte counting
 * the whole frame, the data, a checksum and 0x5A. Their checksum is the inverted low byte of the
 * sum from the command byte to the last data byte. Seedmorn builds only the measurement and
 * heart-rate frames and throws CommandNotSupportedException for everything else.
 */
package com.jalberel.bluetooth.command

import com.jalberel.bluetooth.command.vendor.acare.AcareCommandBuilder
import com.jalberel.bluetooth.command.vendor.berry.BerryCommandBuilder
import com.jalberel.bluetooth.command.vendor.seedmorn.SeedmornCommandBuilder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class CommandBuilderTest {
    /**
     * Turns int literals into a ByteArray by keeping each low byte, so values above 0x7F can be
     * written plainly.
     */
    private fun bytes(vararg values: Int) = values.map { it.toByte() }.toByteArray()

    @Test
    fun acareAndBerryFramesAreStxCommLengthDataInvertedSumEoi() {
        for (builder in listOf(AcareCommandBuilder(), BerryCommandBuilder())) {
            // Ping is 6 bytes, as its length byte says. 0x01 + 0x06 = 7 inverts to 0xF8. The 0x4E
            // 0x51 start is not summed.
            assertArrayEquals(bytes(0x4E, 0x51, 0x01, 0x06, 0xF8, 0x5A), builder.buildPingCommand().rawData)
            // 1000 points, low byte first.
            val start = builder.buildStartPulseTestCommand(1000)
            assertEquals(CommandName.START_PULSE_TEST.name, start.commandName)
            // 1000 is 0x03E8, stored as 0xE8 0x03. Then 0x03 + 0x08 + 0xE8 + 0x03 = 0xF6, which
            // inverts to 0x09.
            assertArrayEquals(bytes(0x4E, 0x51, 0x03, 0x08, 0xE8, 0x03, 0x09, 0x5A), start.rawData)
            assertArrayEquals(bytes(0x4E, 0x51, 0x04, 0x06, 0xF5, 0x5A), builder.buildStopPulseTestCommand().rawData)
            // 200 is 0xC8, and 0x08 + 0x07 + 0xC8 = 0xD7 inverts to 0x28. Length 7 covers the one
            // data byte.
            assertArrayEquals(bytes(0x4E, 0x51, 0x08, 0x07, 0xC8, 0x28, 0x5A), builder.buildShowHeartRateCommand(200).rawData)
            // Hash, then seed, then the mode byte.
            val mode = builder.buildSetDeviceModeCommand(DeviceWorkingMode.USER_MODE, ByteArray(6) { 1 }, ByteArray(6) { 2 })
            // The frame has 19 bytes: 4 header bytes, 6 + 6 data bytes, mode byte 0x02, the
            // checksum and the end byte. 0x15 + 0x13 + 6 + 12 + 2 = 60 = 0x3C inverts to 0xC3.
            assertArrayEquals(bytes(0x4E, 0x51, 0x15, 0x13) + ByteArray(6) { 1 } + ByteArray(6) { 2 } + bytes(0x02, 0xC3, 0x5A),
                mode.rawData)
            // Five data bytes make an 11-byte frame. Their sum with 0x1A and 0x0B is 552, whose
            // low byte 0x28 inverts to 0xD7.
            assertArrayEquals(bytes(0x4E, 0x51, 0x1A, 0x0B, 0x52, 0x65, 0x73, 0x65, 0x74, 0xD7, 0x5A),
                builder.buildResetDeviceCommand().rawData)
            // The get commands carry no data, so each checksum is the inverse of the command byte
            // plus the length 6.
            for ((command, comm) in listOf(builder.buildGetPinCommand() to 0x10, builder.buildGetSnCommand() to 0x12,
                    builder.buildGetDeviceModeCommand() to 0x14, builder.buildGetDeviceFirmwareVersionCommand() to 0x16,
                    builder.buildGetDeviceModelCommand() to 0x17, builder.buildGetDeviceRandomNumberCommand() to 0x19)) {
                assertArrayEquals(bytes(0x4E, 0x51, comm, 0x06, (comm + 6).inv() and 0xFF, 0x5A), command.rawData)
            }
            // The PIN and the serial number are placed as given, right after the four header
            // bytes.
            assertArrayEquals(ByteArray(6) { 7 }, builder.buildSetPinCommand(ByteArray(6) { 7 }).rawData.copyOfRange(4, 10))
            assertArrayEquals(ByteArray(10) { 9 }, builder.buildSetSnCommand(ByteArray(10) { 9 }).rawData.copyOfRange(4, 14))
            assertTrue(builder.isCommandSupported(CommandName.PING))
            // ERROR_REPLY is not a command either builder makes.
            assertFalse(builder.isCommandSupported(CommandName.ERROR_REPLY))
        }
        // GET_SPO is the one difference between the two: Acare refuses it and Berry builds it.
        assertFalse(AcareCommandBuilder().isCommandSupported(CommandName.GET_SPO))
        assertThrows(CommandNotSupportedException::class.java) { AcareCommandBuilder().buildGetSpoCommand() }
        assertTrue(BerryCommandBuilder().isCommandSupported(CommandName.GET_SPO))
        assertArrayEquals(bytes(0x4E, 0x51, 0x1B, 0x06, 0xDE, 0x5A), BerryCommandBuilder().buildGetSpoCommand().rawData)
    }

    @Test
    fun acareAndBerryRejectArgumentsOutOfRange() {
        for (builder in listOf(AcareCommandBuilder(), BerryCommandBuilder())) {
            // A count of -1 or 65536 is rejected, which holds it to two bytes. A heart rate of 256
            // overflows its one byte. A 5-byte PIN and a 9-byte serial number are rejected, while
            // 6 and 10 bytes are accepted above.
            assertThrows(IllegalArgumentException::class.java) { builder.buildStartPulseTestCommand(-1) }
            assertThrows(IllegalArgumentException::class.java) { builder.buildStartPulseTestCommand(65536) }
            assertThrows(IllegalArgumentException::class.java) { builder.buildShowHeartRateCommand(256) }
            assertThrows(IllegalArgumentException::class.java) { builder.buildSetPinCommand(ByteArray(5)) }
            assertThrows(IllegalArgumentException::class.java) { builder.buildSetSnCommand(ByteArray(9)) }
        }
    }

    @Test
    fun seedmornBuildsOnlyTheMeasurementCommands() {
        val builder = SeedmornCommandBuilder()
        // The 1000-point count does not appear in the frame. Its checksum is the plain low byte of
        // the sum of all bytes before it: 308 = 0x134 gives 0x34.
        assertArrayEquals(bytes(0x51, 0x3A, 0x04, 0x00, 0x00, 0x00, 0xA5, 0x34), builder.buildStartPulseTestCommand(1000).rawData)
        val stop = builder.buildStopPulseTestCommand()
        assertEquals(CommandName.STOP_PULSE_TEST.name, stop.commandName)
        assertArrayEquals(bytes(0x51, 0x47, 0x01, 0x00, 0xA3, 0x3C), stop.rawData)
        assertArrayEquals(bytes(0x51, 0x47, 0x01, 0x01, 0xA3, 0x3D), builder.buildStopErrorPulseTestCommand().rawData)
        // 75 is 0x4B. 0x51 + 0x69 + 0x01 + 0x4B + 0xA3 = 425 = 0x1A9, so the uninverted 0xA9 ends
        // the frame.
        assertArrayEquals(bytes(0x51, 0x69, 0x01, 0x4B, 0xA3, 0xA9), builder.buildShowHeartRateCommand(75).rawData)

        assertTrue(builder.isCommandSupported(CommandName.SHOW_HEART_RATE))
        assertFalse(builder.isCommandSupported(CommandName.PING))
        // Each call is wrapped in a lambda so assertThrows can run it, and all twelve must throw.
        val unsupported = listOf<() -> ICommand>({ builder.buildPingCommand() }, { builder.buildGetPinCommand() },
            { builder.buildSetPinCommand(ByteArray(6)) }, { builder.buildGetSnCommand() }, { builder.buildSetSnCommand(ByteArray(10)) },
            { builder.buildGetDeviceModeCommand() },
            { builder.buildSetDeviceModeCommand(DeviceWorkingMode.USER_MODE, ByteArray(6), ByteArray(6)) },
            { builder.buildGetDeviceFirmwareVersionCommand() }, { builder.buildGetDeviceModelCommand() },
            { builder.buildGetDeviceRandomNumberCommand() }, { builder.buildResetDeviceCommand() }, { builder.buildGetSpoCommand() })
        unsupported.forEach { assertThrows(CommandNotSupportedException::class.java) { it() } }
        assertEquals("CommandPing is not supported for current device.",
            assertThrows(CommandNotSupportedException::class.java) { builder.buildPingCommand() }.message)
    }
}

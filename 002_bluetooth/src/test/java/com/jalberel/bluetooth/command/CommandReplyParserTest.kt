/*
 * Checks how the three vendor reply parsers read frames into replies with a command name, data,
 * packet id and error string. It also checks how the parsers turn replies into pulse-test data and
 * report values. Acare and Berry share the frame checks and error names but read the report bytes
 * differently. Seedmorn reads 0xA5-led measurement frames and derives the heart rate from the
 * readings.
 */
package com.jalberel.bluetooth.command

import com.jalberel.bluetooth.command.vendor.acare.AcareCommandReply
import com.jalberel.bluetooth.command.vendor.acare.AcareCommandReplyParser
import com.jalberel.bluetooth.command.vendor.berry.BerryCommandReplyParser
import com.jalberel.bluetooth.command.vendor.seedmorn.SeedmornCommandReplyParser
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class CommandReplyParserTest {
    private fun bytes(vararg values: Int) = values.map { it.toByte() }.toByteArray()

    /**
     * Twelve data points, 1 to 12, whose sum is 78.
     */
    private val points = ByteArray(12) { (it + 1).toByte() }
    /**
     * The frame has 19 bytes, matching length 0x13: header, 12 points, packet id 5, checksum and
     * end. 0x03 + 0x13 + 78 + 0x05 = 105 = 0x69 inverts to 0x96, so the packet id is part of the
     * sum.
     */
    private val dataFrame = bytes(0x4E, 0x51, 0x03, 0x13) + points + bytes(0x05, 0x96, 0x5A)
    /**
     * A 12-byte report reply with six data bytes. 0x47 + 0x0C + 0x62 + 0x48 = 253 = 0xFD inverts
     * to 0x02.
     */
    private val reportFrame = bytes(0x4E, 0x51, 0x47, 0x0C, 0x62, 0x00, 0x48, 0x00, 0x00, 0x00, 0x02, 0x5A)

    @Test
    fun acareAndBerryReadDataFramesAndReports() {
        for (parser in listOf(AcareCommandReplyParser(), BerryCommandReplyParser())) {
            val data = parser.parseReplyData(dataFrame)
            assertNull(data.error)
            assertEquals(CommandName.START_PULSE_TEST.name, data.commandName)
            val pulseTestData = parser.parsePulseTestData(data)
            assertArrayEquals(points, pulseTestData.data)
            assertEquals(5, pulseTestData.packetId)

            val report = parser.parseReplyData(reportFrame)
            assertEquals(CommandName.PULSE_TEST_REPORT_DATA_REPLY.name, report.commandName)
            assertArrayEquals(bytes(0x62, 0x00, 0x48, 0x00, 0x00, 0x00), report.data)
            // An empty reply gives heart rate 0 instead of failing.
            assertEquals(0, parser.parsePulseTestReportData(AcareCommandReply()).heartRate)
        }
        // Acare reads SpO from byte 0 and the heart rate from byte 2; Berry the other way round.
        val acare = AcareCommandReplyParser().let { it.parsePulseTestReportData(it.parseReplyData(reportFrame)) }
        // 0x48 is 72 and 0x62 is 98.
        assertEquals(listOf(72, 98), listOf(acare.heartRate, acare.spo))
        val berry = BerryCommandReplyParser().let { it.parsePulseTestReportData(it.parseReplyData(reportFrame)) }
        assertEquals(listOf(98, 72), listOf(berry.heartRate, berry.spo))
    }

    @Test
    fun acareAndBerryReportFrameErrors() {
        for (parser in listOf(AcareCommandReplyParser(), BerryCommandReplyParser())) {
            // A well-formed 6-byte ping frame and a 21-byte zero array are both refused on length.
            // The zero array is reported as a length error rather than a start error.
            assertEquals("LENGTH_ERROR", parser.parseReplyData(bytes(0x4E, 0x51, 0x01, 0x06, 0xF8, 0x5A)).error)
            assertEquals("LENGTH_ERROR", parser.parseReplyData(ByteArray(21)).error)
            assertEquals("STX_ERROR", parser.parseReplyData(bytes(0x4E, 0x50) + reportFrame.copyOfRange(2, 12)).error)
            assertEquals("EOI_ERROR", parser.parseReplyData(reportFrame.copyOf(11) + 0x5B).error)
            // Command 0x02 with a correct checksum is unknown. The same frame with command 0x01,
            // but a length byte of 8 over 7 bytes, fails on length.
            assertEquals("COMM_ERROR", parser.parseReplyData(bytes(0x4E, 0x51, 0x02, 0x07, 0x00, 0xF6, 0x5A)).error)
            assertEquals("LENGTH_ERROR", parser.parseReplyData(bytes(0x4E, 0x51, 0x01, 0x08, 0x00, 0xF6, 0x5A)).error)
            // A wrong checksum is reported, and the data is still read.
            val badCheckSum = parser.parseReplyData(dataFrame.copyOf(17) + bytes(0x97, 0x5A))
            // Only the checksum byte differs from the data frame, raised from 0x96 to 0x97.
            assertEquals("CHECKSUM_ERROR", badCheckSum.error)
            assertEquals(5, badCheckSum.packetId)
            // Error reply: the second data byte is the error code; an unknown code is still an error.
            assertEquals("PULSE_TEST_EXCEPTION", parser.parseReplyData(bytes(0x4E, 0x51, 0xEE, 0x08, 0x00, 0x80, 0x89, 0x5A)).error)
            // Both error replies carry valid checksums. 0xEE + 0x08 + 0x80 = 374 has low byte
            // 0x76, which inverts to 0x89; with 0x02 the sum 248 inverts to 0x07.
            assertEquals("OTHER_ERROR", parser.parseReplyData(bytes(0x4E, 0x51, 0xEE, 0x08, 0x00, 0x02, 0x07, 0x5A)).error)
        }
    }

    @Test
    fun seedmornReadsMeasurementFramesAfterTheDirectionByte() {
        val parser = SeedmornCommandReplyParser()
        // Intervals of 800, 800, 600, 600 and 750 ms: 75, 75, 100, 100 and 80 beats per minute.
        val readings = bytes(0x00, 0x03, 0x20, 0x00, 0x03, 0x20, 0x00, 0x02, 0x58, 0x00, 0x02, 0x58, 0x00, 0x02, 0xEE)
        // The trailing 0x00 is left out of the data. The five rates average 430 / 5 = 86, and the
        // frame carries no packet id, so it reads as 0.
        val measurement = parser.parseReplyData(bytes(0xA5, 0x60) + readings + 0x00)
        assertEquals(CommandName.START_PULSE_TEST.name, measurement.commandName)
        assertArrayEquals(readings, parser.parsePulseTestData(measurement).data)
        assertEquals(0, measurement.packetId)
        assertEquals(86, parser.parsePulseTestReportData(measurement).heartRate)

        // The byte 0x10 after 0xA5 0x68 is skipped. The data runs from the readings through packet
        // id 7 and stops at 0xA3.
        val numbered = parser.parseReplyData(bytes(0xA5, 0x68, 0x10) + readings + bytes(0x07, 0xA3, 0x00))
        assertEquals(CommandName.START_PULSE_TEST.name, numbered.commandName)
        assertEquals(7, numbered.packetId)
        assertArrayEquals(readings + 0x07, numbered.data)

        // The exception frame keeps as data only the byte between 0x01 and the trailing 0xA3 0x5B.
        val exception = parser.parseReplyData(bytes(0xA5, 0x70, 0x01, 0x02, 0xA3, 0x5B))
        assertEquals(CommandName.PULSE_TEST_ERROR_REPLY.name, exception.commandName)
        assertArrayEquals(bytes(0x02), exception.data)

        // A frame led by 0x51 is an unknown command with empty data, and its heart rate is 0.
        val withoutDirection = parser.parseReplyData(bytes(0x51, 0x10, 0x01, 0x02))
        assertEquals(CommandName.UNKNOWN_COMMAND.name, withoutDirection.commandName)
        assertEquals(0, withoutDirection.data.size)
        assertEquals(0, parser.parsePulseTestReportData(withoutDirection).heartRate)
    }
}

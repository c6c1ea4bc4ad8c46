/*
 * Builds a buffer of well-formed data frames with chosen packet ids. It asserts that
 * AcareCheckPacketLoss and BerryCheckPacketLoss give the same verdict for each id sequence.
 */
package com.jalberel.bluetooth.session

import com.jalberel.bluetooth.session.vendor.acare.AcareCheckPacketLoss
import com.jalberel.bluetooth.session.vendor.berry.BerryCheckPacketLoss
import org.junit.Assert.assertEquals
import org.junit.Test
import java.nio.ByteBuffer

class CheckPacketLossTest {

    /** Both checks over data frames with these packet ids, and a byte after the last frame. */
    private fun check(ids: List<Int>): List<Boolean> {
        // Each frame is 19 bytes: four header bytes, twelve zeros, the id, the checksum and 0x5A.
        // One extra byte follows the last frame.
        val buffer = ByteBuffer.allocate(ids.size * 19 + 1)
        for (id in ids) {
            // Inverted low byte of 0x03 + 0x13 + id; for id 0 the sum 0x16 gives 0xE9.
            val checkSum = ((0x03 + 0x13 + id) and 0xFF).inv().toByte()
            buffer.put(byteArrayOf(0x4E, 0x51, 0x03, 0x13) + ByteArray(12) + byteArrayOf(id.toByte(), checkSum, 0x5A))
        }
        buffer.put(0)
        return listOf(AcareCheckPacketLoss.checkPacketLoss(buffer), BerryCheckPacketLoss.checkPacketLoss(buffer))
    }

    private fun assertCheck(expected: Boolean, ids: List<Int>) = assertEquals(ids.toString(), listOf(expected, expected), check(ids))

    @Test
    fun singleLossesFarApartPassAndEverythingElseFails() {
        assertCheck(true, emptyList())
        // Ids wrap from 255 to 0, which still counts as consecutive.
        assertCheck(true, (0..300).map { it % 256 })
        assertCheck(true, (1..20).toList())
        // Single missing ids at 11 and 81, seventy apart, pass; at 11 and 31, twenty apart, they
        // fail below.
        assertCheck(true, (0..10) + (12..80) + (82..90))
        assertCheck(false, (2..20).toList())
        assertCheck(false, (0..10) + (12..30) + (32..40))
        // The first frame (id 1) counts as a loss of id 0.
        assertCheck(false, (1..10) + (12..20))
        // Two ids missing in one gap fail, as does the repeated id 10 below.
        assertCheck(false, (0..10) + (13..20))
        assertCheck(false, (0..10) + (10..20))
    }
}

/*
 * Checks that the Acare and Berry utilities give identical results for the same hash, random and
 * checksum inputs. It also checks that SeedmornUtils hands out one shared instance whose heart
 * rate is a beats-per-minute conversion of an interval.
 */
package com.jalberel.bluetooth.command

import com.jalberel.bluetooth.command.vendor.acare.AcareUtils
import com.jalberel.bluetooth.command.vendor.berry.BerryUtils
import com.jalberel.bluetooth.command.vendor.seedmorn.SeedmornUtils
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class VendorUtilsTest {
    /**
     * Takes Ints so bytes above 0x7F can be written plainly; toByte keeps the low eight bits.
     */
    private fun bytes(vararg values: Int) = values.map { it.toByte() }.toByteArray()

    @Test
    fun hashRandomAndCheckSumAgreeForAcareAndBerry() {
        val hashes = listOf<(ByteArray) -> ByteArray>(AcareUtils()::hash, BerryUtils()::hash)
        val randoms = listOf<(Int) -> ByteArray>(AcareUtils()::random, BerryUtils()::random)
        val checkSums = listOf<(ByteArray) -> Byte>(AcareUtils()::calculateCheckSum, BerryUtils()::calculateCheckSum)
        for (hash in hashes) {
            assertArrayEquals(ByteArray(6), hash(byteArrayOf()))
            assertArrayEquals(bytes(1, 1, 1, 1, 1, 0x1E), hash(bytes(1)))
            assertArrayEquals(bytes(3, 3, 3, 3, 0x1E xor 2, 0x1D), hash(bytes(1, 2)))
        }
        randoms.forEach { assertEquals(8, it(8).size) }
        for (checkSum in checkSums) {
            // The sum 0x01 + 0x05 = 0x06 is inverted to 0xF9; the next case sums to 0x08 and gives
            // 0xF7, so a zero byte adds nothing.
            assertEquals(0xF9.toByte(), checkSum(bytes(0x01, 0x05)))
            assertEquals(0xF7.toByte(), checkSum(bytes(0x01, 0x07, 0x00)))
            // Only the low byte of the sum is inverted: 0xFF + 0x02 = 0x101.
            assertEquals(0xFE.toByte(), checkSum(bytes(0xFF, 0x02)))
        }
    }

    @Test
    fun seedmornHeartRateIsBeatsPerMinuteOfTheInterval() {
        val utils = SeedmornUtils.getSeedmornUtils()
        assertSame(utils, SeedmornUtils.getSeedmornUtils())
        // Agrees with 60000 divided by the interval: 60000 / 800 = 75, and 60000 / 789 ≈ 76.04
        // gives 76. An interval of 0 gives 0.
        assertEquals(75, utils.getHeartRate(800))
        assertEquals(76, utils.getHeartRate(789))
        assertEquals(0, utils.getHeartRate(0))
    }
}

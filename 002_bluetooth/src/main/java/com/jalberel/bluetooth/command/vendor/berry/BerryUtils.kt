package com.jalberel.bluetooth.command.vendor.berry

import java.security.SecureRandom
import kotlin.experimental.xor
import kotlin.random.asKotlinRandom

@Suppress("MagicNumber")
class BerryUtils {

    /**
     * This function hashes the given ack bytes
     * @param ack: ack from random
     * @return [ByteArray]
     */
    fun hash(ack: ByteArray): ByteArray {
        // initial hash state
        val hash: ByteArray = byteArrayOf(0x00, 0x00, 0x00, 0x00, 0x00, 0x00)
        val hashCount: Int = hash.size
        // For each input byte, XOR it into all six state bytes. Then shift left one place and put
        // input XOR 31 in the last slot. E.g. ack [0x01] gives 01 01 01 01 01 1E. An empty ack
        // returns six zeros.
        for (i: Byte in ack) {
            for (j: Int in 0 until hashCount) {
                hash[j] = i.xor(hash[j])
            }
            for (j: Int in 0 until hashCount) {
                // Ascending j reads hash[j + 1] before that slot is overwritten, which keeps the
                // shift correct.
                hash[j] = if (j == hashCount - 1) {
                    i.xor(31)
                } else {
                    hash[j + 1]
                }
            }
        }
        return hash
    }

    /**
     * This function use to generator a random value in bytes
     * @return [ByteArray] calculated
     */
    fun random(bytesSize: Int): ByteArray {
        return SecureRandom().asKotlinRandom().nextBytes(bytesSize)
    }

    /**
     * This function use for calculate check sum
     * Formula: CS = ~(Sum & 0xFF)
     * @param payload: data need to calculate check sum
     * @return [Byte] calculated
     */
    fun calculateCheckSum(payload: ByteArray): Byte {

        var checkSum: Int = 0

        for (data in payload) {
            // Bytes are added as signed values. Masking with 0xFF afterwards yields the same low
            // byte as an unsigned sum.
            checkSum += data
        }
        checkSum = checkSum and 0xFF
        // E.g. payload 01 07 00 sums to 8, giving checksum 0xF7.
        checkSum = (checkSum.inv() and 0xFF)

        return checkSum.toByte()
    }
}

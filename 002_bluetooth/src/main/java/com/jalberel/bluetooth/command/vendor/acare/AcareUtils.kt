package com.jalberel.bluetooth.command.vendor.acare

import kotlin.random.Random

/**
 * this is a tool for some tasks which take repeatedly, such as :
 * 1. random a byte stream;
 * 2. hash a content with a hash sequence;
 * 3. ...
 */
class AcareUtils {

    /**
     * hash the given bytes with a fixed initial sequence.
     * @param ack the bytes to hash
     * @return a new byte array
     */
    fun hash(ack: ByteArray): ByteArray {
        // initial hash sequence
        val sourceCipher = intArrayOf(0, 0, 0, 0, 0, 0)

        // Each input byte is xored into every slot. The slots then shift left by one, and the byte
        // xor 31 goes into the last slot. Output is always six bytes, and empty input returns the
        // initial sequence.
        for (value in ack) {
            for (n in sourceCipher.indices) {
                sourceCipher[n] = sourceCipher[n] xor value.toInt()
            }
            for (n in sourceCipher.indices) {
                if (n == sourceCipher.size - 1) {
                    sourceCipher[n] = value.toInt() xor 31
                } else {
                    sourceCipher[n] = sourceCipher[n + 1]
                }
            }
        }

        // toByte keeps only the low eight bits of each slot.
        return sourceCipher.map { it.toByte() }.toByteArray()
    }

    /**
     * generate Random Byte Array
     * @param bytesSize the random array size, as array = [byte], the size is 1
     * @return the random byte Array
     */
    fun random(bytesSize: Int): ByteArray {
        return Random.nextBytes(bytesSize)
    }

    /**
     * calculate the Acare Device reply content CheckSum.
     * @param payload Exclude STX, Checksum, EOI
     * @return the checksum for the comm and data, but exclude STX\EIO and next checksum
     */
    fun calculateCheckSum(payload: ByteArray): Byte {
        // Bytes are summed as signed values. Masking to the low byte gives the same result as an
        // unsigned sum. For example, payload 0x01, 0x05 sums to 6, which inverts to 0xF9.
        var checkSum = 0
        payload.forEach { data ->
            checkSum += data // sum up as Int
        }

        // get the last byte
        checkSum = checkSum and 0xFF
        // get the inverted content
        checkSum = checkSum.inv() and 0xFF
        return checkSum.toByte()
    }
}

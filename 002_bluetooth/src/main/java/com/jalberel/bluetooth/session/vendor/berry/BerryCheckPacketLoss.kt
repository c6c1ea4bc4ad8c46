/*
 * Checks a buffer of received bytes for unacceptable packet loss. It scans up to position() for
 * 19-byte frames with a fixed four-byte start and a 0x5a last byte, parses each through
 * BerryCommandReplyParser and follows the packet ids. Ids step by one and wrap from 255 to 0, and
 * a single skipped id is tolerated only when it is far enough from the previous one.
 */
package com.jalberel.bluetooth.session.vendor.berry

import com.jalberel.bluetooth.command.vendor.berry.BerryCommandReplyParser
import java.nio.ByteBuffer

class BerryCheckPacketLoss {
    companion object {
        private const val packetLossInterval = 50
        private const val pulseTestDataLength = 19
        private const val pulseTestDataEndIndex = pulseTestDataLength - 1

        fun checkPacketLoss(data: ByteBuffer): Boolean {
            var byteIndex = 0
            var lastPacketId = -1
            var lastLostPacketId = -1
            var lostPacketId = 0

            // A byte that doesn't start a complete valid frame advances the scan by one, so frames
            // are found at any offset. Frames the parser rejects are skipped whole without
            // touching the id tracking.
            while (byteIndex < data.position()) {
                if (checkIsPulseTestData(byteIndex, data) &&
                    data[byteIndex + pulseTestDataEndIndex] == 0x5a.toByte()
                ) {
                    val bytes = data.array()
                    val packageBytes = bytes.filterIndexed { index, _ -> index in byteIndex..byteIndex + pulseTestDataEndIndex }
                    val commandReplyParser = BerryCommandReplyParser()
                    val commandReply = commandReplyParser.parseReplyData(packageBytes.toByteArray())
                    if (commandReply.error != null) {
                        byteIndex += pulseTestDataLength
                        continue
                    }
                    val currentPacketId = commandReply.packetId

                    // The first parsed frame must carry id 0 or 1. Id 1 counts as id 0 having been
                    // lost, so the next loss is measured from 1.
                    if (lastPacketId < 0) {
                        lastPacketId = currentPacketId
                        if (lastPacketId > 1) {
                            return false
                        }
                        if (lastPacketId == 1) {
                            lastLostPacketId = currentPacketId
                        }

                        byteIndex += pulseTestDataLength
                        continue
                    }

                    // A step of 1, or -255 when 255 wraps to 0, means nothing was lost.
                    if (currentPacketId - lastPacketId == 1 || currentPacketId - lastPacketId == -255) {
                        lastPacketId = currentPacketId
                        byteIndex += pulseTestDataLength
                        continue
                    }

                    // A step of 2, or -254 as in 255 then 1, means exactly one id was skipped. For
                    // example, last 10 and current 12 give lost id 11.
                    if (currentPacketId - lastPacketId == 2 || currentPacketId - lastPacketId == -254) {
                        lastPacketId = currentPacketId
                        // Ids wrap, so a loss of 255 is recorded as 255, not -1.
                        lostPacketId = (currentPacketId + 255) % 256

                        // Two single-packet losses closer than packetLossInterval (also across the id wrap-around)
                        if (lastLostPacketId >= 0 && lostPacketId - lastLostPacketId < packetLossInterval &&
                            (lostPacketId - lastLostPacketId < -255 + packetLossInterval ||
                                    lostPacketId - lastLostPacketId >= 0)
                        ) {

                            // Rejected when the difference d satisfies 0 <= d < 50 or d < -205.
                            // For example, a previous loss of 240 and a new loss of 20 give d =
                            // -220, only 36 apart across the wrap.
                            return false
                        }

                        lastLostPacketId = lostPacketId
                        byteIndex += pulseTestDataLength
                        continue
                    }

                    // A repeated id, a backward step or a gap of two or more ids fails at once.
                    return false
                }
                byteIndex++
            }
            // An empty buffer or one with no frames also passes.
            return true
        }

        private fun checkIsPulseTestData(index: Int, data: ByteBuffer): Boolean {
            // A frame must end within the bytes written, up to position().
            return index + pulseTestDataEndIndex < data.position() &&
                    data[index] == 0x4e.toByte() &&
                    data[index + 1] == 0x51.toByte() &&
                    data[index + 2] == 0x03.toByte() &&
                    data[index + 3] == 0x13.toByte()
        }
    }
}

/*
 * Scans the bytes received during a pulse test and decides whether the packet loss stays within
 * limits. checkPacketLoss walks the buffer from index 0 up to its current position and finds each
 * 19-byte pulse packet by its header and trailer bytes. It parses each packet with the vendor
 * reply parser and tracks the one-byte packet id, which wraps at 256. It returns false as soon as
 * the first id is above 1, an id does not advance by one or two, or two single losses fall fewer
 * than 50 ids apart; otherwise it returns true.
 */
package com.jalberel.bluetooth.session.vendor.acare

import com.jalberel.bluetooth.command.vendor.acare.AcareCommandReplyParser

import java.nio.ByteBuffer

/**
 * Acare check packet loss when pulse testing
 *
 */
class AcareCheckPacketLoss {

    companion object {

        /**
         * Each parsed packet, including one the parser rejects, moves the scan forward by this
         * many bytes.
         */
        private const val pulseTestDataLength = 19

        private const val pulseTestDataEndIndex = 18

        /**
         * Smallest id distance, counted with wrap at 256, allowed between two recorded lost
         * packets.
         */
        private const val packetLossInterval = 50

        fun checkPacketLoss(data: ByteBuffer): Boolean {
            var i = 0
            var lastPacketId = -1;
            var lastLostPacketId = -1;

            // The scan stops at position(), so only bytes written before the buffer's current
            // position are examined.
            while (i < data.position()) {
                // checkIsPulseTestData runs first and short-circuits, so the trailer byte at i+18
                // is read only when it lies before position; a byte that starts no valid packet is
                // skipped one at a time to resynchronise.
                if (!checkIsPulseTestData(i, data)
                    || data[i+pulseTestDataEndIndex] != 90.toByte()) {
                    ++i;
                    continue
                }

                // Parse one pulse testing package
                val packageBytes = data.array().slice(i..i + pulseTestDataEndIndex)
                // A new parser is made for each packet, and a reply with an error is skipped as a
                // whole packet without touching id tracking.
                val commandParser = AcareCommandReplyParser()
                val commandReply = commandParser.parseReplyData(packageBytes.toByteArray())
                if (commandReply.error != null) {
                    i += pulseTestDataLength
                    continue
                }

                val packetId = commandReply.packetId
                // First pulse test data packet
                if (lastPacketId < 0) {
                    lastPacketId = packetId

                    // A first id of 0 or 1 is accepted; any larger first id fails the check at
                    // once.
                    if(packetId > 1) {
                        return false
                    }

                    // If first packet id = 1, then packet 0, loss
                    if(packetId == 1){
                        // Records 1 as the last lost id, so any later single loss at ids 1 to 50
                        // fails the check.
                        lastLostPacketId = packetId
                    }

                    i += pulseTestDataLength
                    continue
                }

                // Check if index increase 1
                if (packetId - lastPacketId == 1
                    || packetId - lastPacketId == 1 - 256) {
                    // Normal step, including the wrap from 255 to 0, where the difference is -255.
                    lastPacketId = packetId
                } else if (packetId - lastPacketId == 2
                    || packetId - lastPacketId == 2 - 256) {
                    // Loss one packet
                    lastPacketId = packetId
                    // Ids wrap, so a loss of 255 is recorded as 255, not -1.
                    val lostPacketId = (packetId + 255) % 256;
                    // First lost
                    if(lastLostPacketId < 0) {
                        // The first single loss is only recorded. Example: last id 254 and new id
                        // 0 give a difference of -254, so lost id = (0 + 255) % 256 = 255.
                        lastLostPacketId = lostPacketId;
                        i += pulseTestDataLength
                        continue
                    }

                    // Have last any lost packet and lost inteval small than 50
                    if(lostPacketId - lastLostPacketId < packetLossInterval
                        && (lostPacketId - lastLostPacketId < -255 + packetLossInterval
                                || lostPacketId - lastLostPacketId >= 0)){

                        // Fails when the new loss is 0 to 49 ids after the last one, or wraps past
                        // 255 within 50: last lost 250 and new lost 10 give -240, below -205, a
                        // wrapped gap of 16.
                        return false;
                    }

                    // Losses far enough apart move the reference point to the newest loss.
                    lastLostPacketId = lostPacketId;

                } else {
                    // A duplicate id, a step backwards or a gap of two or more missing ids fails
                    // the check.
                    return false
                }

                i += pulseTestDataLength
            }
            // Reached when every parsed packet passed, including when the buffer holds no pulse
            // packets at all.
            return true
        }

        private fun checkIsPulseTestData(index: Int, receivedData: ByteBuffer): Boolean {
            // Needs all 19 bytes to lie before position, with header bytes 'N' and 'Q' followed by
            // 3 and 19.
            return (index + pulseTestDataEndIndex < receivedData.position()
                && receivedData[index] == 'N'.toByte()
                && receivedData[index + 1] == 'Q'.toByte()
                && receivedData[index + 2] == 3.toByte()
                && receivedData[index + 3] == 19.toByte())
        }
    }
}

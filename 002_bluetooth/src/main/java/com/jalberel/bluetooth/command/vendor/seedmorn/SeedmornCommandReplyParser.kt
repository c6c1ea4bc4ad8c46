/*
 * Decodes device reply frames into SeedmornCommandReply objects and then into pulse test data or a
 * report. parseReplyData maps the code at byte 1 to a CommandName, strips the framing bytes to get
 * the payload, and takes a packet id from the third-to-last byte only for code 0x68.
 * parsePulseTestReportData averages five heart rates decoded from the first 15 payload bytes.
 */
package com.jalberel.bluetooth.command.vendor.seedmorn

import com.jalberel.bluetooth.toPositiveInt
import com.jalberel.bluetooth.command.CommandName
import com.jalberel.bluetooth.command.ICommandReply
import com.jalberel.bluetooth.command.ICommandReplyParser
import com.jalberel.bluetooth.command.PulseTestData
import com.jalberel.bluetooth.command.PulseTestReportData
import java.lang.System.arraycopy

class SeedmornCommandReplyParser : ICommandReplyParser {
    companion object {
        const val COMMAND_IDENTITY_IR5160_MEASUREMENT_DATA = 0x60
        const val COMMAND_IDENTITY_IR5168_MEASUREMENT_DATA = 0x68
        const val COMMAND_IDENTITY_EXCEPTION_ON_MEASUREMENT = 0x70
    }

    override fun parseReplyData(replyData: ByteArray): ICommandReply {
        val commandReply = SeedmornCommandReply()

        val commandIdentityByte = replyData[1]
        val commandName = parseCommandName(commandIdentityByte)
        commandReply.seedmornCommandName = commandName.name

        val payload = getCommandResultPayloadFromRawData(replyData)
        commandReply.seedmornData = payload

        if (commandIdentityByte.toPositiveInt() == COMMAND_IDENTITY_IR5168_MEASUREMENT_DATA) {
            commandReply.seedmornPacketId = replyData[replyData.size - 3]
        } else {
            commandReply.seedmornPacketId = 0
        }
        return commandReply
    }

    override fun parsePulseTestData(commandReply: ICommandReply): PulseTestData {
        val data = commandReply.data
        return PulseTestData(data, commandReply.packetId)
    }

    override fun parsePulseTestReportData(commandReply: ICommandReply): PulseTestReportData {
        val data = commandReply.data
        // An empty payload, for example from a frame that contains no 0xa5 byte, yields a report
        // of 0, 0.
        return if (data.isNotEmpty()) {
            PulseTestReportData(getAvgHeartRate(data), 0)
        } else {
            //长度为0，表示指令长度异常
            PulseTestReportData(0, 0)
        }
    }

    /**
     * 思尔曼计算平均心率
     * 取前15个字节，每3个字节换算为一个心率值，求平均
     */
    private fun getAvgHeartRate(data: ByteArray): Int {
        // This needs at least 15 bytes: the five substrings cover hex characters 0 to 29, and a
        // shorter string makes substring throw.
        val hex = byteArrayToHex(data)

        //平均心率
        val seedmornUtils = SeedmornUtils.getSeedmornUtils()
        // Each 3-byte group is read as one 24-bit number, e.g. bytes 01 02 03 give "010203" =
        // 66051, before getHeartRate converts it.
        val heartRateArr = intArrayOf(
            seedmornUtils.getHeartRate(hex.substring(0, 6).toInt(16)),
            seedmornUtils.getHeartRate(hex.substring(6, 12).toInt(16)),
            seedmornUtils.getHeartRate(hex.substring(12, 18).toInt(16)),
            seedmornUtils.getHeartRate(hex.substring(18, 24).toInt(16)),
            seedmornUtils.getHeartRate(hex.substring(24, 30).toInt(16))
        )
        // Integer division truncates, e.g. rates that sum to 362 give 72.
        return heartRateArr.sum() / heartRateArr.size
    }

    //将byte[]数组转化为16进制的字符串
    private fun byteArrayToHex(bytes: ByteArray): String {
        val stringBuilder = StringBuilder(bytes.size * 2)
        // Each byte adds exactly two lowercase hex digits, e.g. 0x0a becomes "0a", so byte k
        // starts at character 2k.
        bytes.forEach { byte ->
            val hex = String.format("%02x", byte.toPositiveInt())
            stringBuilder.append(hex)
        }
        return stringBuilder.toString()
    }

    private fun parseCommandName(identityByte: Byte): CommandName {
        // Both measurement codes map to START_PULSE_TEST, so callers can tell them apart only
        // through the packet id set in parseReplyData.
        return when (identityByte.toPositiveInt()) {
            COMMAND_IDENTITY_IR5160_MEASUREMENT_DATA,
            COMMAND_IDENTITY_IR5168_MEASUREMENT_DATA -> CommandName.START_PULSE_TEST
            COMMAND_IDENTITY_EXCEPTION_ON_MEASUREMENT -> CommandName.PULSE_TEST_ERROR_REPLY
            else -> CommandName.UNKNOWN_COMMAND
        }
    }

    /**
     * [rawData] 原始数据
     */
    private fun getCommandResultPayloadFromRawData(rawData: ByteArray): ByteArray {

        // The 0xa5 position serves only as a presence check; the payload offsets below are fixed
        // relative to the start of the frame.
        val indexToSkipHeader = getCommunicationDirectionIdentityByteIndex(rawData)
        if (indexToSkipHeader != -1) {//实际报错可能-1
            val payload = if (rawData[1].toPositiveInt() == COMMAND_IDENTITY_IR5160_MEASUREMENT_DATA) {//5160协议，是原始数据
                //1个字节起始标识，1个字节标识符，最后一个字节校验码
                if (rawData.size == 18) {
                    // An 18-byte 0x60 frame keeps bytes 2 to 16, which is 15 bytes, and drops only
                    // the last byte.
                    val data = ByteArray(rawData.size - 3)
                    arraycopy(rawData, 2, data, 0, data.size)
                    data
                } else {//360Max
                    // Other 0x60 lengths drop the last two bytes, e.g. a 20-byte frame keeps bytes
                    // 2 to 17.
                    val data = ByteArray(rawData.size - 4)
                    arraycopy(rawData, 2, data, 0, data.size)
                    data
                }
            } else {
                //1个字节起始标识，1个字节标识符，1个字节长度，最后1个校验码,1个结束码
                val data = ByteArray(rawData.size - 5)
                // Length-prefixed frames skip three header bytes and two trailing bytes, so a
                // 20-byte frame yields 15 payload bytes.
                arraycopy(rawData, 3, data, 0, data.size)
                data
            }
            return payload
        }
        return byteArrayOf()
    }

    private fun getCommunicationDirectionIdentityByteIndex(rawData: ByteArray): Int {
        // Scanning from the end returns the last 0xa5 in the frame, or -1 when there is none.
        for (i in rawData.indices.reversed()) {
            if (rawData[i] == 0xa5.toByte()) {
                return i
            }
        }
        return -1
    }
}

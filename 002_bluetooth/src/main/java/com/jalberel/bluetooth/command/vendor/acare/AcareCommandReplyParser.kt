package com.jalberel.bluetooth.command.vendor.acare

import com.jalberel.bluetooth.command.CommandName
import com.jalberel.bluetooth.command.ICommandReply
import com.jalberel.bluetooth.command.ICommandReplyParser
import com.jalberel.bluetooth.command.PulseTestData
import com.jalberel.bluetooth.command.PulseTestReportData
import com.jalberel.bluetooth.toPositiveInt

/**
 * this is used to parse command reply, and create command reply object.
 */
class AcareCommandReplyParser : ICommandReplyParser {

    /**
     * parse the reply data to Acare Command Reply.
     * step:
     * first, check the frame data length is between 7 and 20 bytes.
     * second, check data item valid, and set them to command reply object:
     *     1. check STX
     *     2. check EOI
     *     3. check the command name is valid
     *     4. check the data length item
     *     5. calculate checksum of the data, and check it
     */
    override fun parseReplyData(replyData: ByteArray): ICommandReply {
        // Frame layout: STX (2 bytes), command, total length, data, checksum, EOI. Every failure
        // still returns this object with acareError set.
        val result = AcareCommandReply()
        // try to parse the frame head and frame end.
        // if the commReply.data.size < 7, we assume that can't find the frame head and frame end.
        // if the commReply.data.size > 20, we assume that this is too much data to respond.
        if (replyData.size < 7 || replyData.size > 20) {
            result.acareError = AcareParserError.LENGTH_ERROR.name
            return result
        }

        // The first two bytes, compared against DEFAULT_STX.
        val stx = replyData.copyOf(2)
        val comm = replyData[2]
        val length = replyData[3]

        // try to parse the end of information
        val eoi = replyData[replyData.size - 1]
        // parser step 2 - check the comm data items is valid
        if (!stx.contentEquals(DEFAULT_STX)) {
            result.acareError = AcareParserError.STX_ERROR.name
            return result
        }

        if (eoi != DEFAULT_EOI) {
            result.acareError = AcareParserError.EOI_ERROR.name
            return result
        }

        val commandName = parseCommandName(comm)
        if (CommandName.UNKNOWN_COMMAND == commandName) {
            result.acareError = AcareParserError.COMM_ERROR.name
            return result
        }
        result.acareCommandName = commandName.name

        // The length byte counts the whole frame, STX and EOI included. This check and the
        // checksum check record the error without returning, so the data is still parsed.
        if (length.toInt() != replyData.size) {
            result.acareError = AcareParserError.LENGTH_ERROR.name
        }

        // The checksum covers the bytes from index 2 up to the checksum byte: command, length and
        // data.
        if (!checkSum(replyData)) {
            result.acareError = AcareParserError.CHECKSUM_ERROR.name
        }

        // This is the data field without the checksum and EOI. It is only read for error replies,
        // where byte 1 holds the error code.
        val dataInfo = replyData.copyOfRange(4, replyData.size - 2)
        val type = parseCommandReplyType(commandName)
        when (type) {
            AcareCommandReplyType.SEQUENCE_REPLY -> {
                // The last data byte before the checksum is the packet id, so the data stops one
                // byte earlier.
                result.acareData = replyData.copyOfRange(4, replyData.size - 3)
                result.acarePacketId = replyData[replyData.size - 3]
            }
            AcareCommandReplyType.VALUE_REPLY -> {
                result.acareData = replyData.copyOfRange(4, replyData.size - 2)
            }
            AcareCommandReplyType.ERROR_REPLY -> {
                result.acareError = dataInfo.getOrNull(1)?.let { AcareParserError.findByCode(it) }?.name
                    ?: AcareParserError.OTHER_ERROR.name
            }
            AcareCommandReplyType.UNKNOWN_REPLY -> {
                result.acareError = AcareParserError.OTHER_ERROR.name
            }
        }
        return result
    }

    /**
     * get all pulse test data from reply
     */
    override fun parsePulseTestData(commandReply: ICommandReply): PulseTestData {
        // get content
        val replyData = commandReply.data
        val packetId = commandReply.packetId

        return PulseTestData(replyData, packetId = packetId)
    }

    /**
     * get pulse test report data from reply
     */
    override fun parsePulseTestReportData(commandReply: ICommandReply): PulseTestReportData {
        // get content
        val replyData = commandReply.data

        // Byte 0 is SpO and byte 2 is the pulse rate; byte 1 is skipped. Data shorter than three
        // bytes yields 0 for both.
        return if (replyData.size > 2) {
            val spo = replyData[0].toPositiveInt()
            val pulseRate = replyData[2].toPositiveInt()
            PulseTestReportData(spo = spo, heartRate = pulseRate)
        } else {
            PulseTestReportData(0, 0)
        }
    }

    private fun checkSum(rawData: ByteArray): Boolean {
        // parser step 1 - check data checksum

        // step 1.1 - calculate content
        val content = rawData.copyOfRange(2, rawData.size - 2)
        val answer = AcareUtils().calculateCheckSum(content)

        // step 1.2 - get original content from raw data
        val originalAnswer = rawData[rawData.size - 2]

        // step1.3 - check data checksum
        return answer == originalAnswer
    }

    /**
     * Decides how parseReplyData slices the data field. The when has no else branch, so each new
     * CommandName must be added here.
     */
    private fun parseCommandReplyType(commandName: CommandName): AcareCommandReplyType {
        return when (commandName) {
            CommandName.PING,
            CommandName.STOP_PULSE_TEST,
            CommandName.SHOW_HEART_RATE,
            CommandName.GET_PIN,
            CommandName.SET_PIN,
            CommandName.GET_SN,
            CommandName.SET_SN,
            CommandName.GET_DEVICE_MODE,
            CommandName.SET_DEVICE_MODE,
            CommandName.GET_FIRMWARE_VERSION,
            CommandName.GET_DEVICE_MODEL,
            CommandName.GET_DEVICE_RANDOM_NUMBER,
            CommandName.RESET_DEVICE,
            CommandName.GET_SPO,
            CommandName.PULSE_TEST_REPORT_DATA_REPLY,
            CommandName.PULSE_TEST_ERROR_REPLY -> AcareCommandReplyType.VALUE_REPLY

            CommandName.START_PULSE_TEST -> AcareCommandReplyType.SEQUENCE_REPLY
            CommandName.ERROR_REPLY -> AcareCommandReplyType.ERROR_REPLY
            CommandName.UNKNOWN_COMMAND -> AcareCommandReplyType.UNKNOWN_REPLY
        }
    }

    private fun parseCommandName(comm: Byte): CommandName {
        // Constants at or above 0x80 go through toByte().toPositiveInt() so they are compared in
        // the same form as comm.
        return when (comm.toPositiveInt()) {
            0x01 -> CommandName.PING
            0x03 -> CommandName.START_PULSE_TEST
            0x04 -> CommandName.STOP_PULSE_TEST
            0x08 -> CommandName.SHOW_HEART_RATE
            0x10 -> CommandName.GET_PIN
            0x11 -> CommandName.SET_PIN
            0x12 -> CommandName.GET_SN
            0x13 -> CommandName.SET_SN
            0x14 -> CommandName.GET_DEVICE_MODE
            0x15 -> CommandName.SET_DEVICE_MODE
            0x16 -> CommandName.GET_FIRMWARE_VERSION
            0x17 -> CommandName.GET_DEVICE_MODEL
            0x19 -> CommandName.GET_DEVICE_RANDOM_NUMBER
            0x1A -> CommandName.RESET_DEVICE
            0x1B -> CommandName.GET_SPO
            // Response
            0x43 -> CommandName.PULSE_TEST_ERROR_REPLY
            0x47 -> CommandName.PULSE_TEST_REPORT_DATA_REPLY
            // Error Response. see [ERROR_REPLY]
            0xEE.toByte().toPositiveInt() -> CommandName.ERROR_REPLY
            // Unknow command
            else -> CommandName.UNKNOWN_COMMAND
        }
    }

    companion object {
        /** packet start symbols */
        private val DEFAULT_STX = byteArrayOf(0x4E, 0x51)

        /** packet end symbol */
        private const val DEFAULT_EOI: Byte = 0x5A
    }
}

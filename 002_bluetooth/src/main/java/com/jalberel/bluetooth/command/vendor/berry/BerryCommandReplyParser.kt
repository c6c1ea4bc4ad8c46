package com.jalberel.bluetooth.command.vendor.berry

import com.jalberel.bluetooth.command.CommandName
import com.jalberel.bluetooth.command.ICommandReply
import com.jalberel.bluetooth.command.ICommandReplyParser
import com.jalberel.bluetooth.command.PulseTestData
import com.jalberel.bluetooth.command.PulseTestReportData
import com.jalberel.bluetooth.toPositiveInt

/**
 * This parser is used to parse raw Berry reply data to [ICommandReply]
 */
class BerryCommandReplyParser : ICommandReplyParser {

    companion object {
        /**
         * A valid frame is STX(2) COMM LENGTH DATA CHECKSUM EOI. It starts with these two ASCII
         * bytes and ends with DEFAULT_EOI.
         */
        private val DEFAULT_STX: ByteArray = byteArrayOf('N'.code.toByte(), 'Q'.code.toByte())
        private const val DEFAULT_EOI: Byte = 0x5A
    }

    /**
     * Parse replyData to confirm data integrity
     * and how to distinguish the replyData category
     * @param replyData: raw data from device
     * @return ICommandReply: command & data info or error when parse
     */
    override fun parseReplyData(replyData: ByteArray): ICommandReply {
        // Seven bytes is the smallest frame: 2 STX, COMM, LENGTH, 1 data byte, checksum and EOI.
        // Later checks may overwrite an earlier berryError, so the last failing check is reported.
        val commandReply = BerryCommandReply()
        //check replyDat size
        if (replyData.size !in (7..20)) {
            commandReply.berryError = BerryParserError.LENGTH_ERROR.name
            return commandReply
        }
        // analyze replyData to STX, COMM, LENGTH, DATA and EOI
        val stx: ByteArray = replyData.copyOf(2)
        // Indexes 2 and 3 and the last byte always exist here because size is at least 7.
        val comm: Byte = replyData[2]
        val length: Byte = replyData[3]
        val eoi: Byte = replyData[replyData.size - 1]
        // check STX
        if (!stx.contentEquals(DEFAULT_STX)) {
            commandReply.berryError = BerryParserError.STX_ERROR.name
            return commandReply
        }
        // check EOI
        if (eoi != DEFAULT_EOI) {
            commandReply.berryError = BerryParserError.EOI_ERROR.name
            return commandReply
        }
        // parse comm
        val commandName: CommandName = parseCommandName(comm)
        // check comm can be found or not
        if (CommandName.UNKNOWN_COMMAND == commandName) {
            commandReply.berryError = BerryParserError.COMM_ERROR.name
            return commandReply
        }
        // put commandName to Reply
        commandReply.berryCommandName = commandName.name
        // check length
        if (length.toInt() != replyData.size) {
            // There is no early return from here on. The command name is already set, and data is
            // still extracted from frames with a length or checksum mismatch.
            commandReply.berryError = BerryParserError.LENGTH_ERROR.name
        }
        // check checkSum
        if (!checkSum(replyData)) {
            // This runs after the length check, so a frame failing both reports CHECKSUM_ERROR.
            commandReply.berryError = BerryParserError.CHECKSUM_ERROR.name
        }
        // extract data info
        val dataInfo: ByteArray = replyData.copyOfRange(
            4,
            replyData.size - 2
        )
        // received data can be:
        // 1. value reply
        // 2. sequence reply
        // 3. error reply
        // only parse to three types as above to handle
        val berryCommandReplyType: BerryCommandReplyType =
            parseCommandReplyType(commandName) // get type by commandName

        // Error and unknown replies overwrite any length or checksum error set above.
        when (berryCommandReplyType) {
            BerryCommandReplyType.SEQUENCE_REPLY -> {
                commandReply.berryData =
                    replyData.copyOfRange(4, replyData.size - 3)
                // The byte before the checksum is the packet id, not data. E.g. a 10-byte frame
                // has data at 4..6, packet id at 7 and checksum at 8.
                commandReply.berryPacketId =
                    replyData[replyData.size - 3]
            }
            BerryCommandReplyType.VALUE_REPLY -> {
                commandReply.berryData =
                    replyData.copyOfRange(4, replyData.size - 2)
            }
            BerryCommandReplyType.ERROR_REPLY -> {
                // Byte 1 of DATA holds the error code. A missing code or one not in
                // BerryParserError gives OTHER_ERROR.
                val extractErrorCode: Byte? = dataInfo.getOrNull(1)
                val berryParserError: BerryParserError? =
                    extractErrorCode?.let { BerryParserError.findByCode(it) }
                commandReply.berryError = berryParserError?.name ?: BerryParserError.OTHER_ERROR.name
            }
            BerryCommandReplyType.UNKNOWN_REPLY -> commandReply.berryError =
                BerryParserError.OTHER_ERROR.name
        }
        return commandReply
    }

    /**
     * Convert raw Pulse Test data bytes into [PulseTestData]
     * @param commandReply: raw data from sensor
     * @return [PulseTestData]
     */
    override fun parsePulseTestData(commandReply: ICommandReply): PulseTestData {
        val data: ByteArray = commandReply.data
        val packetId: Int = commandReply.packetId
        return PulseTestData(data, packetId)
    }

    /**
     * Parse bytes data from an [ICommandReply] to [PulseTestReportData]
     * @param commandReply: after parsed reply data from sensor
     * @return [PulseTestReportData]
     */
    override fun parsePulseTestReportData(commandReply: ICommandReply): PulseTestReportData {
        val data: ByteArray = commandReply.data
        return if (data.size > 2) {
            // Only bytes 0 and 2 are read. A payload shorter than three bytes yields zeros.
            PulseTestReportData(data[0].toPositiveInt(), data[2].toPositiveInt())
        } else {
            PulseTestReportData(0, 0)
        }
    }

    /**
     * Get calculate check sum from payload to compare with check sum in raw data
     * @param rawData: raw data in byte array
     * @return [Boolean]
     */
    private fun checkSum(rawData: ByteArray): Boolean {
        // data to check sum: from comm to end of data
        val payload: ByteArray = rawData.copyOfRange(
            2,
            rawData.size - 2
        )
        // The checksum covers COMM, LENGTH and DATA: everything between STX and the checksum byte
        // itself.
        val checkSum: Byte = BerryUtils().calculateCheckSum(payload)
        val rawDataCheckSum: Byte = rawData[rawData.size - 2]
        return rawDataCheckSum == checkSum
    }


    /**
     * Check if reply is value, sequence or error reply
     * @param commandName: command name in enum
     * @return [BerryCommandReplyType]
     */
    private fun parseCommandReplyType(commandName: CommandName): BerryCommandReplyType {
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
            CommandName.PULSE_TEST_ERROR_REPLY -> BerryCommandReplyType.VALUE_REPLY
            // Only this reply carries a packet id per frame.
            CommandName.START_PULSE_TEST -> BerryCommandReplyType.SEQUENCE_REPLY
            CommandName.ERROR_REPLY -> BerryCommandReplyType.ERROR_REPLY
            CommandName.UNKNOWN_COMMAND -> BerryCommandReplyType.UNKNOWN_REPLY
        }
    }

    /**
     * Parse comm to [CommandName]
     * @param comm: received from raw data
     * @return [CommandName]
     */
    private fun parseCommandName(comm: Byte): CommandName {
        // 238 is byte 0xEE, so this mapping depends on toPositiveInt giving the unsigned byte
        // value.
        return when (comm.toPositiveInt()) {
            1 -> CommandName.PING
            3 -> CommandName.START_PULSE_TEST
            4 -> CommandName.STOP_PULSE_TEST
            8 -> CommandName.SHOW_HEART_RATE
            16 -> CommandName.GET_PIN
            17 -> CommandName.SET_PIN
            18 -> CommandName.GET_SN
            19 -> CommandName.SET_SN
            20 -> CommandName.GET_DEVICE_MODE
            21 -> CommandName.SET_DEVICE_MODE
            22 -> CommandName.GET_FIRMWARE_VERSION
            23 -> CommandName.GET_DEVICE_MODEL
            25 -> CommandName.GET_DEVICE_RANDOM_NUMBER
            26 -> CommandName.RESET_DEVICE
            27 -> CommandName.GET_SPO
            67 -> CommandName.PULSE_TEST_ERROR_REPLY
            71 -> CommandName.PULSE_TEST_REPORT_DATA_REPLY
            238 -> CommandName.ERROR_REPLY
            else -> CommandName.UNKNOWN_COMMAND
        }
    }
}

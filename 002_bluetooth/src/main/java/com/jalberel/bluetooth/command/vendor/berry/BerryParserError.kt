package com.jalberel.bluetooth.command.vendor.berry

/**
 * this class is a collection helps to parse Berry error in reply data to term error
 */
@Suppress("MagicNumber")
internal enum class BerryParserError(val code: Byte) {
    NO_ERROR(0),
    COMM_ERROR(1),
    CHECKSUM_ERROR(3),
    STX_ERROR(4),
    LENGTH_ERROR(5),
    EOI_ERROR(6),
    SET_ERROR(7),
    GET_ERROR(8),
    INVALID_COMMAND_ERROR(16),
    SET_WRONG_MODE_ERROR(17),
    /**
     * 0x80 and 0xA0 exceed Byte.MAX_VALUE, so they are stored as the signed values -128 and -96.
     */
    PULSE_TEST_EXCEPTION(0x80.toByte()),
    OTHER_ERROR(0xA0.toByte());

    companion object {
        /**
         * Returns null for any unlisted code. The comparison is on the raw signed byte.
         */
        fun findByCode(code: Byte): BerryParserError? = values().firstOrNull { it.code == code }
    }
}

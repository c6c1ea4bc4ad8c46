package com.jalberel.bluetooth.command.vendor.acare

/**
 * parser error which may be returned by command parser.
 * it is used to check if parser cause any error, or communicate with device failed.
 * the code is error code, and the error description is for more detail info.
 */
enum class AcareParserError(
    val code: Byte,
) {
    /** no error found */
    NO_ERROR(0x00),

    /** command error. */
    COMM_ERROR(0x01),

    /** checksum error */
    CHECKSUM_ERROR(0x03),

    /** start code error */
    STX_ERROR(0x04),

    /** length error */
    LENGTH_ERROR(0x05),

    /** end code error */
    EOI_ERROR(0x06),

    /** set failed. */
    SET_ERROR(0x07),

    /** get failed. */
    GET_ERROR(0x08),

    /** command is invalid */
    INVALID_COMMAND_ERROR(0x10),

    /** now is not able to set */
    SET_WRONG_MODE_ERROR(0x11),

    /** pulse test exception */
    PULSE_TEST_EXCEPTION((0x80).toByte()),

    /** other error */
    OTHER_ERROR((0xA0).toByte()),
    /**
     * Replies store the entry name, not the code, so renaming an entry changes the error strings
     * callers receive.
     */
    ;

    /**
     * Compares raw bytes, so codes above 0x7F match through their toByte() form; for example,
     * device byte 0x80 finds PULSE_TEST_EXCEPTION. Unknown codes give null.
     */
    companion object {
        /**
         * get error by error code
         */
        fun findByCode(code: Byte): AcareParserError? = AcareParserError.values().find { it.code == code }
    }
}

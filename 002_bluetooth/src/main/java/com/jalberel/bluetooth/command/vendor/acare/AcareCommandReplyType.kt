package com.jalberel.bluetooth.command.vendor.acare

/**
 * this is used to define the reply type. for more info, see [AcareCommandReplyParser]
 */
enum class AcareCommandReplyType {
    UNKNOWN_REPLY,
    VALUE_REPLY,
    /**
     * Data ends with a one-byte packet id placed before the checksum.
     */
    SEQUENCE_REPLY,
    ERROR_REPLY,
}

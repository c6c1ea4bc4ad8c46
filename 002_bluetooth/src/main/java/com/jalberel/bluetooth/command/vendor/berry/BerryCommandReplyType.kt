/*
 * Kinds of device reply, chosen per command, which decide how reply DATA is read.
 */
package com.jalberel.bluetooth.command.vendor.berry

internal enum class BerryCommandReplyType {
    UNKNOWN_REPLY,
    VALUE_REPLY,
    SEQUENCE_REPLY,
    ERROR_REPLY
}

/*
 * Carries one parsed reply frame: the parser writes the mutable acare fields, and callers read
 * them through the ICommandReply overrides.
 */
package com.jalberel.bluetooth.command.vendor.acare

import com.jalberel.bluetooth.command.ICommandReply
import com.jalberel.bluetooth.toPositiveInt

class AcareCommandReply : ICommandReply {
    var acareCommandName: String = String()
    var acareData = byteArrayOf()
    /**
     * Stays null unless an error name is assigned.
     */
    var acareError: String? = null
    var acarePacketId = 0x00.toByte()

    /**
     * 指令名称
     */
    override val commandName: String
        get() = acareCommandName

    override val data: ByteArray
        get() = acareData

    override val packetId: Int
        get() = acarePacketId.toPositiveInt()

    override val error: String?
        get() = acareError
}

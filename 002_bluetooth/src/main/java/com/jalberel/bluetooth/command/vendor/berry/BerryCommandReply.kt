/*
 * A mutable holder for one decoded reply: the code that parses a frame sets the berry fields. The
 * ICommandReply getters expose them, with the signed packet byte converted through toPositiveInt.
 */
package com.jalberel.bluetooth.command.vendor.berry

import com.jalberel.bluetooth.toPositiveInt
import com.jalberel.bluetooth.command.ICommandReply

class BerryCommandReply : ICommandReply {

    var berryCommandName = ""
    var berryPacketId: Byte = 0
    var berryData: ByteArray = byteArrayOf()
    var berryError: String? = null

    override val commandName: String
        get() = this.berryCommandName
    override val packetId: Int
        get() = this.berryPacketId.toPositiveInt()
    override val data: ByteArray
        get() = this.berryData
    override val error: String?
        get() = this.berryError
}

/*
 * Mutable holder that SeedmornCommandReplyParser fills while decoding a reply. The read-only
 * ICommandReply properties return the seedmorn fields, and the packet byte is passed through
 * toPositiveInt.
 */
package com.jalberel.bluetooth.command.vendor.seedmorn

import com.jalberel.bluetooth.toPositiveInt
import com.jalberel.bluetooth.command.ICommandReply

class SeedmornCommandReply : ICommandReply {
    var seedmornCommandName: String = ""
    var seedmornData: ByteArray = byteArrayOf()
    var seedmornPacketId: Byte = 0
    var seedmornError: String? = null

    override val commandName: String
        get() = seedmornCommandName

    override val data: ByteArray
        get() = seedmornData

    override val packetId: Int
        get() = seedmornPacketId.toPositiveInt()

    override val error: String?
        get() = seedmornError
}

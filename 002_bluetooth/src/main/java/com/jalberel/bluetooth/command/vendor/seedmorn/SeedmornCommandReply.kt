package com.jalberel.bluetooth.command.vendor.seedmorn

import com.jalberel.bluetooth.toPositiveInt
import com.jalberel.bluetooth.command.ICommandReply

class SeedmornCommandReply : ICommandReply {
    var seedmornCommandName: String = ""
    var seedmornData: ByteArray = byteArrayOf()
    /**
     * Stays 0 unless the parser reads a packet id from a 0x68 measurement frame.
     */
    var seedmornPacketId: Byte = 0
    var seedmornError: String? = null

    override fun getCommandName(): String {
        return seedmornCommandName
    }

    override fun getData(): ByteArray {
        return seedmornData
    }

    override fun getPacketId(): Int {
        return seedmornPacketId.toPositiveInt()
    }

    override fun getError(): String? {
        return seedmornError
    }
}

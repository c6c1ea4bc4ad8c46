/*
 * Holds one outgoing frame's fields and serialises them on each read of rawData. The order is: the
 * stx bytes, then comm, length and data, then a checksum over those middle bytes, then eoi.
 */
package com.jalberel.bluetooth.command.vendor.berry

import com.jalberel.bluetooth.command.ICommand

class BerryCommand : ICommand {

    var berryCommandName = ""
    var stx: ByteArray = byteArrayOf()
    var comm: Byte = 0
    var length: Byte = 0
    var data: ByteArray = byteArrayOf()
    var eoi: Byte = 0

    override val commandName: String
        get() = berryCommandName

    override val rawData: ByteArray
        get() {
        val payload = payload()
        var rawData = stx.copyOf(stx.size)
        for (b in payload) rawData += b
        rawData += checkSum()
        rawData += eoi
        return rawData
    }

    private fun payload(): ByteArray {
        var payload = byteArrayOf(comm, length)
        payload += data
        return payload
    }

    /**
     * Rebuilds the payload on every call, so the checksum always reflects the current field
     * values.
     */
    private fun checkSum(): Byte = BerryUtils().calculateCheckSum(payload())

}

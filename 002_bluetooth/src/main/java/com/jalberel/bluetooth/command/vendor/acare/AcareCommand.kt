/*
 * Holds one Acare frame as mutable fields and rebuilds the wire bytes on every read of rawData, in
 * the order stx, comm, length, data, checksum, eoi, so field changes made after building still
 * reach the output.
 */
package com.jalberel.bluetooth.command.vendor.acare

import com.jalberel.bluetooth.command.ICommand

class AcareCommand : ICommand {
    var acareCommandName: String = ""
    var stx = byteArrayOf()
    var comm: Byte = 0x00
    var length: Byte = 0x00
    var data = byteArrayOf()
    var eoi: Byte = 0x00

    override val commandName: String
        get() = acareCommandName

    override val rawData: ByteArray
        get() {
            var value = stx.copyOf()
            payload().forEach {
                value += it
            }
            value += checkSum()
            value += eoi

            return value
        }

    private fun payload(): ByteArray {
        var value = byteArrayOf(comm, length)
        value += data

        return value
    }

    /**
     * The checksum is computed by AcareUtils over comm, length and data only, leaving stx and eoi
     * out.
     */
    private fun checkSum(): Byte = AcareUtils().calculateCheckSum(payload())
}

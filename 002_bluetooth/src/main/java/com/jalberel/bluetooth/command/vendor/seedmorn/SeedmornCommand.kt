/*
 * Mutable command holder: SeedmornCommandBuilder fills both fields, and the ICommand properties
 * simply return them.
 */
package com.jalberel.bluetooth.command.vendor.seedmorn

import com.jalberel.bluetooth.command.ICommand

class SeedmornCommand : ICommand {
    var seedmornCommandName: String = ""
    var seedmornRawData: ByteArray = byteArrayOf()

    override val commandName: String
        get() = seedmornCommandName

    override val rawData: ByteArray
        get() = seedmornRawData
}

package com.jalberel.bluetooth.command

/**
 * AcareCommand rebuilds rawData from its fields on every read.
 */
interface ICommand {
    /**
     * The name (returned by `toString()`) of the underlying
     * [CommandName] enum.
     */
    val commandName: String

    /**
     * The raw data value to send over Bluetooth.
     */
    val rawData: ByteArray
}

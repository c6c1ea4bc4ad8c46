/*
 * Builds one ICommand per device operation, each carrying the bytes to send. An implementation may
 * throw for commands its device lacks, so callers can ask isCommandSupported first; the Acare
 * builder rejects GET_SPO this way. Argument ranges and sizes are checked by each implementation.
 */
package com.jalberel.bluetooth.command

interface ICommandBuilder {
    fun isCommandSupported(commandName: CommandName): Boolean

    fun buildPingCommand(): ICommand
    fun buildStartPulseTestCommand(pointSize: Int): ICommand
    fun buildStopPulseTestCommand(): ICommand
    fun buildShowHeartRateCommand(heart: Int): ICommand
    fun buildGetPinCommand(): ICommand
    fun buildSetPinCommand(pin: ByteArray): ICommand
    fun buildGetSnCommand(): ICommand
    fun buildSetSnCommand(sn: ByteArray): ICommand
    fun buildGetDeviceModeCommand(): ICommand
    fun buildSetDeviceModeCommand(deviceWorkingMode: DeviceWorkingMode, hash: ByteArray, seed: ByteArray): ICommand
    fun buildGetDeviceFirmwareVersionCommand(): ICommand
    fun buildGetDeviceModelCommand(): ICommand
    fun buildGetDeviceRandomNumberCommand(): ICommand
    fun buildResetDeviceCommand(): ICommand
    fun buildGetSpoCommand(): ICommand
}

/*
 * Turns each CommandName into a BerryCommand. Each public build method checks its arguments and
 * packs them into a data array. It then hands off to buildCommand, which fills in stx, the comm
 * byte chosen by comm(), the data, eoi and a length covering the whole frame. isCommandSupported
 * returns false for the unknown and reply names: they have comm codes but no build method here.
 */
package com.jalberel.bluetooth.command.vendor.berry

import com.jalberel.bluetooth.command.CommandName
import com.jalberel.bluetooth.command.DeviceWorkingMode
import com.jalberel.bluetooth.command.ICommand
import com.jalberel.bluetooth.command.ICommandBuilder

class BerryCommandBuilder : ICommandBuilder {

    override fun isCommandSupported(commandName: CommandName): Boolean {
        return when (commandName) {
            CommandName.UNKNOWN_COMMAND,
            CommandName.ERROR_REPLY,
            CommandName.PULSE_TEST_ERROR_REPLY,
            CommandName.PULSE_TEST_REPORT_DATA_REPLY ->
                false
            CommandName.PING,
            CommandName.START_PULSE_TEST,
            CommandName.STOP_PULSE_TEST,
            CommandName.SHOW_HEART_RATE,
            CommandName.GET_PIN,
            CommandName.SET_PIN,
            CommandName.GET_SN,
            CommandName.SET_SN,
            CommandName.GET_DEVICE_MODE,
            CommandName.SET_DEVICE_MODE,
            CommandName.GET_FIRMWARE_VERSION,
            CommandName.GET_DEVICE_MODEL,
            CommandName.GET_DEVICE_RANDOM_NUMBER,
            CommandName.RESET_DEVICE,
            CommandName.GET_SPO ->
                true
        }
    }

    override fun buildPingCommand(): ICommand = buildSimpleCommand(CommandName.PING)

    override fun buildStartPulseTestCommand(pointSize: Int): ICommand {
        // The point count travels as two bytes, so it must fit in 0..0xFFFF.
        require(0 <= pointSize && MAX_POINT_SIZE >= pointSize) {
            "pointSize must be between 0 and $MAX_POINT_SIZE."
        }
        // Little-endian, low byte first: pointSize 300 (0x012C) gives data [0x2C, 0x01].
        val data = byteArrayOf(
            (pointSize and 0xff).toByte(),
            (pointSize shr 8 and 0xff).toByte())
        return buildCommand(CommandName.START_PULSE_TEST, data)
    }

    override fun buildStopPulseTestCommand(): ICommand = buildSimpleCommand(CommandName.STOP_PULSE_TEST)

    override fun buildShowHeartRateCommand(heart: Int): ICommand {
        // Sent as one unsigned byte; toByte turns 200 into -56, which is still 0xC8 on the wire.
        require(0 <= heart && 255 >= heart) { "heart must be between 0 and 255." }
        val data = byteArrayOf(heart.toByte())
        return buildCommand(CommandName.SHOW_HEART_RATE, data)
    }

    override fun buildGetPinCommand(): ICommand = buildSimpleCommand(CommandName.GET_PIN)

    override fun buildSetPinCommand(pin: ByteArray): ICommand {
        require(6 == pin.size) { "pin length must be 6." }
        return buildCommand(CommandName.SET_PIN, pin)
    }

    override fun buildGetSnCommand(): ICommand = buildSimpleCommand(CommandName.GET_SN)

    override fun buildSetSnCommand(sn: ByteArray): ICommand {
        require(10 == sn.size) { "sn length must be 10." }
        return buildCommand(CommandName.SET_SN, sn)
    }

    override fun buildGetDeviceModeCommand(): ICommand = buildSimpleCommand(CommandName.GET_DEVICE_MODE)

    /**
     * Data is laid out as hash, then seed, then one mode byte. No size is enforced on hash or
     * seed, so the frame length follows their sizes.
     */
    override fun buildSetDeviceModeCommand(deviceWorkingMode: DeviceWorkingMode, hash: ByteArray,
            seed: ByteArray): ICommand {
        val deviceModeByte: Byte = when (deviceWorkingMode) {
            DeviceWorkingMode.FACTORY_MODE -> 0x00
            DeviceWorkingMode.MAINTENANCE_MODE -> 0x01
            DeviceWorkingMode.USER_MODE -> 0x02
        }
        var dataByteArray = byteArrayOf()
        dataByteArray += hash
        dataByteArray += seed
        dataByteArray += deviceModeByte
        return buildCommand(CommandName.SET_DEVICE_MODE, dataByteArray)
    }

    override fun buildGetDeviceFirmwareVersionCommand(): ICommand = buildSimpleCommand(CommandName.GET_FIRMWARE_VERSION)

    override fun buildGetDeviceModelCommand(): ICommand = buildSimpleCommand(CommandName.GET_DEVICE_MODEL)

    override fun buildGetDeviceRandomNumberCommand(): ICommand = buildSimpleCommand(CommandName.GET_DEVICE_RANDOM_NUMBER)

    override fun buildResetDeviceCommand(): ICommand {
        val data = byteArrayOf(0x52, 0x65, 0x73, 0x65, 0x74) // Magic string: Reset.
        return buildCommand(CommandName.RESET_DEVICE, data)
    }

    override fun buildGetSpoCommand(): ICommand = buildSimpleCommand(CommandName.GET_SPO)

    /**
     * The length byte is 6 plus the data size: 6 for an empty payload, 8 for the pulse-test
     * payload. The toByte conversion keeps the low eight bits, so totals above 127 read negative
     * but keep their bit pattern, and totals above 255 wrap.
     */
    private fun buildCommand(commandName: CommandName, data: ByteArray): BerryCommand {
        val command = BerryCommand()
        command.berryCommandName = commandName.name
        // Cloned so each command owns its stx array, and edits to it never reach DEFAULT_STX or
        // other commands.
        command.stx = DEFAULT_STX.clone()
        command.comm = comm(commandName)
        // The caller's array is stored as is, not copied, so changing it later changes this
        // command's rawData.
        command.data = data
        command.eoi = DEFAULT_EOI
        // Frame length: stx (2), comm, length, checksum and eoi plus the data bytes.
        command.length = (6 + data.size).toByte()
        return command
    }

    /**
     * Every command built here shares the single EMPTY_DATA array as its data.
     */
    private fun buildSimpleCommand(commandName: CommandName): BerryCommand = buildCommand(commandName, EMPTY_DATA)

    /**
     * Covers every CommandName, reply names included, so the when stays exhaustive without an else
     * branch.
     */
    @SuppressWarnings("ComplexMethod")
    private fun comm(commandName: CommandName): Byte =
        when (commandName) {
            CommandName.UNKNOWN_COMMAND -> UNKNOWN_COMMAND_COMM
            CommandName.ERROR_REPLY -> 0xEE.toByte()
            CommandName.PING -> 0x01
            CommandName.START_PULSE_TEST -> 0x03
            CommandName.STOP_PULSE_TEST -> 0x04
            CommandName.SHOW_HEART_RATE -> 0x08
            CommandName.GET_PIN -> 0x10
            CommandName.SET_PIN -> 0x11
            CommandName.GET_SN -> 0x12
            CommandName.SET_SN -> 0x13
            CommandName.GET_DEVICE_MODE -> 0x14
            CommandName.SET_DEVICE_MODE -> 0x15
            CommandName.GET_FIRMWARE_VERSION -> 0x16
            CommandName.GET_DEVICE_MODEL -> 0x17
            CommandName.GET_DEVICE_RANDOM_NUMBER -> 0x19
            CommandName.RESET_DEVICE -> 0x1A
            CommandName.GET_SPO -> 0x1B
            CommandName.PULSE_TEST_ERROR_REPLY -> 0x43
            CommandName.PULSE_TEST_REPORT_DATA_REPLY -> 0x47
        }

    companion object {
        /**
         * -1 goes out as the byte 0xFF.
         */
        private const val UNKNOWN_COMMAND_COMM: Byte = -1
        private val DEFAULT_STX = byteArrayOf(0x4E, 0x51)
        const val DEFAULT_EOI: Byte = 0x5A
        /**
         * Largest value the two-byte little-endian point-count field can hold.
         */
        private const val MAX_POINT_SIZE = 0xFFFF
        private val EMPTY_DATA = byteArrayOf()
    }
}

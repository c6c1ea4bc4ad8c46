/*
 * Produces Acare frames for the generic builder interface. Each public builder checks its
 * arguments, packs them into a data array and passes it to buildCommand, which fills an
 * AcareCommand with shared start bytes, the code from comm, the data, the end byte and the total
 * frame length. Commands without arguments go through buildSimpleCommand with empty data. GET_SPO
 * is reported unsupported and its builder throws.
 */
package com.jalberel.bluetooth.command.vendor.acare

import com.jalberel.bluetooth.command.CommandName
import com.jalberel.bluetooth.command.CommandNotSupportedException
import com.jalberel.bluetooth.command.DeviceWorkingMode
import com.jalberel.bluetooth.command.ICommand
import com.jalberel.bluetooth.command.ICommandBuilder

class AcareCommandBuilder : ICommandBuilder {
    companion object {
        /**
         * Signed -0x01 is the byte 0xFF, the code given to names without an Acare command.
         */
        private const val UNKNOWN_COMMAND_COMM: Byte = -0x01

        /**
         * Start bytes for every frame; buildCommand gives each command its own clone, so editing
         * one command's stx leaves this array unchanged.
         */
        private val DEFAULT_STX = byteArrayOf(0x4e, 0x51)
        const val DEFAULT_EOI: Byte = 0x5a
        private val EMPTY_DATA= byteArrayOf()

        private const val MAX_POINT_SIZE = 65535
    }

    /**
     * False for UNKNOWN_COMMAND, GET_SPO and the three reply names; each other name has a builder
     * below.
     */
    override fun isCommandSupported(commandName: CommandName): Boolean =
        when (commandName) {
            CommandName.UNKNOWN_COMMAND,
            CommandName.GET_SPO,
            CommandName.ERROR_REPLY,
            CommandName.PULSE_TEST_ERROR_REPLY,
            CommandName.PULSE_TEST_REPORT_DATA_REPLY -> false
            else -> true
        }

    override fun buildPingCommand(): ICommand {
        return buildSimpleCommand(CommandName.PING)
    }

    override fun buildStartPulseTestCommand(pointSize: Int): ICommand {
        if (0 > pointSize || MAX_POINT_SIZE < pointSize) throw IllegalArgumentException("pointSize must be between 0 and $MAX_POINT_SIZE.")

        // Two bytes, low byte first: 300 (0x012C) becomes 0x2C, 0x01.
        val data = byteArrayOf(
            (pointSize and 0xFF).toByte(),
            (pointSize shr 8 and 0xFF).toByte()
        )
        return buildCommand(CommandName.START_PULSE_TEST, data)
    }

    override fun buildStopPulseTestCommand(): ICommand {
        return buildSimpleCommand(CommandName.STOP_PULSE_TEST)
    }

    override fun buildShowHeartRateCommand(heart: Int): ICommand {
        if (0 > heart || 255 < heart) throw IllegalArgumentException("heart must be between 0 and 255.")

        // toByte keeps the low 8 bits, so 200 is stored as -56 and toPositiveInt reads it back as
        // 200.
        val data = byteArrayOf(heart.toByte())
        return buildCommand(CommandName.SHOW_HEART_RATE, data)
    }

    override fun buildGetPinCommand(): ICommand {
        return buildSimpleCommand(CommandName.GET_PIN)
    }

    override fun buildSetPinCommand(pin: ByteArray): ICommand {
        // Exactly 6 bytes are required; their values are not checked.
        if (6 != pin.size)  throw IllegalArgumentException("pin length must be 6.")

        return buildCommand(CommandName.SET_PIN, pin)
    }

    override fun buildGetSnCommand(): ICommand {
        return buildSimpleCommand(CommandName.GET_SN)
    }

    override fun buildSetSnCommand(sn: ByteArray): ICommand {
        if (10 != sn.size)  throw IllegalArgumentException("sn length must be 10.")

        return buildCommand(CommandName.SET_SN, sn)
    }

    override fun buildGetDeviceModeCommand(): ICommand {
        return buildSimpleCommand(CommandName.GET_DEVICE_MODE)
    }

    override fun buildSetDeviceModeCommand(
        deviceWorkingMode: DeviceWorkingMode,
        hash: ByteArray,
        seed: ByteArray
    ): ICommand {
        // The mode byte goes last, after hash then seed; neither array has its length checked
        // here.
        val deviceModeByte = when (deviceWorkingMode) {
            DeviceWorkingMode.FACTORY_MODE -> 0x00.toByte()
            DeviceWorkingMode.MAINTENANCE_MODE -> 0x01.toByte()
            DeviceWorkingMode.USER_MODE -> 0x02.toByte()
        }

        return buildCommand(
            CommandName.SET_DEVICE_MODE,
            hash + seed + deviceModeByte
        )
    }

    override fun buildGetDeviceFirmwareVersionCommand(): ICommand {
        return buildSimpleCommand(CommandName.GET_FIRMWARE_VERSION)
    }

    override fun buildGetDeviceModelCommand(): ICommand {
        return buildSimpleCommand(CommandName.GET_DEVICE_MODEL)
    }

    override fun buildGetDeviceRandomNumberCommand(): ICommand {
        return buildSimpleCommand(CommandName.GET_DEVICE_RANDOM_NUMBER)
    }

    override fun buildResetDeviceCommand(): ICommand {
        // Five fixed bytes form the data, so this frame is 11 bytes long.
        val data = byteArrayOf(
            0x52, 0x65,
            0x73, 0x65,
            0x74
        )

        return buildCommand(CommandName.RESET_DEVICE, data)
    }

    override fun buildGetSpoCommand(): ICommand {
        // Always throws; isCommandSupported(GET_SPO) returns false so callers can avoid this.
        throw CommandNotSupportedException("GetSpo")
    }

    private fun buildCommand(commandName: CommandName, data: ByteArray): AcareCommand {
        return AcareCommand().also {
            it.acareCommandName = commandName.name
            it.stx = DEFAULT_STX.clone()
            it.comm = comm(commandName)
            // Stored by reference, not copied, so later edits to the caller's array show up in
            // rawData.
            it.data = data
            it.eoi = DEFAULT_EOI
            // Counts the whole frame: two start bytes, comm, length, checksum and end byte make 6,
            // plus data; a ping gives 6, SET_SN gives 16.
            it.length = (6 + data.size).toByte()
        }
    }

    private fun buildSimpleCommand(commandName: CommandName): AcareCommand {
        return buildCommand(commandName, EMPTY_DATA)
    }

    /**
     * GET_SPO has no case and falls to else, giving 0xFF; reply names get codes even though no
     * builder here uses them.
     */
    private fun comm(commandName: CommandName): Byte =
        when (commandName) {
            CommandName.UNKNOWN_COMMAND -> UNKNOWN_COMMAND_COMM
            CommandName.PING -> 0x01.toByte()
            CommandName.START_PULSE_TEST -> 0x03.toByte()
            CommandName.STOP_PULSE_TEST -> 0x04.toByte()
            CommandName.SHOW_HEART_RATE -> 0x08.toByte()
            CommandName.GET_PIN -> 0x10.toByte()
            CommandName.SET_PIN -> 0x11.toByte()
            CommandName.GET_SN -> 0x12.toByte()
            CommandName.SET_SN -> 0x13.toByte()
            CommandName.GET_DEVICE_MODE -> 0x14.toByte()
            CommandName.SET_DEVICE_MODE -> 0x15.toByte()
            CommandName.GET_FIRMWARE_VERSION -> 0x16.toByte()
            CommandName.GET_DEVICE_MODEL -> 0x17.toByte()
            CommandName.GET_DEVICE_RANDOM_NUMBER -> 0x19.toByte()
            CommandName.RESET_DEVICE -> 0x1a.toByte()
            CommandName.PULSE_TEST_ERROR_REPLY -> 0x43.toByte()
            CommandName.PULSE_TEST_REPORT_DATA_REPLY -> 0x47.toByte()
            CommandName.ERROR_REPLY -> 0xee.toByte()
            else -> UNKNOWN_COMMAND_COMM
        }}

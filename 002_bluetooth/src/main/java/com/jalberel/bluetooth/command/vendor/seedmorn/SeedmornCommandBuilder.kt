/*
 * Builds the byte frames sent to the device to start a pulse test, stop it (normally or after an
 * error) and show a heart rate, each wrapped in a SeedmornCommand with a CommandName string. Every
 * frame except the start command is assembled by buildRawData as heading 0x51, command code,
 * payload length, payload, end byte 0xA3 and a one-byte checksum. isCommandSupported accepts only
 * the three operations that have working builders; the other interface builders throw
 * CommandNotSupportedException.
 */
package com.jalberel.bluetooth.command.vendor.seedmorn

import com.jalberel.bluetooth.command.CommandName
import com.jalberel.bluetooth.command.CommandNotSupportedException
import com.jalberel.bluetooth.command.DeviceWorkingMode
import com.jalberel.bluetooth.command.ICommand
import com.jalberel.bluetooth.command.ICommandBuilder
import java.lang.System.arraycopy

class SeedmornCommandBuilder : ICommandBuilder {
    companion object {
        private const val HEADING: Byte = 0x51
        private const val ENDING_SEPARATOR: Byte = 0xA3.toByte()
    }

    /**
     * Only START_PULSE_TEST, STOP_PULSE_TEST and SHOW_HEART_RATE return true, matching the
     * builders below that do not throw.
     */
    override fun isCommandSupported(commandName: CommandName): Boolean {
        return when (commandName) {
            CommandName.START_PULSE_TEST -> {
                true
            }
            CommandName.STOP_PULSE_TEST -> {
                true
            }
            CommandName.SHOW_HEART_RATE -> {
                true
            }
            else -> {
                false
            }
        }
    }

    /**
     * This builder and the other unsupported ones throw CommandNotSupportedException with a short
     * operation label instead of returning a command.
     */
    override fun buildPingCommand(): ICommand {
        throw CommandNotSupportedException("Ping")
    }

    /**
     * 心率测量
     */
    override fun buildStartPulseTestCommand(pointSize: Int): ICommand {
        val seedmornCommand = SeedmornCommand()
        // This is a fixed eight-byte frame used as is and not assembled by buildRawData, so
        // changes to the heading, end byte or checksum rule do not reach it.
        val rawData = byteArrayOf(0x51, 0x3a, 0x04, 0x00, 0x00, 0x00, 0xa5.toByte(), 0x34)
        seedmornCommand.seedmornCommandName = CommandName.START_PULSE_TEST.name
        seedmornCommand.seedmornRawData = rawData
        return seedmornCommand
    }

    /**
     * 关闭传感器
     * 0x51+命令码0x47+数据长度0x01+状态位(状态位(关:0x00,不关:0x01)　0x00)+0xa3+校验码
     */
    override fun buildStopPulseTestCommand(): ICommand {
        val seedmornCommand = SeedmornCommand()
        // Status 0x00 gives the frame 51 47 01 00 A3 3C; see buildRawData for how the checksum is
        // computed.
        val rawData = buildRawData(0x47, byteArrayOf(0x00))
        seedmornCommand.seedmornCommandName = CommandName.STOP_PULSE_TEST.name
        seedmornCommand.seedmornRawData = rawData
        return seedmornCommand
    }

    /**
     * 测量错误停止
     * 0x51+命令码0x47+数据长度0x01+错误状态位(0x01)+0xa3+校验码
     */
    fun buildStopErrorPulseTestCommand(): ICommand {
        val seedmornCommand = SeedmornCommand()
        val rawData = buildRawData(0x47, byteArrayOf(0x01))
        // It uses the same command name as the normal stop, so only the status byte 0x01 tells the
        // two apart; its checksum works out to 0x3D.
        seedmornCommand.seedmornCommandName = CommandName.STOP_PULSE_TEST.name
        seedmornCommand.seedmornRawData = rawData
        return seedmornCommand
    }

    /**
     * 显示心率
     * 0x51+命令码0x69+数据长度0x01+心率值+0xA3+校验码
     */
    override fun buildShowHeartRateCommand(heart: Int): ICommand {
        val seedmornCommand = SeedmornCommand()
        // toByte keeps only the low 8 bits, so heart values from 0 to 255 fit and larger ones
        // wrap, e.g. 300 is sent as 44.
        val rawData = buildRawData(0x69, byteArrayOf(heart.toByte()))
        seedmornCommand.seedmornCommandName = CommandName.SHOW_HEART_RATE.name
        seedmornCommand.seedmornRawData = rawData
        return seedmornCommand
    }

    override fun buildGetPinCommand(): ICommand {
        throw CommandNotSupportedException("GetPin")
    }

    override fun buildSetPinCommand(pin: ByteArray): ICommand {
        throw CommandNotSupportedException("SetPin")
    }

    override fun buildGetSnCommand(): ICommand {
        throw CommandNotSupportedException("GetSn")
    }

    override fun buildSetSnCommand(sn: ByteArray): ICommand {
        throw CommandNotSupportedException("SetSn")
    }

    override fun buildGetDeviceModeCommand(): ICommand {
        throw CommandNotSupportedException("GetDeviceMode")
    }

    override fun buildSetDeviceModeCommand(
        deviceWorkingMode: DeviceWorkingMode,
        hash: ByteArray,
        seed: ByteArray
    ): ICommand {
        throw CommandNotSupportedException("SetDeviceMode")
    }

    override fun buildGetDeviceFirmwareVersionCommand(): ICommand {
        throw CommandNotSupportedException("GetDeviceFirmwareVersion")
    }

    override fun buildGetDeviceModelCommand(): ICommand {
        throw CommandNotSupportedException("GetDeviceModel")
    }

    override fun buildGetDeviceRandomNumberCommand(): ICommand {
        throw CommandNotSupportedException("GetDeviceRandomNumber")
    }

    override fun buildResetDeviceCommand(): ICommand {
        throw CommandNotSupportedException("ResetDevice")
    }

    override fun buildGetSpoCommand(): ICommand {
        throw CommandNotSupportedException("GetSpo")
    }

    private fun buildRawData(identity: Byte, payload: ByteArray): ByteArray {
        // The frame is the payload size plus five bytes: heading, code and length before the
        // payload, then the end byte and checksum after it.
        val rawData = ByteArray(payload.size + 5).also { array ->
            array[0] = HEADING
            array[1] = identity
            array[2] = payload.size.toByte()
            arraycopy(payload, 0, array, 3, payload.size)
            array[payload.size + 3] = ENDING_SEPARATOR

            // Heading, code, length and payload are summed as unsigned values, while the end byte
            // is added through toInt as its signed value, -93.
            var sum = ((0xff and HEADING.toInt()) + (0xff and identity.toInt()) + (0xff and payload.size))
            for (i in payload.indices) {
                sum += (0xff and payload[i].toInt())
            }
            sum += ENDING_SEPARATOR.toInt()

            // Only the low byte of the sum is kept; for the stop frame 81+71+1+0-93 = 60, which
            // gives 0x3C.
            array[payload.size + 4] = (sum % 256).toByte()
        }

        return rawData
    }
}

/*
 * Holds one GATT connection for a single device model, using that model's default config. connect
 * closes any earlier GATT, creates a BluetoothGattCallbackImpl that reports state to the caller,
 * and then opens the connection. sendCommand routes replies to the given callback and writes the
 * command bytes to the write characteristic that this callback supplies. disconnect keeps the GATT
 * client open, and release closes it.
 */
package com.jalberel.bluetooth.session

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Build
import com.jalberel.bluetooth.command.ICommand
import com.jalberel.bluetooth.session.vendor.acare.AcareDeviceFactory
import com.jalberel.bluetooth.session.vendor.berry.BerryDeviceFactory
import com.jalberel.bluetooth.session.vendor.seedmorn.SeedmornDeviceFactory
import java.lang.reflect.Method

class DeviceSession private constructor(private val context: Context, internal val deviceConfig: DeviceConfig) {

    private var currentDevice: Device? = null
    private var currentDeviceGatt: BluetoothGatt? = null

    private var bleGattCallback: BluetoothGattCallbackImpl? = null

    companion object {
        fun create(
            context: Context,
            deviceModel: DeviceModel
        ): DeviceSession {
            return when (deviceModel) {
                DeviceModel.AC01 -> DeviceSession(context, AcareDeviceFactory.defaultConfig)
                DeviceModel.XMW23 -> DeviceSession(context, SeedmornDeviceFactory.defaultConfig)
                DeviceModel.JM1300 -> DeviceSession(context, BerryDeviceFactory.defaultConfig)
            }

        }
    }

    /**
     * Blocks the calling thread for about 500 ms after opening the connection. The connection
     * result comes later through connectDeviceCallback.
     */
    fun connect(device: Device, connectDeviceCallback: IConnectDeviceCallback) {
        // A fresh callback per connection, marked CONNECTING before the GATT call starts. A GATT
        // client of an earlier connection is closed first.
        currentDeviceGatt?.close()
        bleGattCallback = BluetoothGattCallbackImpl(deviceConfig, connectDeviceCallback)
        bleGattCallback?.changeConnectionState(BluetoothProfile.STATE_CONNECTING)

        // autoConnect is false, so the platform tries a direct connection. bleDevice must not be
        // null. A null GATT throws SessionException with the enum name as its message.
        currentDeviceGatt = device.bleDevice!!.connectGatt(
            context,
            false,
            bleGattCallback
        ) ?: throw SessionException(SessionExceptionEnum.FAIL_TO_CONNECT_DEVICE.name)


        refreshDeviceCache(currentDeviceGatt)
        Thread.sleep(500)

        currentDevice = device
    }

    fun disconnect() {
        bleGattCallback?.changeConnectionState(BluetoothProfile.STATE_DISCONNECTING)
        // The GATT is kept, so that a later release() closes it.
        currentDeviceGatt?.disconnect()

        currentDevice = null
    }

    /**
     * bleGattCallback is not cleared here. A later sendCommand still sets its reply callback but
     * finds no GATT and returns false.
     */
    fun release() {
        currentDeviceGatt?.close()

        currentDevice = null
        currentDeviceGatt = null
    }

    // Below Android 9, clears the cached GATT services through the hidden refresh() method.
    private fun refreshDeviceCache(gatt: BluetoothGatt?) {
        // A failure in the reflective lookup or the invoke is printed and ignored, and the
        // connection goes on.
        if (Build.VERSION.SDK_INT < 28)
            if (gatt != null) {
                try {
                    val refresh: Method = gatt.javaClass.getMethod("refresh")
                    refresh.invoke(gatt)
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }

    }


    /**
     * The reply callback is set before the write is issued. The returned true means only that the
     * write was started, not that the device replied.
     */
    internal fun sendCommand(command: ICommand, commandReplyCallback: ICommandReplyCallback): Boolean {
        bleGattCallback?.setCommandReplyCallback(commandReplyCallback)
        return sendData(command.rawData)
    }

    /**
     * Returns false when no GATT is open or no write characteristic is available. A non-null GATT
     * means bleGattCallback is already set, because connect assigns the callback before it opens
     * the GATT; the !! relies on this.
     */
    private fun sendData(data: ByteArray):Boolean {
        currentDeviceGatt?.let { gatt->
            bleGattCallback!!.getWriteCharacteristic()?.let {
                        it.value = data
                        return gatt.writeCharacteristic(it)

            }
        }
        return  false
    }

}

/*
 * Turns Android GATT callbacks into the SDK's connection-state, RSSI, firmware and raw-data
 * callbacks. A successful connect starts service discovery, and setupGatt then picks the service
 * and the read and write characteristics and writes a notification value to each chosen
 * descriptor. The writes are tracked in notificationDescriptors, and state 4 is dispatched once
 * all of them have succeeded. For XMW23 the first discovery uses the index 1 UUIDs to read the
 * firmware text, and onCharacteristicRead starts discovery again so the second setup uses index 0.
 * Each notification asks for RSSI and passes the raw bytes to commandReplyCallback.
 */
package com.jalberel.bluetooth.session

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import com.jalberel.bluetooth.toPositiveInt
import java.util.UUID

internal class BluetoothGattCallbackImpl(
    private val deviceConfig: DeviceConfig,
    private val connectDeviceCallback: IConnectDeviceCallback?
) : BluetoothGattCallback() {
    /**
     * Holds the last value given to changeConnectionState; starts as disconnected.
     */
    private var connectionState = BluetoothProfile.STATE_DISCONNECTED
    private var service: BluetoothGattService? = null
    /**
     * True only until the first XMW23 setup; clearing it sends every later discovery to the index
     * 0 branch.
     */
    private var getFirmwareVersionFlag = true
    private var readCharacteristic: BluetoothGattCharacteristic? = null
    private var writeCharacteristic: BluetoothGattCharacteristic? = null
    /**
     * Maps each descriptor written during setup to whether its write has succeeded; it is cleared
     * at each setup, so a new discovery starts tracking from scratch.
     */
    private val notificationDescriptors = mutableMapOf<UUID, Boolean>()
    private var commandReplyCallback: ICommandReplyCallback? = null

    fun setCommandReplyCallback(callback: ICommandReplyCallback?) {
        commandReplyCallback = callback
    }

    @SuppressLint("MissingPermission")
    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
        // On a failed status gatt is always closed, but listeners hear of it only when the new
        // state is disconnected.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                changeConnectionState(BluetoothProfile.STATE_DISCONNECTED)
            }
            gatt.close()
        } else {
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    changeConnectionState(BluetoothProfile.STATE_CONNECTED)
                    // The discovery result comes back through onServicesDiscovered, which runs
                    // setupGatt on success.
                    gatt.discoverServices()
                }
                BluetoothProfile.STATE_DISCONNECTED -> {
                    changeConnectionState(BluetoothProfile.STATE_DISCONNECTED)
                    gatt.close()
                }
                BluetoothProfile.STATE_CONNECTING -> {
                    changeConnectionState(BluetoothProfile.STATE_CONNECTING)
                    gatt.discoverServices()
                }
                BluetoothProfile.STATE_DISCONNECTING -> {
                    changeConnectionState(BluetoothProfile.STATE_DISCONNECTING)
                }
            }
        }
    }

    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            setupGatt(gatt)
        }
    }

    @SuppressLint("MissingPermission")
    private fun setupGatt(gatt: BluetoothGatt) {
        // This branch runs once per instance: it reads the index 1 characteristic, and
        // onCharacteristicRead then starts discovery again, which lands in the else branch.
        if (getFirmwareVersionFlag && deviceConfig.model == DeviceModel.XMW23) {
            val majorServiceUUID = deviceConfig.majorServiceUUID[1]
            val readCharacteristicUUID = deviceConfig.readCharacteristicUUID[1]
            val writeCharacteristicUUID = deviceConfig.writeCharacteristicUUID

            service = gatt.getService(majorServiceUUID)
            writeCharacteristic = service!!.getCharacteristic(writeCharacteristicUUID)
            readCharacteristic = service!!.getCharacteristic(readCharacteristicUUID)
            gatt.readCharacteristic(readCharacteristic)
            getFirmwareVersionFlag = false

            val enabledNotification = gatt.setCharacteristicNotification(readCharacteristic, true)
            if (enabledNotification) {
                setupGattNotificationDescriptors(gatt, readCharacteristic!!)
            }
        } else {
            // Only the service and read characteristic depend on the index; both branches share
            // the single write characteristic UUID.
            val majorServiceUUID = deviceConfig.majorServiceUUID[0]
            val readCharacteristicUUID = deviceConfig.readCharacteristicUUID[0]
            val writeCharacteristicUUID = deviceConfig.writeCharacteristicUUID

            service = gatt.getService(majorServiceUUID)
            writeCharacteristic = service!!.getCharacteristic(writeCharacteristicUUID)
            readCharacteristic = service!!.getCharacteristic(readCharacteristicUUID)

            val enabledNotification = gatt.setCharacteristicNotification(readCharacteristic, true)
            if (enabledNotification) {
                setupGattNotificationDescriptors(gatt, readCharacteristic!!)
            }
        }
    }

    override fun onReadRemoteRssi(gatt: BluetoothGatt?, rssi: Int, status: Int) {
        // RSSI is passed on only for a successful read, and connectDeviceCallback must be non-null
        // here.
        if (status == BluetoothGatt.GATT_SUCCESS) connectDeviceCallback!!.disRssi(rssi)
    }

    @SuppressLint("MissingPermission")
    private fun setupGattNotificationDescriptors(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic
    ) {
        val descriptorUUIDs = deviceConfig.notificationDescriptorUUIDs
        notificationDescriptors.clear()
        // With no descriptor UUIDs configured, every descriptor of the characteristic is written;
        // otherwise only the listed ones are.
        if (descriptorUUIDs.isEmpty()) {
            characteristic.descriptors.forEach { d ->
                setNotificationOnDescriptor(gatt, d)
            }
        } else {
            descriptorUUIDs.forEach { uuid ->
                characteristic
                    .getDescriptor(uuid)
                    .run { setNotificationOnDescriptor(gatt, this) }
            }
        }
    }

    @SuppressLint("MissingPermission")
    private fun setNotificationOnDescriptor(
        gatt: BluetoothGatt,
        descriptor: BluetoothGattDescriptor
    ) {
        // Marked false before the write, so onDescriptorWrite cannot report completion until this
        // descriptor's write succeeds.
        notificationDescriptors[descriptor.uuid] = false
        descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        gatt.writeDescriptor(descriptor)
    }

    override fun onDescriptorWrite(gatt: BluetoothGatt?, descriptor: BluetoothGattDescriptor?, status: Int) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (notificationDescriptors.containsKey(descriptor!!.uuid)) {
                notificationDescriptors[descriptor.uuid] = true
            }
            // Example: with descriptors A and B tracked, A's success leaves {A=true, B=false}, so
            // nothing is sent. B's success makes every value true and dispatches 4. If the map is
            // empty, any successful write counts as done.
            val writeAllDescriptorsDone = notificationDescriptors.values.contains(false).not()
            if (writeAllDescriptorsDone) {
                changeConnectionState(4)
            }
        }
    }

    @SuppressLint("MissingPermission")
    override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
        // UUIDs are compared by their string form against the index 1 read characteristic, the one
        // read during the XMW23 first pass.
        if (status == BluetoothGatt.GATT_SUCCESS && characteristic.uuid.toString() == deviceConfig.readCharacteristicUUID[1].toString()) {
            val value = characteristic.value
            connectDeviceCallback!!.disFirmwareRev(parseByteToASCII(value))
            // Starting discovery again calls setupGatt with the flag now false, so the normal
            // index 0 setup follows the firmware read.
            gatt.discoverServices()
        }
    }

    // The last byte of the value is left out.
    private fun parseByteToASCII(byteArray: ByteArray): String {
        var deviceInfo = ""
        // Example: bytes 65, 66, 0 give "AB". An empty array gives the range 0 until -1, which has
        // no values, so it returns "".
        for (i in 0 until byteArray.size - 1) {
            deviceInfo += byteArray[i].toPositiveInt().toChar()
        }
        return deviceInfo
    }

    override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
    }

    @SuppressLint("MissingPermission")
    override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
        // Each notification also asks for RSSI, which comes back through onReadRemoteRssi.
        gatt.readRemoteRssi()
        val data = characteristic.value
        dispatchCharacteristicValue(data)
    }

    /**
     * Internal so other session code can push a state that goes through the same dispatch path.
     */
    internal fun changeConnectionState(newState: Int) {
        connectionState = newState
        dispatchConnectionState()
    }

    private fun dispatchConnectionState() {
        connectDeviceCallback?.onConnectionStateChange(connectionState)
    }

    fun getService(): BluetoothGattService? = service

    fun getReadCharacteristic(): BluetoothGattCharacteristic? = readCharacteristic

    fun getWriteCharacteristic(): BluetoothGattCharacteristic? = writeCharacteristic

    private fun dispatchCharacteristicValue(data: ByteArray) {
        // Data is dropped when no reply callback has been set.
        commandReplyCallback?.receiveRawData(data)
    }

}

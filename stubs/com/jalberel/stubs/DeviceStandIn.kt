/*
 * Stand-in for a BLE pulse-measuring device, not a device: the common part of the AC01, JM1300 and
 * XMW23 stand-ins. It sits on Robolectric's Bluetooth shadows: it advertises to the scans that the
 * library started, answers a GATT connection with its services, and answers the frames written to
 * it with notifications computed from its own state. Callbacks reach the library on the main
 * looper, as a real stack delivers them later than the call that caused them. As on the platform,
 * a write goes through only while the link is up, from the connection's answer until the library
 * disconnects; a write before that, after it, or on a client closed before the answer returns
 * false, and the device neither records nor answers it.
 */
package com.jalberel.stubs

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID

abstract class DeviceStandIn(
    val name: String,
    val address: String,
    private val rssi: Int,
    private val advertisedServiceUUID: UUID,
    private val notifyingCharacteristicUUID: UUID
) {
    val bluetoothDevice: BluetoothDevice = ShadowBluetoothDevice.newInstance(address)

    /** Every frame the library wrote to the device, in order. */
    val writtenFrames = mutableListOf<ByteArray>()

    /** How long the device takes to confirm a write. */
    var writeConfirmDelayMillis = 0L

    /** How many stream frames travel in one notification, as over a link with a larger MTU. */
    var framesPerNotification = 1

    protected val handler = Handler(Looper.getMainLooper())
    private val droppedPackets = mutableSetOf<Int>()
    private var gatt: BluetoothGatt? = null
    private var client: BluetoothGattCallback? = null
    private var notifyingCharacteristic: BluetoothGattCharacteristic? = null

    init {
        shadowOf(bluetoothDevice).setName(name)
        shadowOf(bluetoothDevice).setGattConnectionInterceptor { onNewGattConnection(it) }
    }

    /** The GATT services of a new connection. */
    protected abstract fun buildServices(): List<BluetoothGattService>

    /** Acts on a frame the library wrote. */
    protected abstract fun onFrameWritten(frame: ByteArray)

    /** The next frame of the running stream, or null when the stream has ended. */
    protected abstract fun nextStreamFrame(): ByteArray?

    /** Packets with these numbers (counted from 0 in each stream) are lost on the air. */
    fun dropPacket(vararg packetNumbers: Int) {
        packetNumbers.forEach { droppedPackets.add(it) }
    }

    protected fun isDropped(packetNumber: Int) = packetNumber in droppedPackets

    /** Sends one advertisement, with or without its service UUID, to every scan whose filters accept it. */
    @JvmOverloads
    fun advertise(listsServiceUUID: Boolean = true) {
        val result = ScanResult(bluetoothDevice, ScanRecord.parseFromBytes(advertisingData(listsServiceUUID)), rssi,
            SystemClock.elapsedRealtimeNanos())
        val scanner = BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner
        shadowOf(scanner).activeScans
            .filter { scan -> scan.scanFilters().isEmpty() || scan.scanFilters().any { it.matches(result) } }
            .forEach { it.scanCallback()?.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
    }

    /** Flags, the service UUID and the complete local name, as advertising data structures. */
    private fun advertisingData(listsServiceUUID: Boolean): ByteArray {
        val uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(advertisedServiceUUID.leastSignificantBits)
            .putLong(advertisedServiceUUID.mostSignificantBits).array()
        val nameBytes = name.toByteArray()
        return byteArrayOf(2, 0x01, 0x06) +
            (if (listsServiceUUID) byteArrayOf((uuid.size + 1).toByte(), 0x07) + uuid else byteArrayOf()) +
            byteArrayOf((nameBytes.size + 1).toByte(), 0x09) + nameBytes
    }

    private fun onNewGattConnection(newGatt: BluetoothGatt) {
        val shadowGatt = shadowOf(newGatt)
        client = shadowGatt.gattCallback
        gatt = newGatt
        shadowGatt.setGattCallback(deviceSide)
        shadowGatt.setRssi(rssi)
        buildServices().forEach { service ->
            shadowGatt.addDiscoverableService(service)
            service.getCharacteristic(notifyingCharacteristicUUID)?.let {
                notifyingCharacteristic = it
                shadowGatt.allowCharacteristicNotification(it)
            }
        }
        // No write goes through before the answer, and a client closed before it hears nothing.
        shadowGatt.setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_DEVICE_NOT_CONNECTED)
        handler.postDelayed({
            if (!shadowGatt.isClosed) {
                shadowGatt.setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS)
                shadowGatt.notifyConnection(address)
            }
        }, CONNECTION_DELAY_MILLIS)
    }

    /** Sends a notification, if the library enabled notifications on the characteristic. */
    protected fun notify(frame: ByteArray) {
        val characteristic = notifyingCharacteristic ?: return
        val descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG) ?: return
        if (!BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE.contentEquals(descriptor.value)) return
        characteristic.value = frame
        client?.onCharacteristicChanged(gatt, characteristic)
    }

    private val streamTick = object : Runnable {
        override fun run() {
            var frame = nextStreamFrame() ?: return
            repeat(framesPerNotification - 1) { nextStreamFrame()?.let { frame += it } }
            // Scheduled first, so that a stop the frame provokes cancels it.
            handler.postDelayed(this, FRAME_INTERVAL_MILLIS)
            notify(frame)
        }
    }

    protected fun startStream() {
        handler.removeCallbacks(streamTick)
        handler.postDelayed(streamTick, FRAME_INTERVAL_MILLIS)
    }

    protected fun stopStream() {
        handler.removeCallbacks(streamTick)
    }

    /** The device's side of the GATT link: it sees each call the library makes, then answers. */
    private val deviceSide = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                stopStream()
                shadowOf(gatt).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_DEVICE_NOT_CONNECTED)
            }
            handler.post { client?.onConnectionStateChange(gatt, status, newState) }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            handler.post { client?.onServicesDiscovered(gatt, status) }
        }

        override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray, status: Int) {
            onCharacteristicRead(gatt, characteristic, status)
        }

        @Deprecated("Deprecated in Java")
        override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            handler.post { client?.onCharacteristicRead(gatt, characteristic, status) }
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            val frame = characteristic.value.copyOf()
            writtenFrames.add(frame)
            onFrameWritten(frame)
            handler.postDelayed({ client?.onCharacteristicWrite(gatt, characteristic, status) }, writeConfirmDelayMillis)
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            handler.post { client?.onDescriptorWrite(gatt, descriptor, status) }
        }

        override fun onReadRemoteRssi(gatt: BluetoothGatt, rssi: Int, status: Int) {
            handler.post { client?.onReadRemoteRssi(gatt, rssi, status) }
        }
    }

    companion object {
        /** How long the device takes to answer a connection. */
        private const val CONNECTION_DELAY_MILLIS = 50L

        /** Time between two streamed frames. */
        private const val FRAME_INTERVAL_MILLIS = 20L

        val CLIENT_CHARACTERISTIC_CONFIG: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        /** A primary service with a notifying characteristic (with its 0x2902 descriptor) and a written one. */
        fun service(serviceUUID: UUID, notifyUUID: UUID, writeUUID: UUID): BluetoothGattService {
            val service = BluetoothGattService(serviceUUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
            val notifying = BluetoothGattCharacteristic(notifyUUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ)
            notifying.addDescriptor(BluetoothGattDescriptor(CLIENT_CHARACTERISTIC_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE))
            service.addCharacteristic(notifying)
            service.addCharacteristic(BluetoothGattCharacteristic(writeUUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE))
            return service
        }

        /** Three big-endian bytes of a point or reading. */
        fun threeBytes(value: Int) = byteArrayOf((value shr 16).toByte(), (value shr 8).toByte(), value.toByte())
    }
}

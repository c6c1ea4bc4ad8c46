/*
 * Turns Android BLE scan results into Device objects for the SDK's scan callback. Each advertised
 * service UUID picks the first factory whose config lists it; that factory builds a Device, and
 * the config's filter decides whether it is reported. Results are dropped early when no callback
 * was given or the result has no scan record.
 */
package com.jalberel.bluetooth.session

import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import com.jalberel.bluetooth.log.LoggerManager

internal class BleScanCallbackImpl(
    private val deviceFactoryList: List<IDeviceFactory>,
    private val deviceScanCallback: IDeviceScanCallback?
) : ScanCallback() {
    private val logger = LoggerManager.getLogger()

    override fun onScanResult(callbackType: Int, result: ScanResult) {
        if (deviceScanCallback == null) return
        if (result.scanRecord == null) return
        logger.info("DeviceName=${result.device.name} DeviceMac=${result.device.address}")
        // A device that advertises several UUIDs, each matching a factory, is built, filtered and
        // can be reported once per matching UUID.
        result.scanRecord!!.serviceUuids?.forEach { parcelUUID ->
            deviceFactoryList
                .find { parcelUUID in it.deviceConfig.serviceUUIDs }
                ?.run {
                    val device = createDevice(result)
                    val filter = this.deviceConfig.filter
                    // Only devices that pass the matching factory's own filter reach
                    // onDeviceDiscovered; a device that fails it is built and then dropped.
                    if (filter.match(device)) {
                        dispatchDevice(device)
                        logger.info("Match Device: DeviceName=${result.device.name} DeviceMac=${result.device.address}")
                    }
                }
        }
    }

    override fun onScanFailed(errorCode: Int) {
        LoggerManager.getLogger().error("Scan Device Failed.")
    }

    private fun dispatchDevice(device: Device) {
        deviceScanCallback?.onDeviceDiscovered(device)
    }
}

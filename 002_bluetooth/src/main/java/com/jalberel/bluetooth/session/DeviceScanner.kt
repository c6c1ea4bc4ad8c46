/*
 * Scans over BLE for the chosen device models. create builds one factory per requested model and,
 * when given a filter, sets it on each factory's config. startScan turns every factory's service
 * UUIDs into scan filters and passes the factories and the caller's callback to a
 * BleScanCallbackImpl, which reports discovered devices. Only one scan callback is held at a time,
 * and stopScan must pass that same instance back to the scanner.
 */
package com.jalberel.bluetooth.session

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanSettings
import android.content.Context
import com.jalberel.bluetooth.session.vendor.acare.AcareDeviceFactory
import com.jalberel.bluetooth.session.vendor.berry.BerryDeviceFactory
import com.jalberel.bluetooth.session.vendor.seedmorn.SeedmornDeviceFactory
import java.util.ArrayList

class DeviceScanner private constructor(private val context: Context,private val deviceFactoryList: List<IDeviceFactory>) {

    /**
     * This is null on hardware without Bluetooth, so each method checks it before use.
     */
    private var bleAdapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()
    private var currentBleScanCallback: BleScanCallbackImpl? = null

    companion object {
        fun create(
            context: Context,
            deviceModelList: List<DeviceModel>,
            filter: IDeviceFilter?
        ): DeviceScanner {
            val deviceFactoryList = mutableListOf<IDeviceFactory>()
            // A model listed twice yields two factories, so its service UUIDs appear twice in the
            // scan filters.
            deviceModelList.forEach {
                when (it) {
                    DeviceModel.AC01 -> deviceFactoryList.add(AcareDeviceFactory().apply {
                        // With a null filter, the factory keeps the filter from its own config.
                        if (filter != null) deviceConfig.filter = filter
                    })
                    DeviceModel.XMW23 -> deviceFactoryList.add(SeedmornDeviceFactory().apply {
                        if (filter != null) deviceConfig.filter = filter
                    })
                    DeviceModel.JM1300 -> deviceFactoryList.add(BerryDeviceFactory().apply {
                        if (filter != null) deviceConfig.filter = filter
                    })
                }
            }

            return DeviceScanner(context, deviceFactoryList)
        }
    }

    /**
     * Returns false when there is no adapter, Bluetooth is off, or classic discovery is running.
     * In each of these cases startScan returns without scanning.
     */
    fun isAvailable(): Boolean {
        return when {
            bleAdapter == null -> false
            !bleAdapter!!.isEnabled -> false
            bleAdapter!!.isDiscovering -> false
            else -> true
        }
    }


    fun startScan(deviceScanCallback: IDeviceScanCallback) {
        if (!isAvailable()) return
        bleAdapter?.let {
            val scanFilterList: MutableList<ScanFilter> = ArrayList()
            // Every factory contributes all of its service UUIDs, each becoming its own filter.
            // The platform reports a result that matches any one of them.
            val deviceUUIDList = deviceFactoryList.flatMap {
                it.deviceConfig.serviceUUIDs
            }
            deviceUUIDList.forEach {
                val scanFilter: ScanFilter =
                    ScanFilter.Builder()
                        .setServiceUuid(it)
                        .build()
                scanFilterList.add(scanFilter)
            }

            // A report delay of 0 delivers each result as soon as it is found, instead of in
            // batches.
            val scanSettings = ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
                .setReportDelay(0)
                .build()
            // A scan still running is stopped first. The new callback is kept so stopScan passes the
            // same instance the scanner registered.
            stopScan()
            currentBleScanCallback = BleScanCallbackImpl(deviceFactoryList, deviceScanCallback)
            it.bluetoothLeScanner.startScan(scanFilterList, scanSettings, currentBleScanCallback)
        }
    }

    fun stopScan() {
        bleAdapter?.let {
            currentBleScanCallback?.let { bleScanCallback ->
                it.bluetoothLeScanner.stopScan(bleScanCallback)
                // The callback is cleared, so calling stopScan again does nothing.
                currentBleScanCallback = null
            }
        }
    }
}

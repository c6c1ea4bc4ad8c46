/*
 * Receives each device that a scan discovers.
 */
package com.jalberel.bluetooth.session

interface IDeviceScanCallback {
    fun onDeviceDiscovered(device: Device)
}

/*
 * Receives connection state changes, the firmware revision and the signal strength.
 */
package com.jalberel.bluetooth.session

interface IConnectDeviceCallback {

    fun onConnectionStateChange(newState: Int)
    fun disFirmwareRev(firmwareRev: String?)
    fun disRssi(rssi: Int?)
}

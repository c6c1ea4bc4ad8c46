/*
 * Decides whether a discovered device is accepted.
 */
package com.jalberel.bluetooth.session

interface IDeviceFilter {
    fun match(device: Device): Boolean
}

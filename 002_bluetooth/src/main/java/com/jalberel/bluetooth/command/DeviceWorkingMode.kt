/*
 * Working modes a device can be switched to by set-mode commands.
 */
package com.jalberel.bluetooth.command

enum class DeviceWorkingMode {
    FACTORY_MODE,
    MAINTENANCE_MODE,
    USER_MODE
}

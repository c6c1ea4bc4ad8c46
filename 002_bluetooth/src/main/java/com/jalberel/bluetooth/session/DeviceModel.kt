/*
 * Lists the supported device models; each one selects its own device factory and default config.
 */
package com.jalberel.bluetooth.session

enum class DeviceModel {
    XMW23,
    AC01,
    JM1300
}

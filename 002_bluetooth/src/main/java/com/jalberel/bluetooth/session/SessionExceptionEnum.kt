/*
 * Names session failures; a name becomes a SessionException message.
 */
package com.jalberel.bluetooth.session

enum class SessionExceptionEnum {
    FAIL_TO_CONNECT_DEVICE
}

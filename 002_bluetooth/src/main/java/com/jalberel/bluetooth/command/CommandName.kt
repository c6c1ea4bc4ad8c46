/*
 * Names every command and reply the library knows; a builder maps each name to its device code or
 * reports it unsupported.
 */
package com.jalberel.bluetooth.command

enum class CommandName {
    UNKNOWN_COMMAND,
    PING,
    START_PULSE_TEST,
    STOP_PULSE_TEST,
    SHOW_HEART_RATE,
    GET_PIN,
    SET_PIN,
    GET_SN,
    SET_SN,
    GET_DEVICE_MODE,
    SET_DEVICE_MODE,
    GET_FIRMWARE_VERSION,
    GET_DEVICE_MODEL,
    GET_DEVICE_RANDOM_NUMBER,
    RESET_DEVICE,
    GET_SPO,
    PULSE_TEST_ERROR_REPLY,
    PULSE_TEST_REPORT_DATA_REPLY,
    ERROR_REPLY
}

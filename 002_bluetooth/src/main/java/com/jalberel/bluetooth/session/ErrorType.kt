/*
 * Enumerates failures in packet delivery, pulse data collection and tests, heart-rate commands and
 * reply parsing. Each entry carries a readable message that matches its name.
 */
package com.jalberel.bluetooth.session

enum class ErrorType(val errorMsg:String) {

    LOSE_OF_PACKET("lose of packet"),

    EXCEPTION_PULSE_DATA_IS_OUT_OF_EXPECTED_NUMBER("exception pulse data is out of expected number"),
    UNABLE_TO_START_NEW_PULSE_TEST_WHILE_COLLECTING_DATA("unable to start new pulse test while collecting data"),

    FAILED_TO_SEND_START_PULSE_TEST_COMMAND("failed to send start pulse test command"),
    FAILED_TO_SEND_STOP_PULSE_TEST_COMMAND("failed to send stop pulse test command"),


    INVALID_PULSE_HEART_RATE("invalid pulse heart rate"),

    FAILED_TO_SEND_HEART_RATE_COMMAND("failed to send heart rate command"),

    FAILED_TO_PARSE_COMMAND_REPLY("failed to parse command reply")
}

package com.jalberel.bluetooth;

import android.support.annotation.NonNull;

/**
 * CommandParser parses intercepted raw data and build {@code CommandResult} instances.
 *
 * High level BLE communication specs :
 * <p>
 * Data Structure: raw_data = [heading (1 byte) + request/data identity (1 byte) +
 * length of data (1 byte) + data + ending_separator (1 byte) + checksum (1 byte)]
 *
 * Raw data sent from the device to the app contains the direction byte 0xA5. The request/data
 * identity refers to the kind of result (measurement data or exception on measurement).
 *
 * Derived field and output data :
 *
 * {@link CommandResult} a data structure of parsed result
 *
 * CommandResult.name : name of parsed result, it expresses the struct of output payload, and
 * will relate to parsed payload, for example: {@code CommandResultPayloadParser.parseData(payload)}
 *
 * CommandResult.payload : IR 5160 exception on measurement (data included warning code)
 * or measurement data per static class related field.
 *
 * CommandResult.rawData : raw data as received from the device.
 *
 */
public class CommandResultParser {
    // Be careful about using those magic numbers and strings
    public static final int COMMUNICATION_DIRECTION_VALUE_DEVICE_TO_APP = 0xA5;

    public static final byte COMMAND_IDENTITY_IR5160_MEASUREMENT_DATA = 0x60;
    public static final byte COMMAND_IDENTITY_EXCEPTION_ON_MEASUREMENT = 0x70;
    public static final byte COMMAND_IDENTITY_UNKNOWN = 0x00;

    public static final String COMMAND_NAME_IR5160_MEASUREMENT_DATA = "Measure";
    public static final String COMMAND_NAME_EXCEPTION_ON_MEASUREMENT = "Exception";
    public static final String COMMAND_NAME_UNKNOWN = "Unknown";

    /**
     * Parse the command result raw data (data packet) to a structural data variable - {@code CommandResult}.
     *
     * @param rawData BLE device transmitted raw data
     * @return command result object
     * @see CommandResult
     * @see CommandResultPayloadParser
     */
    @NonNull
    public static CommandResult fromRawData(byte[] rawData) {
        byte identity = (rawData != null && rawData.length > 1) ? rawData[1] : COMMAND_IDENTITY_UNKNOWN;
        String name = getCommandResultNameByIdentity(identity);

        byte[] payload = getCommandResultPayloadFromRawData(rawData);

        return new CommandResult(rawData, name, payload);
    }

    private static int getCommunicationDirectionIdentityByteIndex(byte[] rawData) {
        int lengthOfRawData = rawData.length;
        for (int i = lengthOfRawData - 1; i >= 0; i--) {
            int data = (rawData[i] & 0xFF);
            if (data == COMMUNICATION_DIRECTION_VALUE_DEVICE_TO_APP) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Locate valid measurement data or exception (related to measure) information from raw data
     *
     * @param rawData BLE device transmitted raw data
     * @return fragment data including status code, various measurement category and value
     * @see CommandResultPayloadParser
     */
    private static byte[] getCommandResultPayloadFromRawData(byte[] rawData) {
        if (rawData == null) {
            return new byte[0];
        }
        int index = getCommunicationDirectionIdentityByteIndex(rawData);
        if (index != -1) {
            int lengthOfPayload;
            byte actualPayload[];
            switch (rawData[1]) {
                case COMMAND_IDENTITY_IR5160_MEASUREMENT_DATA:
                    final int IR5160_HOT_FIX_COUNTER_CHECKSUM_POSITION = 18;
                    if (rawData.length == IR5160_HOT_FIX_COUNTER_CHECKSUM_POSITION) {
                        // 18-byte packets keep the last byte in the payload
                        lengthOfPayload = rawData.length - 3;
                        actualPayload = new byte[lengthOfPayload];
                        System.arraycopy(rawData, 2, actualPayload, 0, actualPayload.length);
                        break;
                    }
                    lengthOfPayload = rawData.length - 4;
                    if (lengthOfPayload < 0) {
                        return new byte[0];
                    }
                    actualPayload = new byte[lengthOfPayload];
                    System.arraycopy(rawData, 2, actualPayload, 0, actualPayload.length);
                    break;
                default:
                    lengthOfPayload = rawData.length - 5;
                    if (lengthOfPayload < 0) {
                        return new byte[0];
                    }
                    actualPayload = new byte[lengthOfPayload];
                    System.arraycopy(rawData, 3, actualPayload, 0, actualPayload.length);
                    break;
            }

            return actualPayload;
        }
        return new byte[0];
    }

    static boolean checksumRawData(byte[] rawData) {
        return true;
    }

    static byte getCommandResultIdentityFromName(String name) {
        switch (name) {
            case COMMAND_NAME_IR5160_MEASUREMENT_DATA:
                return COMMAND_IDENTITY_IR5160_MEASUREMENT_DATA;
            case COMMAND_NAME_EXCEPTION_ON_MEASUREMENT:
                return COMMAND_IDENTITY_EXCEPTION_ON_MEASUREMENT;
            default:
                return COMMAND_IDENTITY_UNKNOWN;
        }
    }

    private static String getCommandResultNameByIdentity(byte identity) {
        switch (identity) {
            case COMMAND_IDENTITY_IR5160_MEASUREMENT_DATA:
                return COMMAND_NAME_IR5160_MEASUREMENT_DATA;
            case COMMAND_IDENTITY_EXCEPTION_ON_MEASUREMENT:
                return COMMAND_NAME_EXCEPTION_ON_MEASUREMENT;
            default:
                return COMMAND_NAME_UNKNOWN;
        }
    }
}

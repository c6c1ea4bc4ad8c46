package com.jalberel.bluetooth;

/**
 * CommandBuilder is a static class to build request commands that clients to send to BLE server.
 *
 * Client can use the supplied commands buildMeasureCommand, buildStopMeasureCommand,
 * buildStopErrorMeasureCommand and buildHeartRateCommand.
 *
 * @see #buildMeasureCommand
 * @see #buildHeartRateCommand
 * @see #buildStopMeasureCommand
 *
 */
public class CommandBuilder {
    // Be careful about using those magic numbers and strings
    private static final int HEADING = 81;
    private static final int ENDING_SEPARATOR = 163;
    public static final byte HEART_COMMAND = 105;
    public static final byte STOP_COMMAND = 71;
    public static final byte MEASURE_COMMAND = 58;
    public static final byte UNKNOWN_COMMAND = 0;
    public static final String HEART_NAME = "Heart";
    public static final String STOP_NAME = "Stop";
    public static final String MEASURE_NAME = "Measure";
    public static final String UNKNOWN_NAME = "Unknown";

    /**
     * Build a measurement command, all raw data are hard-coded.
     *
     * @return A new constructed {@code Command}
     */
    public static Command buildMeasureCommand() {
        byte[] rawData = new byte[] {HEADING, MEASURE_COMMAND, 0x04, 0x00, 0x00, 0x00, (byte) 0xA5, 0x34};
        return new Command(MEASURE_NAME, rawData);
    }

    /**
     * Build a stop measurement command with a payload of 0.
     *
     * @return A new constructed {@code Command}.
     */
    public static Command buildStopMeasureCommand() {
        byte[] payload = {0};
        return new Command(STOP_NAME, buildRawData(STOP_COMMAND, payload));
    }

    /**
     * Build a stop measurement command with status code of 1.
     *
     * @return A new constructed {@code Command}.
     */
    public static Command buildStopErrorMeasureCommand() {
        byte[] payload = {1};
        return new Command(STOP_NAME, buildRawData(STOP_COMMAND, payload));
    }

    /**
     * Build a heart rate command whose payload is the given average heart rate.
     *
     * @return A new constructed {@code Command}
     */
    public static Command buildHeartRateCommand(int averageHeartRate) {
        byte[] payload = {(byte) averageHeartRate};
        return new Command(HEART_NAME, buildRawData(HEART_COMMAND, payload));
    }


    /**
     * Build raw data of command.
     *
     * byte 0 : 0x51 : heading, fixed value
     * byte 1 : identity of request/data
     * byte 2 : length of payload
     * next bytes : payload
     * then : 0xA3 : ending separator, fixed value
     * last byte : checksum, the low byte of the sum of all preceding bytes
     *
     * @param identity identity of request/data
     * @param payload content of request/data
     * @return calculated raw data of command
     */
    private static byte[] buildRawData(byte identity, byte[] payload) {
        int offset = 5;
        byte[] rawData = new byte[payload.length + offset];
        rawData[0] = HEADING;
        rawData[1] = identity;
        rawData[2] = (byte) payload.length;
        System.arraycopy(payload, 0, rawData, 3, payload.length);
        rawData[payload.length + 3] = (byte) ENDING_SEPARATOR;

        // checksum keeps only the low byte of the sum
        int sum = 0;
        sum = sum + HEADING + identity + payload.length;
        for (byte b : payload) {
            sum = sum + b;
        }
        sum = sum + ENDING_SEPARATOR;
        byte chksum = (byte) (sum % 256);
        rawData[payload.length + 4] = chksum;
        return rawData;
    }

    static byte convertNameToIdentity(String name){
        switch (name){
            case (HEART_NAME):
                return CommandBuilder.HEART_COMMAND;
            case (STOP_NAME):
                return CommandBuilder.STOP_COMMAND;
            case (MEASURE_NAME):
                return CommandBuilder.MEASURE_COMMAND;
            default:
                return CommandBuilder.UNKNOWN_COMMAND;
        }
    }

    static String convertIdentityToName(byte identity){
        switch (identity){
            case (MEASURE_COMMAND):
                return MEASURE_NAME;
            case (STOP_COMMAND):
                return STOP_NAME;
            case (HEART_COMMAND):
                return HEART_NAME;
            default:
                return UNKNOWN_NAME;
        }
    }
}

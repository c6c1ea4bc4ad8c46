package com.jalberel.bluetooth;

import com.jalberel.bluetooth.command.vendor.seedmorn.SeedmornUtils;

/**
 * CommandResultPayloadParser reads the payload of a {@code CommandResult}.
 *
 * Measurement data is a run of 3-byte big-endian readings, each the beat-to-beat interval in
 * milliseconds.
 */
public class CommandResultPayloadParser {
    private static final int READING_BYTE_COUNT = 3;

    /**
     * @return two lower-case hex digits for each byte
     */
    public static String byteArrayToHex(byte[] bytes) {
        StringBuilder stringBuilder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            stringBuilder.append(String.format("%02x", b & 0xFF));
        }
        return stringBuilder.toString();
    }

    /**
     * @return one heart rate for each whole reading of the payload, 0 for a reading of 0
     */
    public static int[] convertCommandResultToHeartRate(CommandResult commandResult) {
        byte[] payload = commandResult.getPayload();
        int[] heartRates = new int[payload.length / READING_BYTE_COUNT];
        for (int i = 0; i < heartRates.length; i++) {
            int offset = i * READING_BYTE_COUNT;
            int value = ((payload[offset] & 0xFF) << 16) | ((payload[offset + 1] & 0xFF) << 8) | (payload[offset + 2] & 0xFF);
            heartRates[i] = SeedmornUtils.getSeedmornUtils().getHeartRate(value);
        }
        return heartRates;
    }
}

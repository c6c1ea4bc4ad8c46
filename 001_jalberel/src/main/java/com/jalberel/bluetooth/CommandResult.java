package com.jalberel.bluetooth;

/**
 * CommandResult is a data structure of a parsed frame received from the BLE server, built by
 * {@code CommandResultParser.fromRawData}.
 *
 * @see CommandResultParser
 */
public class CommandResult {
    private final byte[] rawData;
    private final String name;
    private final byte[] payload;

    CommandResult(byte[] rawData, String name, byte[] payload) {
        this.rawData = rawData;
        this.name = name;
        this.payload = payload;
    }

    public byte[] getRawData() {
        return rawData;
    }

    public String getName() {
        return name;
    }

    public byte[] getPayload() {
        return payload;
    }
}

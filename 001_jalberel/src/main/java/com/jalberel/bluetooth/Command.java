package com.jalberel.bluetooth;

/**
 * Command class is a data structure and used to send to BLE server.
 *
 * You can directly create a command with the help of appropriate {@code CommandBuilder} commands.
 */
public class Command {
    private final byte[] rawData;
    private final String name;

    Command(String name, byte[] rawData) {
        this.rawData = rawData;
        this.name = name;
    }

    byte[] getRawData() {
        return rawData;
    }

    public String getName() {
        return name;
    }
}

package com.jalberel.bluetooth.exception;

import com.jalberel.bluetooth.CommandResult;

/**
 * Represents an invalid command result payload.
 */
public class InvalidPayloadException extends Exception {

    private final static String Invalid_Payload = "Invalid command result payload";

    /**
     * Holds the whole CommandResult rather than the payload alone.
     */
    private final CommandResult commandResult;

    public InvalidPayloadException(CommandResult commandResult) {
        super(Invalid_Payload);
        this.commandResult = commandResult;
    }

    /**
     * @return command result with the invalid payload
     */
    public CommandResult getCommandResult() {
        return commandResult;
    }
}

/*
 * Checked exception with a fixed data-validation message that also carries the CommandResult that
 * failed, so a handler can inspect it through getCommandResult.
 */
package com.jalberel.bluetooth.exception;

import com.jalberel.bluetooth.CommandResult;

/**
 * Represents invalid checksum of command result data.
 */
public class InvalidCommandResultDataException extends Exception {

    private final static String Command_Callback_Data_Checksum_Error = "Command callback data validation errors";

    private final CommandResult commandResult;

    /**
     * The result is stored as given, without checks.
     */
    public InvalidCommandResultDataException(CommandResult commandResult) {
        super(Command_Callback_Data_Checksum_Error);
        this.commandResult = commandResult;
    }

    /**
     * @return invalid command result payload
     */
    public CommandResult getCommandResult() {
        return commandResult;
    }
}

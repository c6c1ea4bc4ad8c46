/*
 * Checked exception with a fixed message that keeps the unexpected CommandResult, available
 * through getCommandResult.
 */
package com.jalberel.bluetooth.exception;

import com.jalberel.bluetooth.CommandResult;

/**
 * Represents an unexpected command result.
 */
public class UnexpectedCommandResultException extends Exception {

    private final static String Unexpected_Result = "Unexpected command result";

    private final CommandResult commandResult;

    /**
     * The result is stored as given, without checks.
     */
    public UnexpectedCommandResultException(CommandResult commandResult) {
        super(Unexpected_Result);
        this.commandResult = commandResult;
    }

    /**
     * @return unexpected command result.
     */
    public CommandResult getCommandResult() {
        return commandResult;
    }
}

package com.jalberel.bluetooth.exception;

/**
 * Represents Timeout exception of executing command
 */
public class ExecuteCommandTimeoutException extends Exception {

    private final static String Execute_Command_Timeout = "Command execution is timeout";

    private final String name;
    private final int tickSeconds;

    /**
     * The command name and timeout are not part of getMessage(); read them through the getters.
     */
    public ExecuteCommandTimeoutException(String name, int tickSeconds) {
        super(Execute_Command_Timeout);
        this.name = name;
        this.tickSeconds = tickSeconds;
    }

    /**
     * @return name of the executing command.
     */
    public String getName() {
        return name;
    }

    /**
     * @return timeout value of executing command in seconds.
     */
    public int getTickSeconds() {
        return tickSeconds;
    }
}

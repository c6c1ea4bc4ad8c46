package com.jalberel.bluetooth;

/**
 * BleLogger is responsible for logging information during bluetooth communication.
 *
 * Framework will provide one logger implementation by default.
 *
 */
public interface BleLogger {

	void info(String message);

	void debug(String message);

	void verbose(String message);

	void warn(String message);

	void error(String message);
}

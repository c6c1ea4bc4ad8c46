/*
 * Keeps one process-wide BleLogger: setLogger replaces it, and getLogger creates a DefaultLogger
 * on first use if none was set.
 */
package com.jalberel.bluetooth.log

import com.jalberel.bluetooth.BleLogger

internal object LoggerManager {

    private var loggerInstance: BleLogger? = null

    fun setLogger(log: BleLogger) {
        loggerInstance = log
    }

    fun getLogger(): BleLogger {
        if (loggerInstance == null) {
            loggerInstance = DefaultLogger()
        }
        return loggerInstance as BleLogger
    }
}

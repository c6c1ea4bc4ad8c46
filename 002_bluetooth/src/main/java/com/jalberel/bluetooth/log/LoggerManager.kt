package com.jalberel.bluetooth.log

internal object LoggerManager {

    private var loggerInstance: ILogger? = null

    fun setLogger(log: ILogger) {
        loggerInstance = log
    }

    /**
     * Falls back to DefaultLogger on first use when setLogger was never called.
     */
    fun getLogger(): ILogger {
        if (loggerInstance == null) {
            loggerInstance = DefaultLogger()
        }
        return loggerInstance as ILogger
    }
}

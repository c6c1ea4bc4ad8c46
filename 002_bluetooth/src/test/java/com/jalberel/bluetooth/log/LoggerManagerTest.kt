/*
 * Checks that LoggerManager starts with DefaultLogger, which sends each level to the Android log
 * under DefaultLogger.TAG, and that setLogger swaps in a client's BleLogger.
 */
package com.jalberel.bluetooth.log

import android.util.Log
import com.jalberel.bluetooth.BleLogger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class LoggerManagerTest {

    @Test
    fun defaultLoggerWritesToAndroidLogUntilAnotherIsSet() {
        val logger = LoggerManager.getLogger()
        logger.verbose("v")
        logger.debug("d")
        logger.info("i")
        logger.warn("w")
        logger.error("e")

        // ShadowLog keeps every Log call with its level and message, so this also pins the call
        // order and that each method maps to its own level.
        assertEquals(listOf(Log.VERBOSE to "v", Log.DEBUG to "d", Log.INFO to "i", Log.WARN to "w", Log.ERROR to "e"),
            ShadowLog.getLogsForTag(DefaultLogger.TAG).map { it.type to it.msg })

        val client = object : BleLogger {
            override fun info(message: String) {}
            override fun debug(message: String) {}
            override fun verbose(message: String) {}
            override fun warn(message: String) {}
            override fun error(message: String) {}
        }
        LoggerManager.setLogger(client)
        assertSame(client, LoggerManager.getLogger())
        // LoggerManager keeps the logger between calls, so the default is put back for later
        // tests.
        LoggerManager.setLogger(DefaultLogger())
    }
}

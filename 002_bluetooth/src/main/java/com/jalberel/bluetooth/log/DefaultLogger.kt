package com.jalberel.bluetooth.log

import android.annotation.SuppressLint
import android.util.Log
import com.jalberel.bluetooth.BleLogger

/**
 * BleLogger that sends every level to Android's Log under one fixed tag, so all SDK output can be
 * filtered by TAG.
 */
@SuppressLint("LogNotTimber")
internal class DefaultLogger : BleLogger {
    companion object {
        const val TAG = "JINMU_BLE_SDK"
    }
    override fun verbose(message: String) {
        Log.v(TAG, message)
    }

    override fun debug(message: String) {
        Log.d(TAG, message)
    }

    override fun info(message: String) {
        Log.i(TAG, message)
    }

    override fun warn(message: String) {
        Log.w(TAG, message)
    }

    override fun error(message: String) {
        Log.e(TAG, message)
    }
}

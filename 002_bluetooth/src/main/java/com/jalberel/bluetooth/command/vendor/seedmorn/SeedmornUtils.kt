package com.jalberel.bluetooth.command.vendor.seedmorn

/**
 * Converts the XMW23's readings. Each reading is one 3-byte big-endian value: the beat-to-beat
 * interval in milliseconds.
 */
class SeedmornUtils private constructor() {

    /**
     * 60000 / interval beats per minute; a reading of 0 gives 0, which every caller skips.
     */
    fun getHeartRate(value: Int): Int {
        return if (value == 0) 0 else 60000 / value
    }

    companion object {
        private val seedmornUtils = SeedmornUtils()

        @JvmStatic
        fun getSeedmornUtils(): SeedmornUtils = seedmornUtils
    }
}

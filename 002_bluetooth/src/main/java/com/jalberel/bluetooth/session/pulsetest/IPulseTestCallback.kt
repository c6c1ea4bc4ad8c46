/*
 * Callback contract through which a pulse test reports progress, its final result or an error.
 */
package com.jalberel.bluetooth.session.pulsetest

import com.jalberel.bluetooth.session.ErrorType

interface IPulseTestCallback {
    fun onPulseProgressUpdate(pulseProgress: Int)

    fun onDone(pulseTestResult: PulseTestResult)

    fun onError(error: ErrorType)
}

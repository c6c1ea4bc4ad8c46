/*
 * Holds the helpers the session tests share to reach a connected DeviceSession. Bluetooth is
 * enabled on the Robolectric adapter, and the given object is found by a DeviceScanner scan.
 * connect then runs a second of main-looper work before returning. The two recording callbacks
 * keep every call in lists for later assertions.
 */
package com.jalberel.bluetooth.session

import android.bluetooth.BluetoothAdapter
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.jalberel.bluetooth.session.pulsetest.IPulseTestCallback
import com.jalberel.bluetooth.session.pulsetest.PulseTestResult
import com.jalberel.stubs.DeviceStandIn
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Joins the library to the device stand-ins as a client app does: scan, then connect.
 */
internal object StandInSupport {
    fun enableBluetooth() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
    }

    fun idle(millis: Long) {
        // Runs the main-looper tasks, delayed ones included, that fall due within the next millis
        // of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    }

    /** Waits up to five seconds for what the library's own threads report. */
    fun waitFor(condition: () -> Boolean) {
        // Polls 500 times, 10 ms apart. If the condition never holds it returns anyway, leaving
        // the caller's assertion to fail.
        repeat(500) {
            if (condition()) return
            Thread.sleep(10)
        }
    }

    fun scan(model: DeviceModel, standIn: DeviceStandIn): Device {
        val found = mutableListOf<Device>()
        val scanner = DeviceScanner.create(RuntimeEnvironment.getApplication(), listOf(model), null)
        scanner.startScan(object : IDeviceScanCallback {
            override fun onDeviceDiscovered(device: Device) {
                found.add(device)
            }
        })
        standIn.advertise()
        scanner.stopScan()
        // single() throws unless exactly one Device was reported, so the object must pass the
        // model's filter and advertise once.
        return found.single()
    }

    fun connect(model: DeviceModel, standIn: DeviceStandIn, callback: RecordingConnectCallback = RecordingConnectCallback()): DeviceSession {
        enableBluetooth()
        val session = DeviceSession.create(RuntimeEnvironment.getApplication(), model)
        session.connect(scan(model, standIn), callback)
        // Gives the connection callbacks one second of looper time to run before the session is
        // handed back.
        idle(1000)
        return session
    }
}

internal class RecordingConnectCallback : IConnectDeviceCallback {
    val states = mutableListOf<Int>()
    val firmwareRevisions = mutableListOf<String?>()
    val rssis = mutableListOf<Int?>()

    override fun onConnectionStateChange(newState: Int) {
        states.add(newState)
    }

    override fun disFirmwareRev(firmwareRev: String?) {
        firmwareRevisions.add(firmwareRev)
    }

    override fun disRssi(rssi: Int?) {
        rssis.add(rssi)
    }
}

internal class RecordingPulseTestCallback : IPulseTestCallback {
    val progress = mutableListOf<Int>()
    val results = mutableListOf<PulseTestResult>()
    /**
     * Synchronized because errors may be added from the library's threads while waitFor polls from
     * the test thread.
     */
    val errors = java.util.Collections.synchronizedList(mutableListOf<ErrorType>())

    override fun onPulseProgressUpdate(pulseProgress: Int) {
        progress.add(pulseProgress)
    }

    override fun onDone(pulseTestResult: PulseTestResult) {
        results.add(pulseTestResult)
    }

    override fun onError(error: ErrorType) {
        errors.add(error)
    }
}

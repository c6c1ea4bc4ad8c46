/*
 * Follows a DeviceSession with an Xmw23StandIn through its connection. The states, firmware
 * revision and rssi each reach the IConnectDeviceCallback in order. Release closes the
 * BluetoothGatt even when the connection never finished.
 */
package com.jalberel.bluetooth.session

import android.bluetooth.BluetoothProfile
import com.jalberel.bluetooth.session.StandInSupport.connect
import com.jalberel.bluetooth.session.StandInSupport.enableBluetooth
import com.jalberel.bluetooth.session.StandInSupport.idle
import com.jalberel.bluetooth.session.StandInSupport.scan
import com.jalberel.stubs.Xmw23StandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeviceSessionTest {

    @Test
    fun connectionStatesFirmwareAndRssiReachTheClient() {
        val xmw23 = Xmw23StandIn()
        val callback = RecordingConnectCallback()

        val session = connect(DeviceModel.XMW23, xmw23, callback)
        xmw23.reportExceptionOnMeasurement(1)
        idle(100)
        session.disconnect()
        idle(100)
        session.release()

        // 4 lies outside BluetoothProfile's states 0 to 3. It is expected between connected and
        // disconnecting, after reportExceptionOnMeasurement(1).
        assertEquals(listOf(BluetoothProfile.STATE_CONNECTING, BluetoothProfile.STATE_CONNECTED, 4,
            BluetoothProfile.STATE_DISCONNECTING, BluetoothProfile.STATE_DISCONNECTED), callback.states)
        assertEquals(listOf("XMW23-1.0.2"), callback.firmwareRevisions)
        // The same rssi the scan reported for this advertisement, delivered once.
        assertEquals(listOf(-50), callback.rssis)
    }

    @Test
    fun aSessionLeftWhileConnectingClosesItsClientOnRelease() {
        val xmw23 = Xmw23StandIn()
        enableBluetooth()
        val session = DeviceSession.create(RuntimeEnvironment.getApplication(), DeviceModel.XMW23)
        session.connect(scan(DeviceModel.XMW23, xmw23), RecordingConnectCallback())
        // Disconnect and release follow connect with no idle, so the main looper never runs the
        // connection's callbacks. single() requires that exactly one BluetoothGatt was opened.
        session.disconnect()
        session.release()

        assertTrue(shadowOf(shadowOf(xmw23.bluetoothDevice).bluetoothGatts.single()).isClosed)
    }
}

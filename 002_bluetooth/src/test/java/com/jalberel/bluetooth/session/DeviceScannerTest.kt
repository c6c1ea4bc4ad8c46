/*
 * Drives DeviceScanner over the Robolectric Bluetooth adapter while Ac01StandIn, Xmw23StandIn and
 * Jm1300StandIn objects advertise. Every Device the scanner reports lands in found, in order. An
 * advertisement is reported only if its model was requested and its name passes the model filter,
 * or else a caller's filter. It must also arrive while a scan runs with Bluetooth enabled.
 */
package com.jalberel.bluetooth.session

import android.bluetooth.BluetoothAdapter
import com.jalberel.bluetooth.session.StandInSupport.enableBluetooth
import com.jalberel.bluetooth.session.vendor.acare.AcareDeviceFactory
import com.jalberel.bluetooth.session.vendor.acare.AcareFilter
import com.jalberel.stubs.Ac01StandIn
import com.jalberel.stubs.Jm1300StandIn
import com.jalberel.stubs.Xmw23StandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeviceScannerTest {
    /**
     * JUnit makes a new test-class instance per test, so each test starts with an empty list.
     */
    private val found = mutableListOf<Device>()
    private val callback = object : IDeviceScanCallback {
        override fun onDeviceDiscovered(device: Device) {
            found.add(device)
        }
    }

    @Before
    fun setUp() = enableBluetooth()

    @After
    fun restoreDefaultFilter() {
        // AcareDeviceFactory.defaultConfig outlives the test instance, so its filter is reset to a
        // new AcareFilter after every test.
        AcareDeviceFactory.defaultConfig.filter = AcareFilter()
    }

    @Test
    fun scanReportsRequestedModelsWhoseNamesPassTheirFilters() {
        val scanner = DeviceScanner.create(RuntimeEnvironment.getApplication(), listOf(DeviceModel.AC01, DeviceModel.XMW23), null)
        assertTrue(scanner.isAvailable())

        scanner.startScan(callback)
        Ac01StandIn().advertise()
        Xmw23StandIn().advertise()
        Jm1300StandIn().advertise()
        // Right model but named XX01-0002, so the AC01 filter drops it. Jm1300StandIn above is
        // dropped because JM1300 was not requested.
        Ac01StandIn(name = "XX01-0002", address = "00:11:22:33:44:11").advertise()
        scanner.stopScan()
        // Advertised after stopScan, so it must not be reported.
        Ac01StandIn(name = "AC01-0003", address = "00:11:22:33:44:12").advertise()

        assertEquals(listOf("AC01-0001", "JM-XMW23"), found.map { it.name })
        assertEquals(listOf("00:11:22:33:44:01", "00:11:22:33:44:03"), found.map { it.mac })
        // The two advertisements' rssi values; deviceModel holds the model's toString.
        assertEquals(listOf(-55, -50), found.map { it.rssi })
        assertEquals(listOf("AC01", "XMW23"), found.map { it.deviceModel })
    }

    @Test
    fun callerFilterReplacesTheModelFilterAndNoScanRunsWithoutBluetooth() {
        val byName = object : IDeviceFilter {
            // Only names ending in 7 pass. The default AC01-0001 is dropped even though its model
            // was requested, and XX-7 is kept.
            override fun match(device: Device) = device.name!!.endsWith("7")
        }
        val scanner = DeviceScanner.create(RuntimeEnvironment.getApplication(), listOf(DeviceModel.AC01), byName)

        scanner.startScan(callback)
        Ac01StandIn().advertise()
        Ac01StandIn(name = "XX-7", address = "00:11:22:33:44:13").advertise()
        scanner.stopScan()
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        assertFalse(scanner.isAvailable())
        // Started with the adapter disabled; found still holds only XX-7 at the end.
        scanner.startScan(callback)

        assertEquals(listOf("XX-7"), found.map { it.name })
    }

    @Test
    fun advertisementsWithoutANameOrAServiceListAreNotReported() {
        val scanner = DeviceScanner.create(RuntimeEnvironment.getApplication(), listOf(DeviceModel.AC01), null)
        scanner.startScan(callback)
        val nameless = Ac01StandIn(address = "00:11:22:33:44:14")
        // The device now reports a null name, which must keep it out of found.
        shadowOf(nameless.bluetoothDevice).setName(null)
        nameless.advertise()
        scanner.stopScan()
        val everything = DeviceScanner.create(RuntimeEnvironment.getApplication(), emptyList(), null)
        everything.startScan(callback)
        // Advertised without its service UUID list; no Device may come from this scanner either.
        Ac01StandIn().advertise(listsServiceUUID = false)
        everything.stopScan()

        assertTrue(found.isEmpty())
    }
}

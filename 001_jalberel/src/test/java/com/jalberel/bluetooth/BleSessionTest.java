package com.jalberel.bluetooth;

import static com.jalberel.bluetooth.StandInSession.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;

import com.jalberel.bluetooth.exception.BleSessionConnectionTimeoutException;
import com.jalberel.bluetooth.exception.ExecuteCommandTimeoutException;
import com.jalberel.bluetooth.exception.NoBluetoothSupportOnHostException;
import com.jalberel.bluetooth.exception.UnexpectedCommandResultException;
import com.jalberel.stubs.Xmw23StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BleSessionTest {

    @Test
    public void setUpAsksForPermissionsAndTheClientLoggerReceivesMessages() throws Exception {
        StandInSession client = new StandInSession();
        // Debug mode makes the session log each sent command by name and the hex of its frame,
        // which the last assertion checks.
        client.bleSession.enableDebugMode();
        client.connect();
        client.bleSession.sendCommand(CommandBuilder.buildStopMeasureCommand());
        idle(100);

        ShadowActivity.PermissionsRequest request = shadowOf(client.activity).getLastRequestedPermission();
        // The session asks for its permissions with request code 5, and BLUETOOTH is among them.
        assertEquals(5, request.requestCode);
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.BLUETOOTH));
        // The scan callback's info line and the connection line reach the client logger.
        // 51470100a33c is the stop frame written as hex.
        assertTrue(client.messages.contains("info DeviceName=JM-XMW23 DeviceMac=00:11:22:33:44:03"));
        assertTrue(client.messages.contains("info Device is connected successfully"));
        assertTrue(client.messages.contains("debug name=Stop rawData=51470100a33c"));
    }

    @Test
    public void scanReportsTheDevicesTheFilterAccepts() throws Exception {
        StandInSession client = new StandInSession();
        client.scan();
        new Xmw23StandIn("OTHER-XMW23", "00:11:22:33:44:04", -70).advertise();

        // A start followed at once by a stop leaves exactly these three scan states, all reported
        // without any idle.
        assertEquals(Arrays.asList(ScanState.BEFORE_SCAN, ScanState.STOPPING, ScanState.STOPPED), client.scanStates);
        assertEquals(1, client.devices.size());
        assertEquals("JM-XMW23", client.devices.get(0).getName());
        assertEquals("00:11:22:33:44:03", client.devices.get(0).getMac());
        assertEquals(-50, client.devices.get(0).getRssi());
    }

    @Test
    public void connectAndDisconnectReachTheClient() throws Exception {
        // A requested disconnect reports STATE_DISCONNECTED with no error, and closeBluetooth
        // afterwards adds no further state.
        StandInSession client = new StandInSession().connect();
        client.bleSession.disconnectBluetoothDevice();
        idle(100);
        client.bleSession.closeBluetooth();

        assertEquals(Arrays.asList(BluetoothProfile.STATE_CONNECTED, BluetoothProfile.STATE_DISCONNECTED), client.connectionStates);
        assertTrue(client.errors.isEmpty());
    }

    @Test
    public void aLostLinkIsReportedAndConnectingAgainClosesTheOldClient() throws Exception {
        StandInSession client = new StandInSession().connect();
        // The link is dropped from the device side with GATT status 8, and idle lets the session
        // report it.
        shadowOf(client.scannedDevice).simulateGattConnectionChange(8, BluetoothProfile.STATE_DISCONNECTED);
        idle(100);
        // The connect, disconnect and connect issued with no idle between them add only one more
        // CONNECTED after the drop. The second GATT client opened on the device ends up closed.
        client.bleSession.connectBluetoothDevice(client.scannedDevice);
        client.bleSession.disconnectBluetoothDevice();
        client.bleSession.connectBluetoothDevice(client.scannedDevice);
        idle(1_000);

        assertEquals(Arrays.asList(BluetoothProfile.STATE_CONNECTED, BluetoothProfile.STATE_DISCONNECTED,
                BluetoothProfile.STATE_CONNECTED), client.connectionStates);
        assertTrue(shadowOf(shadowOf(client.scannedDevice).getBluetoothGatts().get(1)).isClosed());
    }

    @Test
    public void initBluetoothTurnsTheAdapterOnAndFailsWithoutOne() throws Exception {
        // Uses a bare session on a fresh activity. Calling stopScanBluetoothDevice before any scan
        // does not throw.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BleSession bleSession = BleSession.createBleSession(activity);
        bleSession.stopScanBluetoothDevice();
        // initBluetooth turns a disabled adapter on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        bleSession.initBluetooth();
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());

        // Once the shadow reports Bluetooth as unsupported, initBluetooth on a new session throws
        // NoBluetoothSupportOnHostException.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertThrows(NoBluetoothSupportOnHostException.class, () -> BleSession.createBleSession(activity).initBluetooth());
    }

    @Test
    public void aConnectionPastTheTimeLimitIsReportedWithTheTimeout() throws Exception {
        StandInSession client = new StandInSession();
        client.scan();
        // The connect is issued without letting the looper run. Then 11.5 s of wall-clock time
        // pass while the looper clock stays put, and only the 100 ms idle after that runs the
        // looper. The only state reported is CONNECTED, and the first error is a connection
        // timeout of more than 10 seconds that names the scanned device.
        client.bleSession.connectBluetoothDevice(client.scannedDevice);
        idle(0);
        Thread.sleep(11_500);
        idle(100);

        assertEquals(Arrays.asList(BluetoothProfile.STATE_CONNECTED), client.connectionStates);
        BleSessionConnectionTimeoutException timeout = (BleSessionConnectionTimeoutException) client.errors.get(0);
        assertTrue(timeout.getTickSeconds() > 10);
        assertEquals(client.scannedDevice, timeout.getBluetoothDevice());
    }

    @Test
    public void notificationsAndLateWritesReachTheCommandResultCallback() throws Exception {
        StandInSession client = new StandInSession().connect();
        client.bleSession.sendCommand(CommandBuilder.buildMeasureCommand());
        idle(100);
        // Exception code 2 reaches the command-result callback as an
        // UnexpectedCommandResultException carrying the payload {2}.
        client.xmw23.reportExceptionOnMeasurement(2);
        // The stop command's write confirmation is held back 12 s. Its count in
        // ExecuteCommandTimeoutHandler, one tick per second, passes the 10-second limit, so done
        // returns the ticks and the late write is reported as ExecuteCommandTimeoutException. The
        // 13 s idle covers the delay.
        client.xmw23.setWriteConfirmDelayMillis(12_000);
        client.bleSession.sendCommand(CommandBuilder.buildStopMeasureCommand());
        idle(13_000);

        // The first result is a measurement frame of 18 raw bytes, 15 of them payload.
        CommandResult first = client.commandResults.get(0);
        assertEquals(CommandResultParser.COMMAND_NAME_IR5160_MEASUREMENT_DATA, first.getName());
        assertEquals(15, first.getPayload().length);
        assertEquals(18, first.getRawData().length);
        UnexpectedCommandResultException exception = (UnexpectedCommandResultException) client.errors.get(0);
        assertArrayEquals(new byte[]{2}, exception.getCommandResult().getPayload());
        ExecuteCommandTimeoutException late = (ExecuteCommandTimeoutException) client.errors.get(1);
        assertEquals(CommandBuilder.STOP_NAME, late.getName());
        assertTrue(late.getTickSeconds() > 10);
    }
}

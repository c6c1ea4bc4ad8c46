package com.jalberel.bluetooth;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import com.jalberel.bluetooth.session.Device;
import com.jalberel.stubs.Xmw23StandIn;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * A client of BleSession, as an app joins it to the XMW23 stand-in: set up, scan, connect. It
 * records what the session reports.
 */
class StandInSession implements BleSessionCallback, BleCommandResultCallback, BleLogger {
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    final BleSession bleSession = BleSession.createBleSession(activity);
    final Xmw23StandIn xmw23 = new Xmw23StandIn();
    final List<Device> devices = new ArrayList<>();
    final List<ScanState> scanStates = new ArrayList<>();
    final List<Integer> connectionStates = new ArrayList<>();
    final List<Exception> errors = new ArrayList<>();
    final List<CommandResult> commandResults = new ArrayList<>();
    final List<String> messages = new ArrayList<>();
    BluetoothDevice scannedDevice;

    StandInSession() throws Exception {
        // The logger is set before initBluetooth so that messages from initBluetooth onward land
        // in messages. The two callbacks are set afterwards.
        bleSession.setLogger(this);
        bleSession.initBluetooth();
        bleSession.setBleSessionCallback(this);
        bleSession.setBleCommandResultCallback(this);
    }

    void scan() {
        // The filter rejects names not starting with JM before storing anything. It keeps the last
        // device it accepts in scannedDevice.
        bleSession.startScanBluetoothDevice(device -> {
            if (!device.getName().startsWith("JM")) {
                return false;
            }
            scannedDevice = device;
            return true;
        });
        xmw23.advertise();
        bleSession.stopScanBluetoothDevice();
    }

    StandInSession connect() throws Exception {
        scan();
        bleSession.connectBluetoothDevice(scannedDevice);
        // One second of looper time lets the connection callbacks posted by the session run before
        // the caller goes on.
        idle(1000);
        return this;
    }

    static void idle(long millis) {
        // Advances the main looper's clock by millis and runs every task that falls due in that
        // span, including repeating delayed posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Override
    public void onBleLeScan(Device device) {
        devices.add(device);
    }

    @Override
    public void onBleScanStateChanged(ScanState scanState) {
        scanStates.add(scanState);
    }

    @Override
    public void onBluetoothConnectionStateChanged(int newState, Exception error) {
        // Every state is kept. An error is added only when one comes with the state.
        connectionStates.add(newState);
        if (error != null) {
            errors.add(error);
        }
    }

    @Override
    public void onCommandResultReceived(CommandResult commandResult, Exception error) {
        // A result and an error can come together, and each is kept when present.
        if (commandResult != null) {
            commandResults.add(commandResult);
        }
        if (error != null) {
            errors.add(error);
        }
    }

    @Override
    public void info(String message) {
        messages.add("info " + message);
    }

    @Override
    public void debug(String message) {
        messages.add("debug " + message);
    }

    @Override
    public void verbose(String message) {
        messages.add("verbose " + message);
    }

    @Override
    public void warn(String message) {
        messages.add("warn " + message);
    }

    @Override
    public void error(String message) {
        messages.add("error " + message);
    }
}

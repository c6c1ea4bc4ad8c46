package com.jalberel.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import com.jalberel.bluetooth.BleCommandResultCallback;
import com.jalberel.bluetooth.BleSession;
import com.jalberel.bluetooth.BleSessionCallback;
import com.jalberel.bluetooth.MeasurementController;
import com.jalberel.bluetooth.MeasurementControllerCallback;
import com.jalberel.bluetooth.MeasurementResult;
import com.jalberel.bluetooth.ScanState;
import com.jalberel.bluetooth.session.Device;
import com.jalberel.bluetooth.session.DeviceModel;
import com.jalberel.bluetooth.session.DeviceScanner;
import com.jalberel.bluetooth.session.DeviceSession;
import com.jalberel.bluetooth.session.ErrorType;
import com.jalberel.bluetooth.session.IConnectDeviceCallback;
import com.jalberel.bluetooth.session.pulsetest.IPulseTestCallback;
import com.jalberel.bluetooth.session.pulsetest.IPulseTestManager;
import com.jalberel.bluetooth.session.pulsetest.PulseTestManagerFactory;
import com.jalberel.bluetooth.session.pulsetest.PulseTestResult;
import com.jalberel.stubs.Ac01StandIn;
import com.jalberel.stubs.DeviceStandIn;
import com.jalberel.stubs.Jm1300StandIn;
import com.jalberel.stubs.Xmw23StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * What a client app does with the library, run under Robolectric against the device stand-ins in
 * stubs/ (no real device): 002 scans for the three devices, connects to each and runs a pulse
 * test; 001 scans, connects and measures on the XMW23 stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ClientExample {

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void run() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        pulseTests();
        measurement();
    }

    private void pulseTests() {
        List<DeviceStandIn> standIns = Arrays.asList(new Ac01StandIn(), new Jm1300StandIn(), new Xmw23StandIn());
        List<Device> found = new ArrayList<>();
        DeviceScanner scanner = DeviceScanner.Companion.create(RuntimeEnvironment.getApplication(),
                Arrays.asList(DeviceModel.AC01, DeviceModel.JM1300, DeviceModel.XMW23), null);
        scanner.startScan(found::add);
        standIns.forEach(DeviceStandIn::advertise);
        scanner.stopScan();

        for (Device device : found) {
            System.out.println("Found " + device.getName() + " " + device.getMac() + " rssi " + device.getRssi()
                    + " model " + device.getDeviceModel());
            // valueOf throws IllegalArgumentException if the reported model string names no
            // DeviceModel constant.
            DeviceSession session = DeviceSession.Companion.create(RuntimeEnvironment.getApplication(), DeviceModel.valueOf(device.getDeviceModel()));
            session.connect(device, new IConnectDeviceCallback() {
                @Override
                public void onConnectionStateChange(int newState) {
                    System.out.println("  connection state " + newState);
                }

                @Override
                public void disFirmwareRev(String firmwareRev) {
                    System.out.println("  firmware " + firmwareRev);
                }

                @Override
                public void disRssi(Integer rssi) {
                }
            });
            idle(1000);
            IPulseTestManager manager = PulseTestManagerFactory.Companion.create(session);
            manager.startPulseTest(2000, new IPulseTestCallback() {
                @Override
                public void onPulseProgressUpdate(int pulseProgress) {
                }

                @Override
                public void onDone(PulseTestResult result) {
                    System.out.println("  pulse test: " + result.getData().length + " bytes, heart rate avg "
                            + result.getAvgHeartRate() + " min " + result.getMinHeartRate() + " max "
                            + result.getMaxHeartRate() + ", SpO " + result.getSpo());
                }

                @Override
                public void onError(ErrorType error) {
                    System.out.println("  pulse test error: " + error.getErrorMsg());
                }
            });
            idle(20_000);
            session.disconnect();
            // Lets the posted disconnection callback reach the session before it is released.
            idle(100);
            session.release();
        }
    }

    private void measurement() throws Exception {
        Xmw23StandIn xmw23 = new Xmw23StandIn();
        // setup takes the activity through create, start and resume, so the session gets a running
        // activity.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BleSession bleSession = BleSession.createBleSession(activity);
        bleSession.initBluetooth();
        // A one-element array, because the lambda below can only capture effectively final locals;
        // it stays null if no advertisement reaches the scan.
        BluetoothDevice[] chosen = new BluetoothDevice[1];
        bleSession.setBleSessionCallback(new BleSessionCallback() {
            @Override
            public void onBleLeScan(Device device) {
                System.out.println("BleSession found " + device.getName() + " " + device.getMac());
            }

            @Override
            public void onBleScanStateChanged(ScanState scanState) {
            }

            @Override
            public void onBluetoothConnectionStateChanged(int newState, Exception error) {
                System.out.println("  connection state " + newState + (error == null ? "" : " " + error.getMessage()));
            }
        });
        bleSession.startScanBluetoothDevice(device -> {
            chosen[0] = device;
            return true;
        });
        xmw23.advertise();
        bleSession.stopScanBluetoothDevice();
        bleSession.connectBluetoothDevice(chosen[0]);
        // As in the pulse part, lets the 50 ms connection answer and its follow-up callbacks run
        // before any command is written.
        idle(1000);

        MeasurementController controller = new MeasurementController(bleSession);
        controller.setMeasurementControllerCallback(new MeasurementControllerCallback() {
            @Override
            public void onMeasurementDone(MeasurementResult result) {
                System.out.println("  measurement: Base64 halves of " + result.getData0().length() + " and "
                        + result.getData1().length() + " characters, heart rate avg " + result.getAverageHeartRate()
                        + " max " + result.getMaximumHeartRate() + " min " + result.getMinimumHeartRate());
            }

            @Override
            public void onMeasurementProgressUpdate(float progress) {
            }

            @Override
            public void onMeasurementException(Exception e) {
                System.out.println("  measurement error: " + e.getMessage());
            }
        });
        controller.startMeasurement();
        idle(80_000);
        bleSession.disconnectBluetoothDevice();
        idle(100);
        // Closed only after the disconnection callbacks have run.
        bleSession.closeBluetooth();
    }
}

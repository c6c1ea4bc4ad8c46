package com.jalberel.bluetooth;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Message;
import android.os.ParcelUuid;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.jalberel.bluetooth.exception.BleSessionConnectionFailedException;
import com.jalberel.bluetooth.exception.NoBluetoothSupportOnHostException;
import com.jalberel.bluetooth.log.DefaultLogger;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import kotlin.jvm.functions.Function1;

/**
 * BleSession is the fundamental class of this whole framework. Client need to create an {@code
 * BleSession} instance with {@code Activity} and should do following calls to establish connection
 * to BLE server of device :
 * <p>
 * 0. signup BleSessionCallback and BleCommandResultCallback
 * 1. initiate bluetooth with {@code initBluetooth()}
 * 2. start bluetooth scan {@code startScanBluetoothDevice()}, there will BleSessionCallback args
 *    passed to {@code onBleLeScan(Device device)}, client should stop scan when received the
 *    desired device
 * 3. stop bluetooth scan {@code stopScanBluetoothDevice()}
 * 4. connect to the desired bluetooth device {@code connectBluetoothDevice(BluetoothDevice)}, when
 *    connection result returns, {@code onBluetoothConnectionStateChanged(int, Exception)} of
 *    BleSessionCallback will be called.
 * <p>
 * And to communicate with BLE server, should call the following APIs:
 * 5.1 Send generic command: {@code sendCommand(Command)}
 * 5.2 Send measure command : {@code sendCommand(CommandBuilder.buildMeasureCommand())}
 * 5.3 Send stop command : {@code sendCommand(CommandBuilder.buildStopMeasureCommand())}
 * <p>
 * 6. Disconnect and close bluetooth when finished, {@code disconnectBluetoothDevice()}. When
 *    device disconnected, {@code onBluetoothConnectionStateChanged(int, Exception)} of
 *    BleSessionCallback will be called.
 * <p>
 * @see BleSessionCallback
 * @see BleCommandResultCallback
 */
public class BleSession {
    // Be careful about using those magic numbers and strings
    private static final UUID descriptorUUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final ParcelUuid LegacyServiceUUID = ParcelUuid.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    private static final ParcelUuid ServiceUUID = ParcelUuid.fromString("7586FFF0-3884-F281-ED69-D238988B0000");
    private static final int DISCONNECT_TIMEOUT_MILLISECONDS = 20;
    private static final int SEND_COMMAND_DELAY_MILLISECONDS = 500;
    private static final String REFRESH = "refresh";

    private BluetoothAdapter bluetoothAdapter;
    private BluetoothGatt bluetoothGatt;

    private final Context context;
    private final LeScanCallbackImpl leScanCallbackImpl;
    private final BluetoothGattCallbackImpl bluetoothGattCallbackImpl;
    private final ExecuteCommandTimeoutHandler executeCommandTimeoutHandler;

    private final BleSessionConnectionTimeoutHandler bleSessionConnectionTimeoutHandler;
    private BleSessionCallback bleSessionCallback;
    private BleLogger logger;

    private BleSession(Context context) {
        this.context = context;
        logger = new DefaultLogger();
        leScanCallbackImpl = new LeScanCallbackImpl(logger);
        bluetoothGattCallbackImpl = new BluetoothGattCallbackImpl(logger);
        executeCommandTimeoutHandler = new ExecuteCommandTimeoutHandler(context.getMainLooper());
        bleSessionConnectionTimeoutHandler = new BleSessionConnectionTimeoutHandler(context.getMainLooper());
    }

    public static BleSession createBleSession(Activity activity) {
        BleSession bleSession = new BleSession(activity);
        requestPermission(activity);
        return bleSession;
    }

    /**
     * Requests the location permission needed for BLE scanning and the bluetooth permissions on
     * Android M and later.
     *
     * @param activity given current activity to request permission for activity
     */
    private static void requestPermission(Activity activity) {
        if (Build.VERSION.SDK_INT >= 23) {
            int permissionCheck = ContextCompat.checkSelfPermission(activity,
                    Manifest.permission.ACCESS_COARSE_LOCATION);
            // Note: This will be triggered only the first time the app is run, once the user accepts the
            // permission, this will not execute again.
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION
                        }, 1);
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.BLUETOOTH,
                                Manifest.permission.BLUETOOTH_ADMIN,
                                Manifest.permission.BLUETOOTH_PRIVILEGED
                        }, 2);
            }
            int bluetoothCheck = ContextCompat.checkSelfPermission(activity,
                    Manifest.permission.BLUETOOTH);
            if (bluetoothCheck != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.BLUETOOTH,
                                Manifest.permission.BLUETOOTH_ADMIN,
                                Manifest.permission.BLUETOOTH_PRIVILEGED
                        }, 5);
            }
        }
    }

    /**
     * Enable debugging mode.
     */
    public void enableDebugMode() {
        bluetoothGattCallbackImpl.setDebug();
    }

    /**
     * Initialize bluetooth specific fields, and it should be called before starting scan
     * bluetooth device or connect to a bluetooth device.
     */
    public void initBluetooth() throws NoBluetoothSupportOnHostException {
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            bluetoothAdapter = bluetoothManager.getAdapter();
        }
        if (bluetoothAdapter == null) {
            throw new NoBluetoothSupportOnHostException();
        }
        // A switched-off adapter is only turned on; it comes on asynchronously.
        if (!bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.enable();
        }
    }

    /**
     * Client can set up basic logger here, for example adding debugging messages.
     */
    public void setLogger(BleLogger logger) {
        this.logger = logger;
        leScanCallbackImpl.setBleLogger(logger);
        bluetoothGattCallbackImpl.setBleLogger(logger);
    }

    /**
     * Scan the bluetooth device, and call its callback {@code onBleLeScan(Device device)} when
     * discovered a device, and callback {@code onBleScanStateChanged(ScanState)} when scan state is
     * changed.
     */
    public void startScanBluetoothDevice(Function1<BluetoothDevice, Boolean> customScanFilter) {
        if (bleSessionCallback != null){
            bleSessionCallback.onBleScanStateChanged(ScanState.BEFORE_SCAN);
        }
        if (bluetoothAdapter != null && bluetoothAdapter.getBluetoothLeScanner() != null) {
            List<ScanFilter> filters = new ArrayList<>();
            ScanFilter legacyScanFilter = new ScanFilter.Builder()
                    .setServiceUuid(LegacyServiceUUID)
                    .build();
            ScanFilter scanFilter = new ScanFilter.Builder()
                    .setServiceUuid(ServiceUUID)
                    .build();
            filters.add(legacyScanFilter);
            filters.add(scanFilter);

            final ScanSettings settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
                    .setReportDelay(0)
                    .build();
            leScanCallbackImpl.setCustomScanFilter(customScanFilter);
            bluetoothAdapter.getBluetoothLeScanner().startScan(filters, settings, leScanCallbackImpl);
        }
    }

    public void setBleSessionCallback(BleSessionCallback bleSessionCallback) {
        this.bleSessionCallback = bleSessionCallback;
        leScanCallbackImpl.setBleSessionCallback(bleSessionCallback);
        bluetoothGattCallbackImpl.setBleSessionCallback(bleSessionCallback);
    }

    public void setBleCommandResultCallback(BleCommandResultCallback bleCommandResultCallback) {
        bluetoothGattCallbackImpl.setBleCommandResultCallback(bleCommandResultCallback);
    }

    public void stopScanBluetoothDevice() {
        if (bleSessionCallback != null){
            bleSessionCallback.onBleScanStateChanged(ScanState.STOPPING);
        }
        if (bluetoothAdapter != null && bluetoothAdapter.getBluetoothLeScanner() != null) {
            bluetoothAdapter.getBluetoothLeScanner().stopScan(leScanCallbackImpl);
        }
        if (bleSessionCallback != null){
            bleSessionCallback.onBleScanStateChanged(ScanState.STOPPED);
        }
    }

    /**
     * Connect to device gatt
     */
    public void connectBluetoothDevice(BluetoothDevice bluetoothDevice) throws BleSessionConnectionFailedException {
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
        }
        bluetoothGatt = bluetoothDevice.connectGatt(context, false, bluetoothGattCallbackImpl);
        if (bluetoothGatt == null) {
            throw new BleSessionConnectionFailedException();
        } else {
            bleSessionConnectionTimeoutHandler.sendEmptyMessage(BleSessionConnectionTimeoutHandler.ConnectionTimeout);
            bluetoothGattCallbackImpl.setBleSessionConnectionTimeoutHandler(bleSessionConnectionTimeoutHandler);
        }
    }

    public void disconnectBluetoothDevice() {
        if (bluetoothGatt != null){
            bluetoothGatt.disconnect();
        }
    }

    public void sendCommand(@NonNull Command command) {
        BluetoothGattCharacteristic characteristic_1525 = bluetoothGattCallbackImpl.getCharacteristic_1525();
        BluetoothGattCharacteristic characteristic_1524 = bluetoothGattCallbackImpl.getCharacteristic_1524();

        setCharacteristicDescriptorByCommand(command, characteristic_1524);
        setExecuteCommandTimeoutHandler(command);
        writeData(command.getRawData(), characteristic_1525, bluetoothGatt);
    }

    private void setExecuteCommandTimeoutHandler(@NonNull Command command) {
        Message message = new Message();
        message.obj = command.getName();
        message.what = ExecuteCommandTimeoutHandler.ExecuteCommandTimeout;
        executeCommandTimeoutHandler.sendMessage(message);
        bluetoothGattCallbackImpl.setExecuteCommandTimeoutHandler(executeCommandTimeoutHandler);
    }

    private void setCharacteristicDescriptorByCommand(@NonNull Command command, BluetoothGattCharacteristic characteristic) {
        byte identity = CommandBuilder.convertNameToIdentity(command.getName());
        switch (identity) {
            case (CommandBuilder.HEART_COMMAND):
            case (CommandBuilder.STOP_COMMAND):
                setCharacteristicDescriptor(characteristic, false, bluetoothGatt);
                break;
            case (CommandBuilder.MEASURE_COMMAND):
                setCharacteristicDescriptor(characteristic, true, bluetoothGatt);
                break;
        }
    }

    private void setCharacteristicDescriptor(BluetoothGattCharacteristic characteristic, boolean enabled, BluetoothGatt bluetoothGatt) {
        if (characteristic == null || bluetoothGatt == null) {
            return;
        }

        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(descriptorUUID);
        descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE :
                BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        bluetoothGatt.writeDescriptor(descriptor);
    }

    private void writeData(byte[] data, BluetoothGattCharacteristic characteristic, BluetoothGatt bluetoothGatt) {
        if (data == null || characteristic == null || bluetoothGatt == null) {
            return;
        }
        characteristic.setValue(data);
        try {
            Thread.sleep(SEND_COMMAND_DELAY_MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        bluetoothGatt.writeCharacteristic(characteristic);
    }

    /**
     * Clear the cached GATT data of the device through the hidden refresh method
     *
     * @param bluetoothGatt BluetoothGatt
     */
    private void refreshDeviceCache(BluetoothGatt bluetoothGatt) {
        try {
            if (bluetoothGatt != null) {
                Method refresh = bluetoothGatt.getClass().getMethod(REFRESH);
                if (refresh != null) {
                    refresh.invoke(bluetoothGatt);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Close connection with device gatt
     */
    public void closeBluetooth() {
        if (bluetoothGatt == null) {
            return;
        }
        refreshDeviceCache(bluetoothGatt);
        bluetoothGatt.disconnect();
        try {
            Thread.sleep(DISCONNECT_TIMEOUT_MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        bluetoothGatt.close();
        bluetoothGatt = null;
    }

}

/*
 * Handles GATT events for the session's connection and turns them into client callbacks. Each
 * connection-state change is reported through the session callback, with a timeout error when the
 * tick counter has passed 10, after which the counter is cancelled; a connect also starts service
 * discovery, which caches the two characteristics and enables local notification on 1524. Write
 * acknowledgments are matched by command name against the pending command tasks, and notifications
 * are parsed into a CommandResult and passed to the result callback. BleSession injects the
 * timeout handlers through the setters; the connection handler must be set before any state change
 * arrives, because it is used without a null check.
 */
package com.jalberel.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.support.annotation.NonNull;

import com.jalberel.bluetooth.exception.BleSessionConnectionTimeoutException;
import com.jalberel.bluetooth.exception.ExecuteCommandTimeoutException;
import com.jalberel.bluetooth.exception.InvalidCommandResultDataException;
import com.jalberel.bluetooth.exception.UnexpectedCommandResultException;

import java.util.List;
import java.util.UUID;

class BluetoothGattCallbackImpl extends BluetoothGattCallback {
    // Be careful about using those magic numbers and strings
    private static final UUID serviceUUID = UUID.fromString("00000000-1212-efde-1523-785feabcd123");
    private static final UUID characteristicUUID_1525 = UUID.fromString("00000000-1212-efde-1525-785feabcd123");
    private static final UUID characteristicUUID_1524 = UUID.fromString("00000000-1212-efde-1524-785feabcd123");

    /**
     * Compared using strict greater-than, so the timeout error appears only once 11 or more
     * one-second ticks have passed.
     */
    private static final int ConnectionTimeoutSeconds = 10;
    private static final String DEVICE_CONNECT_SUCCESSFUL = "Device is connected successfully";
    private static final String DEVICE_DISCONNECTED = "Device is disconnected";

    /**
     * Written by onServicesDiscovered and read by BleSession.sendCommand, which writes command
     * bytes here; it stays null until discovery finds the service and characteristic.
     */
    private BluetoothGattCharacteristic characteristic_1525;
    /**
     * Receives notifications; BleSession writes its notification descriptor on and off according
     * to the command sent.
     */
    private BluetoothGattCharacteristic characteristic_1524;

    private boolean isDebug;
    private BleSessionCallback bleSessionCallback;
    private BleCommandResultCallback bleCommandResultCallback;
    private BleLogger bleLogger;
    /**
     * Replaced by BleSession on every sendCommand, before the write, so it is set by the time
     * onCharacteristicWrite uses it.
     */
    private ExecuteCommandTimeoutHandler executeCommandTimeoutHandler;
    private BleSessionConnectionTimeoutHandler bleSessionConnectionTimeoutHandler;

    BluetoothGattCallbackImpl(BleLogger bleLogger) {
        this.bleLogger = bleLogger;
    }

    void setBleSessionCallback(BleSessionCallback bleSessionCallback) {
        this.bleSessionCallback = bleSessionCallback;
    }

    void setBleCommandResultCallback(BleCommandResultCallback bleCommandResultCallback) {
        this.bleCommandResultCallback = bleCommandResultCallback;
    }

    void setBleLogger(BleLogger bleLogger) {
        this.bleLogger = bleLogger;
    }

    void setDebug(){
        isDebug = true;
    }

    public void setExecuteCommandTimeoutHandler(ExecuteCommandTimeoutHandler executeCommandTimeoutHandler) {
        this.executeCommandTimeoutHandler = executeCommandTimeoutHandler;
    }

    public void setBleSessionConnectionTimeoutHandler(BleSessionConnectionTimeoutHandler bleSessionConnectionTimeoutHandler) {
        this.bleSessionConnectionTimeoutHandler = bleSessionConnectionTimeoutHandler;
    }

    @Override
    public void onConnectionStateChange(@NonNull BluetoothGatt gatt, int status, int newState) {
        // On a failed status the gatt is closed, yet the raw newState is still reported, so the
        // client learns of the failure through the same callback.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            String err = "Cannot connect device with error status: " + status;
            gatt.close();
            bleLogger.error(err);
            dealwithBleSessionConnection(gatt, newState);
            return;
        }

        if (newState == BluetoothProfile.STATE_CONNECTED) {
            bleLogger.info(DEVICE_CONNECT_SUCCESSFUL);
            // Discovery is asynchronous, so both characteristics stay null until
            // onServicesDiscovered runs.
            gatt.discoverServices();
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            gatt.close();
            bleLogger.info(DEVICE_DISCONNECTED);
        }
        dealwithBleSessionConnection(gatt, newState);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // Without this service nothing is cached, and BleSession's writeData returns early on the
        // null characteristic.
        BluetoothGattService service = gatt.getService(serviceUUID);
        if (service != null) {
            bleLogger.info("Services discovered UUID=" + service.getUuid());
            characteristic_1525 = service.getCharacteristic(characteristicUUID_1525);
            characteristic_1524 = service.getCharacteristic(characteristicUUID_1524);
            if (characteristic_1525 != null) {
                bleLogger.info("Characteristic discovered characteristic_1525=" + characteristic_1525.getUuid());
            }
            if (characteristic_1524 != null) {
                bleLogger.info("Characteristic discovered characteristic_1524=" + characteristic_1524.getUuid());
                // Enables notification only on the local side; the remote descriptor is written by
                // BleSession per command.
                setCharacteristicNotification(characteristic_1524, gatt);
            }
        }
    }

    BluetoothGattCharacteristic getCharacteristic_1525() {
        return characteristic_1525;
    }

    BluetoothGattCharacteristic getCharacteristic_1524() {
        return characteristic_1524;
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        byte[] data = characteristic.getValue();
        // Byte 1 of the written value is the command identity in CommandBuilder's layout, so a
        // stop command starting 0x51, 0x47 maps to "Stop".
        String name = CommandBuilder.convertIdentityToName(data[1]);
        if (isDebug){
            bleLogger.debug("name=" + name + " rawData=" + CommandResultPayloadParser.byteArrayToHex(data));
        }else {
            bleLogger.info("rawData=" + CommandResultPayloadParser.byteArrayToHex(data));
        }

        // Every pending task is offered the name; a nonzero result from done is reported as an
        // ExecuteCommandTimeoutException carrying that number, while zero reports nothing.
        List<ExecuteCommandTimeoutHandler.CommandTask> commandTaskList = executeCommandTimeoutHandler.getCommandTaskList();
        if (commandTaskList.size() != 0){
            for (int i = 0; i < commandTaskList.size(); i++){
                int finalSeconds = commandTaskList.get(i).done(name);
                if (finalSeconds != 0){
                    if (bleCommandResultCallback != null) {
                        bleCommandResultCallback.onCommandResultReceived(null, new ExecuteCommandTimeoutException(name, finalSeconds));
                    }
                }
            }
        }

    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        byte[] data = characteristic.getValue();
        // fromRawData always returns a result; for null or one-byte data the identity falls back
        // to unknown and the payload to an empty array.
        CommandResult commandResult = CommandResultParser.fromRawData(data);
        byte[] payload = commandResult.getPayload();
        String name = commandResult.getName();
        // Round-trips through the name, so identity 0x60 gives "Measure", which gives 0x60 again,
        // and any other byte ends up as COMMAND_IDENTITY_UNKNOWN.
        byte identity = CommandResultParser.getCommandResultIdentityFromName(name);
        if (isDebug){
            bleLogger.debug("name=" + name + " payload=" + CommandResultPayloadParser.byteArrayToHex(payload));
        } else {
            bleLogger.info("payload=" + CommandResultPayloadParser.byteArrayToHex(payload));
        }

        // validate checksum
        boolean passed = CommandResultParser.checksumRawData(data);
        if (!passed) {
            if (bleCommandResultCallback != null) {
                // The unparsed result goes with the error so the client can still inspect the raw
                // bytes.
                bleCommandResultCallback.onCommandResultReceived(null, new InvalidCommandResultDataException(commandResult));
            }
            return;
        }

        // dealwith unknown identity command result without exception on measurement
        if (identity == CommandResultParser.COMMAND_IDENTITY_UNKNOWN) {
            // Unknown identities are dropped without any callback.
            return;
        }

        // dealwith exception on measurement
        if (identity == CommandResultParser.COMMAND_IDENTITY_EXCEPTION_ON_MEASUREMENT) {
            if (bleCommandResultCallback != null) {
                // The return sits inside the null check; with no callback set, control falls
                // through to the last check, which also skips, so nothing is reported.
                bleCommandResultCallback.onCommandResultReceived(null, new UnexpectedCommandResultException(commandResult));
                return;
            }
        }

        if (bleCommandResultCallback != null) {
            // Reached for measurement results, which are passed on with a null error.
            bleCommandResultCallback.onCommandResultReceived(commandResult, null);
        }

    }

    private void dealwithBleSessionConnection(BluetoothGatt gatt, int newState){
        // The count is read before cancel resets it to zero; with the order reversed the timeout
        // branch could never run. For example, 12 ticks exceeds 10 and reports a timeout exception
        // carrying 12, while 10 ticks reports no error.
        int time = bleSessionConnectionTimeoutHandler.getTickSeconds();
        if (time > ConnectionTimeoutSeconds){
            if (bleSessionCallback != null){
                bleSessionCallback.onBluetoothConnectionStateChanged(newState, new BleSessionConnectionTimeoutException(gatt.getDevice(), time));
            }
        }else {
            if (bleSessionCallback != null){
                bleSessionCallback.onBluetoothConnectionStateChanged(newState, null);
            }
        }
        bleSessionConnectionTimeoutHandler.cancel();
    }

    private void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, BluetoothGatt bluetoothGatt) {
        if (bluetoothGatt == null) {
            // Only logs when the gatt is null; notification then stays off.
            bleLogger.info("BluetoothAdapter not initialized");
        } else {
            bluetoothGatt.setCharacteristicNotification(characteristic, true);
        }
    }
}

package com.jalberel.bluetooth;

/**
 * BleCommandResultCallback acts as a bridge to connect Android BLE Characteristic/Attribute data
 * processing and other relevant codes.
 *
 * onCommandResultReceived will be called when response to BLE commands (measurement, etc.) is received.
 *
 * @see BluetoothGattCallbackImpl#onCharacteristicChanged
 *
 */
public interface BleCommandResultCallback {
    void onCommandResultReceived(CommandResult commandResult, Exception error);

}

/*
 * No-op implementation of every method in BleCallback, including those inherited from
 * BleGattCallback and BleReceiverCallback, so a listener can extend it and override only the
 * events it needs. Each method has an empty body and ignores its arguments. The interfaces declare
 * no default methods, so any abstract method added to them must also be stubbed here for this
 * class to compile.
 */
package com.vellenia.blelibrary.core.callbak;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.le.ScanResult;

public class BleCallbackHelper implements BleCallback {
    private static final String TAG = "BleCallbackHelper";

    @Override
    public void scanErr(int errCode) {

    }

    @Override
    public void stopScanCallBack(boolean stopScanning) {

    }

    @Override
    public void connectingCallback(String mac) {

    }

    @Override
    public void connctTimeoutCallback(String mac) {

    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {

    }

    /**
     * Implements the interface's disconnectingCallback, whose flag is documented there as true for
     * a software-initiated disconnect.
     */
    @Override
    public void disconnectingCallback(String mac, boolean isException) {

    }

    @Override
    public void readCharacteristic(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {


    }

    @Override
    public void scanDeviceCallBack(BluetoothDevice device, int rssi, byte[] scanRecord, ScanResult result) {
    }

    @Override
    public void connectFailCallback(BluetoothGatt gatt, int errCode) {

    }

    @Override
    public void connectCompleteCallback(BluetoothGatt bluetoothGatt) {

    }

    /**
     * This overload takes the BluetoothGatt from the GATT connection path. The BluetoothDevice
     * overload below comes from the BleReceiverCallback link broadcast.
     */
    @Override
    public void connectedCallback(BluetoothGatt gatt) {

    }

    @Override
    public void disconnectedCallback(String mac, int result) {

    }

    @Override
    public void bleGattError(String mac, int errCode, BluetoothGatt gatt) {

    }

    @Override
    public void writeCallBack(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int result) {

    }

    @Override
    public void notifyValueCallBack(BluetoothGattCharacteristic characteristic, BluetoothGatt gatt, byte[] value) {

    }

    @Override
    public void stateOff() {

    }

    @Override
    public void stateOn() {

    }

    @Override
    public void stateTurningOff() {

    }

    @Override
    public void stateTurningOn() {

    }

    @Override
    public void connectedCallback(BluetoothDevice device) {

    }

    @Override
    public void disConnectedCallBack(BluetoothDevice device) {

    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

    }
}

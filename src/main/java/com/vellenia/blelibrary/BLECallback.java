package com.vellenia.blelibrary;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

/**
 * Callbacks raised from a GATT connection. Both writeSuccessCallBack overloads fire for one write:
 * the status form always runs, and the two-argument form follows only on GATT_SUCCESS.
 */
public interface BLECallback {
    /**
     * 供应商在 ble 服务里面写入数据返回
     *
     * @param gatt           操作
     * @param characteristic 对应的特征值
     */
    void writeSuccessCallBack(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

    /**
     * 供应商在 ble 服务里面写入数据返回
     *
     * @param gatt           操作
     * @param characteristic 对应的特征值
     * @param status         对应的状态
     */
    void writeSuccessCallBack(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,int status);

    /**
     * 发现服务 返回gatt
     *
     * @param gatt 操作
     */
    void connectedSuccessCallBack(BluetoothGatt gatt);


    /**
     * 没有发现 服务。检查mac地址
     *
     * @param gatt 操作
     */
    void noDiscoverServer(BluetoothGatt gatt);

    /**
     * 供应商在 ble 服务里面读取数据返回
     *
     * @param gatt           操作
     * @param characteristic 对应的特征值
     * @param status         对应的状态
     */
    void readCharacteristic(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

    /**
     * 写入描述返回
     *
     * @param gatt       gatt
     * @param descriptor 描述
     * @param status     状态
     */
    void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status);

    /**
     * 断开连接，但是没有关闭gatt
     *
     * @param gatt gatt
     */
    void disConnectedCallBack(BluetoothGatt gatt);

    /**
     * ble  133错误，需要重启手机蓝牙
     *
     * @param gatt gatt
     */
    void onRestartError(BluetoothGatt gatt);

    /**
     * ble  257 22错误
     *
     * @param gatt gatt
     */
    void onError(BluetoothGatt gatt);

    /**
     * 通过notify回调数据
     * @param gatt           gatt
     * @param characteristic 对应的特征值
     */
    void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

}

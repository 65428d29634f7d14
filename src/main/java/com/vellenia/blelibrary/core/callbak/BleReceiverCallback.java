package com.vellenia.blelibrary.core.callbak;

import android.bluetooth.BluetoothDevice;

/**
 * 监听有无配对设备的广播
 */
public interface BleReceiverCallback {

    /**
     * 设备已连接
     *
     * @param device
     */
    void connectedCallback(BluetoothDevice device);

    /**
     * 设备断开
     *
     * @param device
     */
    void disConnectedCallBack(BluetoothDevice device);

    /**
     *     关闭中
     */
    void stateTurningOff();
    /**
     *      正在打开
     */
    void stateTurningOn();
    /**
     * 关闭
     */
    void stateOff();
    /**
     * 开启
     */
    void stateOn();


}

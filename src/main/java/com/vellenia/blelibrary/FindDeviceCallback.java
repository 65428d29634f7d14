package com.vellenia.blelibrary;

import android.bluetooth.BluetoothDevice;

import java.util.List;

/**
 * 搜索监听
 */
public interface FindDeviceCallback {
    /**
     * 发现设备连接处理
     * @param scanDevice 搜索到的设备
     * @param rssi 信号量
     */
    void findDevice(BluetoothDevice scanDevice, int rssi);

    /**
     * 发现设备连接处理
     * @param deviceList 搜索到的设备
     */
    void findDevices(List<BluetoothDevice> deviceList);

}

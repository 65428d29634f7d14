package com.vellenia.blelibrary.base.interfaces;

import android.bluetooth.BluetoothGatt;

/**
 * Generic over the device info type so listeners get it without casting.
 */
public interface IDeviceInfoUpdated<T> {

    /**
     * 设备信息更新
     *
     * @param gatt
     * @param deviceInfo
     * @param mac
     */
    void updated(BluetoothGatt gatt,T deviceInfo,String mac);
}

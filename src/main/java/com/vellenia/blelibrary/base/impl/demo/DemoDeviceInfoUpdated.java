/*
 * Empty listener for DemoDeviceInfo changes. updated receives the GATT connection, the new info
 * and the device address, and does nothing with them.
 */
package com.vellenia.blelibrary.base.impl.demo;

import android.bluetooth.BluetoothGatt;

import com.vellenia.blelibrary.base.interfaces.IDeviceInfoUpdated;

public class DemoDeviceInfoUpdated implements IDeviceInfoUpdated<DemoDeviceInfo> {


    /**
     * 设备信息更新
     *
     * @param gatt
     * @param deviceInfo
     * @param mac
     */
    @Override
    public void updated(BluetoothGatt gatt, DemoDeviceInfo deviceInfo, String mac) {

    }


}

/*
 * Sample screen that binds the base activity to DemoDeviceInfo and leaves the device-info update
 * hook empty.
 */
package com.vellenia.blelibrary.base.impl.demo;

import android.bluetooth.BluetoothGatt;

import com.vellenia.blelibrary.ui.BaseActivityAppCompat;

public class DemoActivity extends BaseActivityAppCompat<DemoDeviceInfo> {



    @Override
    public void updated(BluetoothGatt gatt, DemoDeviceInfo deviceInfo, String mac) {

    }

}

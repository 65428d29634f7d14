/*
 * Template device built from an Application and a connected BluetoothGatt and passed to
 * BaseDevice. Its device info starts as a DemoDeviceInfo with brightness 100. Incoming packets are
 * reported as not parsed, and no service, notify or write UUID is supplied.
 */
package com.vellenia.blelibrary.base.impl.demo;

import android.app.Application;
import android.bluetooth.BluetoothGatt;

import com.vellenia.blelibrary.base.impl.BaseDevice;

/**
 * 你的自定义设备类  需要继承BaseDevice并实现对应的问题
 * 以下为Demo 请自行修改
 */
public class DemoDevice<T> extends BaseDevice {

    public DemoDevice(Application context, BluetoothGatt bluetoothGatt) {

        super(context, bluetoothGatt);
    }

    @Override
    protected DemoDeviceInfo initDeviceInfo() {
        DemoDeviceInfo demoDeviceInfo = new DemoDeviceInfo();
        demoDeviceInfo.brightness = 100;
        return demoDeviceInfo;
    }

    @Override
    public DemoDeviceInfo getDeviceInfo() {
      // The cast succeeds only if the inherited deviceInfo is a DemoDeviceInfo, such as the one
      // initDeviceInfo builds. Any other BaseDeviceInfo subtype throws ClassCastException.
      return   (DemoDeviceInfo)deviceInfo;
    }


    @Override
    public boolean analysisData(String mac, byte[] data,BluetoothGatt bluetoothGatt) {
        return false;
    }

    @Override
    public String getNotifyUUID() {
        return null;
    }

    @Override
    public String getServiceUUID() {
        return null;
    }

    @Override
    public String getWriteUUID() {
        return null;
    }
}

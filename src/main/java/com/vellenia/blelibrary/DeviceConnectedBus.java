/*
 * Keeps one process-wide map of BaseDevice objects, keyed by their mMac string, and tears down
 * their GATT links. The single instance is created lazily from the application context, which
 * removeAllDevice later passes to BleManager. Devices enter only through addDevice. They leave
 * through removeDevice, through removeAllDevice, or through the message that mainHandler handles,
 * and these paths differ in whether the GATT is closed or only disconnected. The map is also
 * handed out directly, so callers can read and change it without going through these methods.
 */
package com.vellenia.blelibrary;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;

import com.vellenia.blelibrary.base.impl.BaseDevice;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public class DeviceConnectedBus {
    private static DeviceConnectedBus deviceConnectedBus;
    public HashMap<String, BaseDevice> deviceHashMap = new HashMap<>();

    private Context mContext;

    private DeviceConnectedBus(Context context) {
        this.mContext = context;
    }

    /**
     * The application context is stored instead of the caller's, so an activity passed here is not
     * held by the singleton; once the instance exists, later arguments are ignored.
     */
    public static DeviceConnectedBus getInstance(Context context) {
        if (deviceConnectedBus == null)
            deviceConnectedBus = new DeviceConnectedBus(context.getApplicationContext());
        return deviceConnectedBus;
    }


    /**
     * A device whose MAC is already present replaces the earlier entry, and the earlier entry's
     * GATT is not closed.
     */
    public void addDevice(@NonNull BaseDevice baseDevice) {
        deviceHashMap.put(baseDevice.mMac, baseDevice);
    }

    public HashMap<String, BaseDevice> getDeviceMap() {
        return deviceHashMap;
    }

    public BaseDevice getDevice(String device) {
        if (deviceHashMap.containsKey(device))
            return deviceHashMap.get(device);
        return null;
    }

    /**
     * Returns a device only when exactly one is registered; with zero or with two or more it
     * returns null.
     */
    public BaseDevice getOnlyDevice() {
        if (deviceHashMap.size() == 1) {
            return deviceHashMap.get(deviceHashMap.keySet().iterator().next());
        }
        return null;
    }

    public int getSize() {
        return deviceHashMap.size();
    }

    /**
     * The GATT is closed before the device's reference to it is cleared; an unknown MAC does
     * nothing.
     */
    public void removeDevice(String mac) {
        if (deviceHashMap.containsKey(mac)) {
            BaseDevice baseDevice = deviceHashMap.remove(mac);
            if (baseDevice.getBluetoothGatt() != null) {
                baseDevice.getBluetoothGatt().close();
                baseDevice.cleanBluetoothGatt();
            }
        }
    }

    public void removeDevice(BaseDevice baseDevice) {
        if (baseDevice != null)
            removeDevice(baseDevice.mMac);
    }


    public HashMap<String, BaseDevice> getDeviceHashMap() {
        return deviceHashMap;
    }

    public Collection<BaseDevice> getAllConnectDevice() {
        return deviceHashMap.values();
    }


    /**
     * Runs later on the main looper, so the map is still full when this call returns. Each device
     * is cleaned and its GATT disconnected, not closed, before it is removed through the iterator,
     * which avoids a ConcurrentModificationException.
     */
    public void removeAllDevice() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Iterator<BaseDevice> iterator = deviceHashMap.values().iterator();
                while (iterator.hasNext()) {
                    BaseDevice device = iterator.next();
                    device.cleanObject();
                    if (device.getBluetoothGatt() != null) {
                        device.getBluetoothGatt().disconnect();
                        device.cleanBluetoothGatt();
                    }
                    iterator.remove();
                }
                BleManager.getInstance(mContext).cleanNoServiceConnection();
            }
        });
    }

    Handler mainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            // Message 1, sent by disconnectAllDevice, disconnects every device's GATT without
            // calling cleanObject, then clears the whole map after the loop.
            if (msg.what == 1) {
                if (deviceHashMap != null && deviceHashMap.size() > 0) {
                    for (String mac : deviceHashMap.keySet()) {
                        BaseDevice baseDevice = deviceHashMap.get(mac);
                        if (baseDevice.getBluetoothGatt() != null) {
                            baseDevice.getBluetoothGatt().disconnect();
                            baseDevice.cleanBluetoothGatt();
                        }
                    }
                }
                deviceHashMap.clear();
            }

        }
    };

    public void disconnectAllDevice() {
        // Schedules that work 10 ms later on the main thread instead of running it here.
        mainHandler.sendEmptyMessageDelayed(1, 10);
    }

}

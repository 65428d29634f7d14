/*
 * Process-wide registry of connected devices keyed by MAC address and backed by a
 * ConcurrentHashMap. addDevice stores a device, and lookups return it by address or as the single
 * entry. Removal cleans the device object, asks BleManager2 to close its GATT, clears the device's
 * GATT reference and then drops the entry. removeAllDevice does the same for every entry on the
 * main thread, then tells BleManager2 to close everything.
 */
package com.vellenia.blelibrary.core;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.vellenia.blelibrary.base.impl.BaseDevice;

import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 目前只支持多个
 */
public class DeviceConnectedBus2 {

    private static final String TAG = "DeviceConnectedBus";
    private static DeviceConnectedBus2 deviceConnectedBus;

    private final ConcurrentHashMap<String,BaseDevice> deviceHashMap =new ConcurrentHashMap<>();

    private Application mContext;

    private DeviceConnectedBus2(Application application){
        mContext = application;
    }






    /**
     * Lazily creates the single instance. The Application from the first call is kept, and later
     * arguments are ignored.
     */
    public static DeviceConnectedBus2 getInstance(Application application) {
        if (deviceConnectedBus == null) {
            deviceConnectedBus = new DeviceConnectedBus2(application);
        }
        return deviceConnectedBus;
    }

    public ConcurrentHashMap<String, BaseDevice> getDeviceMap(){
        return deviceHashMap;
    }

    public void addDevice(BaseDevice baseDevice){

        // Keyed by mMac, so a second device with the same address replaces the first without any
        // cleanup.
        deviceHashMap.put(baseDevice.mMac,baseDevice);
    }


    public BaseDevice  getDevice(String mac){
        // Guards the map, since ConcurrentHashMap rejects null keys with NullPointerException.
        if (mac==null){
            return null;
        }
        if (deviceHashMap.containsKey(mac)){
            return  deviceHashMap.get(mac);
        }

        return null;
    }


    /**
     * 获取只有一台设备的对象
     * @return
     */
    public  BaseDevice getOnlyDevice(){
        // Returns a device only when exactly one is registered; with zero, or two or more, it
        // returns null.
        if (deviceHashMap.size()==1){
            return deviceHashMap.get(deviceHashMap.keySet().iterator().next());
        }
        return null;
    }


    public int  getSize(){

        return deviceHashMap.size();
    }

    public void removeDevice(String mac){
        // Teardown order is: release the device's own objects, close the GATT through BleManager2,
        // clear the device's GATT reference, then remove the entry. An unknown address does
        // nothing.
        if (deviceHashMap.containsKey(mac)){
            BaseDevice baseDevice = deviceHashMap.get(mac);
            if (baseDevice!=null){
                baseDevice.cleanObject();
            }
            // baseDevice is null if another thread removed it after the containsKey check.
            BleManager2.getInstance(mContext).closeGatt(baseDevice == null ? null : baseDevice.getBluetoothGatt(),0,false);
            if (baseDevice!=null&&baseDevice.getBluetoothGatt()!=null){
                baseDevice.cleanBluetoothGatt();
            }
            deviceHashMap.remove(mac);
        }
    }

    public void removeDevice(BaseDevice baseDevice){
        if (baseDevice!=null){
            removeDevice(baseDevice.mMac);
        }

    }


    /**
     * Returns the live map itself, the same as getDeviceMap, so changes made through it skip the
     * cleanup in removeDevice.
     */
    public ConcurrentHashMap<String,BaseDevice> getDeviceHashMap(){
        return   deviceHashMap;
    }


    public Collection<BaseDevice> getAllConnectDevice(){

        // A live view that reflects later additions and removals, not a snapshot.
        return  deviceHashMap.values();
    }


    public void removeAllDevice(){


        // The work is posted to the main looper and runs later, so getSize called right after can
        // still report the old count.
        Handler handler= new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                Iterator<BaseDevice> inter= deviceHashMap.values().iterator();
                while (inter.hasNext()){
                BaseDevice baseDevice= inter.next();
                 if (baseDevice!=null) {
                     baseDevice.cleanObject();
                     if (baseDevice.getBluetoothGatt() != null) {
                         BleManager2.getInstance(mContext).closeGatt(baseDevice.getBluetoothGatt(), 0, false);
                         baseDevice.cleanBluetoothGatt();
                     }
                 }
                    // The ConcurrentHashMap values iterator supports remove, so entries are
                    // dropped during the walk.
                    inter.remove();
                }
                deviceHashMap.clear();
                BleManager2.getInstance(mContext).closeAll();
            }
        });

    }

}

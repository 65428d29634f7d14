/*
 * Receives legacy BluetoothAdapter LE scan results, drops devices that have no name or fail the
 * name filter, and hands the rest to every BleCallback.
 */
package com.vellenia.blelibrary.core.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;

import com.vellenia.blelibrary.core.BleManager2;
import com.vellenia.blelibrary.core.callbak.BleCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * android4.3 搜索的监听，与调用系统的 startLeScan有关
 */
public class ScanCallback_4_3 implements BluetoothAdapter.LeScanCallback {
    // 搜到的设备
    private List<BluetoothDevice> searchDevice = new ArrayList<>();
    /**
     * null or an empty array means no filtering.
     */
    private String[] filterName = null;
    private boolean fullMatch = true;
    private final static String TAG = ScanCallback_4_3.class.getSimpleName();
    private List<BleCallback> callbacks;
    private Handler handler;

    /**
     * Results are posted through handler to every callback in the list.
     */
    public ScanCallback_4_3(List<BleCallback> callbacks, Handler handler) {
        this.callbacks = callbacks;
        this.handler = handler;
    }

    public String[] getFilterName() {
        return filterName;
    }

    /**
     * fullMatch=true keeps names equal to an entry, false names containing one.
     */
    public void setFilterName(boolean fullMatch, String... filterName) {
        this.fullMatch = fullMatch;
        this.filterName = filterName;
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // Stamped before any check, so unnamed or filtered-out devices still count as scan
        // activity.
        BleManager2.lastscaningStateTime = System.currentTimeMillis();
        if (device == null || device.getName() == null) {
            return;
        }
        String deviceName = device.getName().trim();
        if (deviceName != null)
            deviceName = deviceName.trim();

        if (filterName != null && filterName.length > 0) {
            if (!isFilter(deviceName)) {
                return;
            }
        }
        // The legacy API gives no ScanResult, so null is passed in its place; the callbacks run on
        // the handler's thread rather than the scan thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (BleCallback callback : callbacks) {
                    callback.scanDeviceCallBack(device, rssi, scanRecord, null);
                }
            }
        });
    }

    public void cleanSearch() {
        this.searchDevice.clear();
    }

    /**
     * Filter matching is case-sensitive against the trimmed name: exact when fullMatch, otherwise
     * a contains match.
     */
    private boolean isFilter(String name) {
        boolean isOK = false;
        for (int i = 0; i < filterName.length; ++i) {
            // Example: with filterName {"ABC"}, the name "ABC-01" passes when fullMatch is false
            // but not when it is true; the loop keeps going after a match, but the result stays
            // true.
            if (fullMatch ? name.equals(filterName[i]) : name.contains(filterName[i]))
                isOK = true;
        }
        return isOK;
    }


}

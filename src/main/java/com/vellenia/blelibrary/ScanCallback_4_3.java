package com.vellenia.blelibrary;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * android4.3 搜索的监听，与调用系统的 startLeScan有关
 */
public class ScanCallback_4_3 implements BluetoothAdapter.LeScanCallback {
    // 搜到的设备
    private List<BluetoothDevice> searchDevice = new ArrayList<>();
    /**
     * When null or empty, no name filter is applied.
     */
    private String[] filterName = null;
    private final static String TAG = ScanCallback_4_3.class.getSimpleName();
    private FindDeviceCallback callback;

    public ScanCallback_4_3(FindDeviceCallback callback) {
        this.callback = callback;
    }

    public ScanCallback_4_3(String[] filterName, FindDeviceCallback callback) {
        this.filterName = filterName;
        this.callback = callback;
    }

    public String[] getFilterName() {
        return filterName;
    }

    public void setFilterName(String... filterName) {
        this.filterName = filterName;
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // Devices without an advertised name are always dropped, even when no filter is set.
        if (device == null || device.getName() == null) {
            return;
        }
        String deviceName = device.getName().trim();
        // getName() is already non-null here, so this check and the second trim have no effect.
        if (deviceName != null)
            deviceName = deviceName.trim();

        if (filterName != null && filterName.length > 0) {
            if (!isFilter(deviceName)) {
                return;
            }
        }
        if (callback != null)
            callback.findDevice(device, rssi);
    }

    public void cleanSearch() {
        this.searchDevice.clear();
    }

    /**
     * Filter matching is exact and case-sensitive against the trimmed name.
     */
    private boolean isFilter(String name) {
        boolean isOK = false;
        for (int i = 0; i < filterName.length; ++i) {
            if (name.equals(filterName[i]))
                isOK = true;
        }
        return isOK;
    }


}

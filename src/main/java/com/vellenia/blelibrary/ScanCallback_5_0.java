package com.vellenia.blelibrary;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Build;

import androidx.annotation.RequiresApi;

import java.util.ArrayList;
import java.util.List;

/**
 * android5.0 及以上版本搜索的监听
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class ScanCallback_5_0 extends ScanCallback {
    /**
     * searchDevice is never added to, so findDevices always receives the same empty list.
     */
    public final static String TAG = ScanCallback_5_0.class.getCanonicalName();
    private String[] filterName = null;
    private List<BluetoothDevice> searchDevice = new ArrayList<>();

    private FindDeviceCallback callback;

    public String[] getFilterName() {
        return filterName;
    }

    public void setFilterName(String... filterName) {
        this.filterName = filterName;
    }


    public ScanCallback_5_0(FindDeviceCallback callback) {
        this.callback = callback;
    }

    public ScanCallback_5_0(String[] filterName, FindDeviceCallback callback) {
        this.filterName = filterName;
        this.callback = callback;
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        super.onScanResult(callbackType, result);
        BluetoothDevice device = result.getDevice();
        String deviceName = device.getName();


        // Unnamed devices are skipped before filtering, so they never reach the callback.
        if (deviceName == null) {
            return;
        } else {
            deviceName = deviceName.trim();
        }
        // A null or empty filterName lets every named device through.
        if (filterName != null && filterName.length > 0) {
            if (!isFilter(deviceName)) {
                return;
            }
        }

        if (callback != null) {
            // findDevices is called before findDevice on each accepted result.
            callback.findDevices(searchDevice);
            callback.findDevice(device, result.getRssi());
        }

    }

    @Override
    public void onScanFailed(int errorCode) {
        super.onScanFailed(errorCode);
    }

    public void cleanSearch() {
        this.searchDevice.clear();
    }

    /**
     * Matching is exact and case-sensitive, so a name must equal one entry completely after
     * trimming.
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

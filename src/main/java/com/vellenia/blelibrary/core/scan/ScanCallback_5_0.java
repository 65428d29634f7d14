package com.vellenia.blelibrary.core.scan;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Build;
import android.os.Handler;

import androidx.annotation.RequiresApi;

import com.vellenia.blelibrary.core.BleManager2;
import com.vellenia.blelibrary.core.callbak.BleCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * android5.0 及以上版本搜索的监听
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class ScanCallback_5_0 extends ScanCallback {
    /**
     * searchDevice is never added to; cleanSearch only clears it.
     */
    public final static String TAG = ScanCallback_5_0.class.getCanonicalName();
    private String[] filterName = null;
    private boolean fullMatch = true;
    private List<BluetoothDevice> searchDevice = new ArrayList<>();

    private List<BleCallback> callbacks;
    private Handler handler;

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


    /**
     * Results and errors are posted through handler to every callback in the list.
     */
    public ScanCallback_5_0(List<BleCallback> callbacks, Handler handler) {
        this.callbacks = callbacks;
        this.handler = handler;
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        super.onScanResult(callbackType, result);
        // Any result shows the scanner is alive, so the 6 s restart check in BleManager2 stays off.
        BleManager2.lastscaningStateTime = System.currentTimeMillis();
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

        final byte[] scanRecord = result.getScanRecord() == null ? null : result.getScanRecord().getBytes();
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (BleCallback callback : callbacks) {
                    callback.scanDeviceCallBack(device, result.getRssi(), scanRecord, result);
                }
            }
        });

    }

    @Override
    public void onScanFailed(int errorCode) {
        super.onScanFailed(errorCode);
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (BleCallback callback : callbacks) {
                    callback.scanErr(errorCode);
                }
            }
        });
    }

    public void cleanSearch() {
        this.searchDevice.clear();
    }

    /**
     * Matching is case-sensitive against the trimmed name: whole-name equality when fullMatch,
     * otherwise the name must contain an entry.
     */
    private boolean isFilter(String name) {
        boolean isOK = false;
        for (int i = 0; i < filterName.length; ++i) {
            if (fullMatch ? name.equals(filterName[i]) : name.contains(filterName[i]))
                isOK = true;
        }
        return isOK;
    }

}

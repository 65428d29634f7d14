package com.vellenia.blelibrary.core.util;

import android.app.Application;
import android.bluetooth.BluetoothGatt;
import android.os.Handler;
import android.os.SystemClock;

import com.vellenia.blelibrary.core.BleManager2;
import com.vellenia.blelibrary.core.callbak.BleCallback;
import com.vellenia.blelibrary.core.scan.ScanCallback_4_3;
import com.vellenia.blelibrary.core.scan.ScanCallback_5_0;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Helpers for BleManager2: the scan callbacks, the scan-start budget (the system refuses a sixth
 * scan start within 30 s) and the GATT cache refresh.
 */
public class BleManagerUtil {

    /**
     * Times (elapsedRealtime) of the scan starts inside the last SCANOFTEN_RANG_MS.
     */
    private static final List<Long> scanTimes = new ArrayList<>();

    public static ScanCallback_5_0 getScanCallback_5_0(List<BleCallback> callbacks, Handler handler, Application context) {
        return new ScanCallback_5_0(callbacks, handler);
    }

    public static ScanCallback_4_3 getScanCallback_4_3(List<BleCallback> callbacks, Handler handler) {
        return new ScanCallback_4_3(callbacks, handler);
    }

    /**
     * 0 when a scan may start now, else the ms until the oldest start leaves the window. Example:
     * five starts, the oldest 20_000 ms ago, give 32_000 - 20_000 = 12_000.
     */
    public static synchronized int scanOften(BleManager2 bleManager) {
        long now = SystemClock.elapsedRealtime();
        for (int i = scanTimes.size() - 1; i >= 0; i--) {
            long t = scanTimes.get(i);
            if (now - t >= BleManager2.Constants.SCANOFTEN_RANG_MS) {
                scanTimes.remove(i);
            }
        }
        if (scanTimes.size() < BleManager2.Constants.SCANOFTEN_RANG_TIMES) {
            return 0;
        }
        return (int) Math.max(1, scanTimes.get(0) + BleManager2.Constants.SCANOFTEN_RANG_MS - now);
    }

    public static synchronized void addScanTimeMS() {
        scanTimes.add(SystemClock.elapsedRealtime());
    }

    /**
     * Calls the hidden BluetoothGatt.refresh(); false when it fails or is missing, never throws.
     */
    public static boolean refreshDeviceCache(BluetoothGatt gatt) {
        try {
            Method refresh = BluetoothGatt.class.getMethod("refresh");
            return (Boolean) refresh.invoke(gatt);
        } catch (Exception e) {
            return false;
        }
    }
}

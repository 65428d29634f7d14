package com.vellenia.blelibrary.core.callbak;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;

/**
 * 基础蓝牙回调
 */
public interface BleCallback extends BleGattCallback {

    /**
     * Library-defined scanErr codes above 100.
     */
    final int SCAN_FAILED_SYS_ERROR       = 101;
    final int SCAN_FAILED_SYS_LOCK        = 102;

    /**
     * 扫描错误回调
     * @param errCode
     */
    void scanErr(int errCode);


    /**
     * 扫描到设备的回调
     * @param device
     * @param rssi
     * @param scanRecord
     */
    void scanDeviceCallBack(BluetoothDevice device , int rssi, byte[] scanRecord, ScanResult scanResult);

    /**
     * 停止扫描的回调
     * @param scanning
     */
    void stopScanCallBack(boolean scanning);
}

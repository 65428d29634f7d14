/*
 * Adapts Android's BluetoothGattCallback to the library's MyGattCallback listener, forwarding each
 * GATT event and deciding when to discover services and when to drop a link. A successful connect
 * starts a delayed discovery on mHandler, which waits while the device is bonding. Any disconnect
 * or other state cancels every pending runnable on that handler, clears the device cache, reports
 * disConnectedCallBack and closes the GATT. Statuses 133, 257 and 22 then trigger a second,
 * error-specific report.
 */
package com.vellenia.blelibrary;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.vellenia.blelibrary.utils.LogUtils;

import java.lang.reflect.Method;

public class MyBluetoothGattCallback extends BluetoothGattCallback {
    private final String TAG = getClass().getName();
    private MyGattCallback callback;
    /**
     * Built with no Looper argument, so it binds to the looper of the thread that creates this
     * object, and the delayed discovery runs on that thread.
     */
    private Handler mHandler = new Handler();
    private Context context;

    public MyBluetoothGattCallback(Context context, MyGattCallback callback) {
        this.callback = callback;
        this.context = context;
    }

    public interface MyGattCallback extends BLECallback {

        void notifyValueCallBack(BluetoothGattCharacteristic characteristic, BluetoothGatt gatt, byte[] notifyValue);

        void onConnectionStateChange(BluetoothGatt gatt);
    }

    /**
     * Holds the last return value of discoverServices and is overwritten on each attempt.
     */
    boolean discoverServicesResult;

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // Only a successful discovery reaches the listener; a failed status is passed to the base
        // class alone.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (callback != null) {
                callback.connectedSuccessCallBack(gatt);
            }
        }
        super.onServicesDiscovered(gatt, status);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // The same event is delivered twice, first as raw bytes through notifyValueCallBack and
        // then as the characteristic through onCharacteristicChanged; nothing is delivered when
        // callback is null.
        byte[] nofityValue = characteristic.getValue();
        if (callback != null) {
            LogUtils.info(TAG,"nofityValue 和 onCharacteristicChanged 应该可以合并");
            callback.notifyValueCallBack(characteristic, gatt, nofityValue);
            callback.onCharacteristicChanged(gatt,characteristic);
            super.onCharacteristicChanged(gatt, characteristic);
        }
    }


    @Override
    public void onConnectionStateChange(final BluetoothGatt gatt, int gattstatus, int newState) {
        LogUtils.debug(TAG, "onConnectionStateChange gatt.statue == " + gattstatus + " newState==" + newState);
        if (gattstatus == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
            // 延迟发现服务，配对进行中时不发现
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (gatt.getDevice().getBondState() != BluetoothDevice.BOND_BONDING) {
                        // A false return means the request could not start, which reports
                        // noDiscoverServer and skips onConnectionStateChange; on true,
                        // onConnectionStateChange fires before onServicesDiscovered brings the
                        // result.
                        discoverServicesResult = gatt.discoverServices();
                        LogUtils.debug(TAG, "gatt.discoverServices == " + discoverServicesResult + "---" + gattstatus);
                        if (!discoverServicesResult) {
                            callback.noDiscoverServer(gatt);
                            return;
                        }
                        if (callback != null) {
                            callback.onConnectionStateChange(gatt);
                        }
                    } else {
                        // Still bonding: looks again a second later.
                        mHandler.postDelayed(this, 1000);
                    }
                }
            }, 1000);
        } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
            // A discovery still waiting for this link is dropped with it.
            mHandler.removeCallbacksAndMessages(null);
            if (callback != null) {
                refreshDeviceCache(gatt);
                callback.disConnectedCallBack(gatt);
            }
            gatt.close();
        } else {
            // Reached for any other combination, such as STATE_CONNECTED with a non-success
            // status; unlike the branch above, it disconnects before closing.
            mHandler.removeCallbacksAndMessages(null);
            if (callback != null) {
                refreshDeviceCache(gatt);
                callback.disConnectedCallBack(gatt);
            }
            gatt.disconnect();
            gatt.close();
        }

        // Runs after the state branches, so one event can report twice. For example, status 133
        // with newState STATE_DISCONNECTED first reaches disConnectedCallBack and close above,
        // then onRestartError, disconnect and close here.
        if (gattstatus == 133) {
            refreshDeviceCache(gatt);
            if (callback != null) {
                callback.onRestartError(gatt);
            }
            LogUtils.info(TAG, "133 错误，需要重启手机蓝牙");
            gatt.disconnect();
            gatt.close();
        } else if (gattstatus == BluetoothGatt.GATT_FAILURE || gattstatus == 22) {

            // BluetoothGatt.GATT_FAILURE is 257; this path reports onError instead of
            // onRestartError.
            refreshDeviceCache(gatt);
            if (callback != null) {
                callback.onError(gatt);
            }

            gatt.disconnect();
            gatt.close();

        }
        super.onConnectionStateChange(gatt, gattstatus, newState);
    }

    // 通过反射调用隐藏的 refresh 方法清除设备缓存
    private boolean refreshDeviceCache(BluetoothGatt gatt) {
        // Returns what refresh reports, or false when gatt is null, the method is absent or
        // invoking it throws; failures are only logged.
        try {
            if (gatt != null) {
                final Method refresh = gatt.getClass().getMethod("refresh");
                if (refresh != null) {
                    return (Boolean) refresh.invoke(gatt);
                }
            }
        } catch (Exception e) {
            Log.i(TAG, "An exception occured while refreshing device");
        }
        return false;
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // The status overload hears every write result, and the two-argument overload is called
        // after it only on GATT_SUCCESS, so a success reaches both.
        if (callback != null) {
            callback.writeSuccessCallBack(gatt, characteristic, status);
        }
        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (callback != null) {
                callback.writeSuccessCallBack(gatt, characteristic);
            }
        } else {
            Log.d(TAG, "写入失败！！");
        }
        super.onCharacteristicWrite(gatt, characteristic, status);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Read and descriptor-write results are forwarded with their status unchecked, after the
        // base class method runs.
        super.onCharacteristicRead(gatt, characteristic, status);
        if (callback != null)
            callback.readCharacteristic(gatt, characteristic, status);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorWrite(gatt, descriptor, status);
        if (callback != null)
            callback.onDescriptorWrite(gatt, descriptor, status);
    }
}

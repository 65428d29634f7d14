/*
 * Walks an implementer through the Bluetooth LE prerequisites one at a time: runtime permissions,
 * then the adapter and its on state, then, below Android 12 or on HarmonyOS 4, the GPS location
 * service. checkPrerequisiteAndCompletion stops at the first unmet step, starts the matching
 * request (a permission dialog, the enable-Bluetooth intent or the location-settings dialog) and
 * returns a PrerequisiteStatue code. The outcomes come back through onActivityResult or the
 * permission callback, which run the check again. The chain repeats until every step passes and
 * checkPrerequisiteCompletioned runs. Util keeps static cancel state shared by every implementer,
 * and DefaultBleCheck reports the same status without requesting anything.
 */
package com.vellenia.blelibrary;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.vellenia.blelibrary.utils.HarmonyUtil;
import com.vellenia.util.PermissionsUtil;
import com.vellenia.util.dialog.DialogPermissionUtil;

import java.util.Arrays;
import java.util.List;

public interface IBleCheck {
    String TAG = "IBleCheck";
    /**
     * Both request codes are passed to startActivityForResult and matched in onActivityResult.
     * They must stay distinct from any other request codes the implementing activity uses.
     */
    int REQUEST_ENABLE_BT = 145;
    int REQUEST_CODE_LOCATION_SETTINGS = 245;

    /**
     * Stores the flag process-wide in PermissionsUtil, so it affects every implementer, not just
     * this one.
     */
    default void setRequestEverytime(Boolean isRequest){
        PermissionsUtil.requestEverytime = isRequest;
    }

    default int checkPrerequisiteAndCompletion(Activity mContext) {
        // Which permissions are needed depends on the API level. Below 31 it is location, and from
        // 31 on it is the three Bluetooth permissions, matching getBlePermissions. Both branches
        // start a request and return at once, so the later checks wait for the callback to re-run
        // this method.
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.S) && (mContext != null) && (!XXPermissions.isGranted(mContext, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION))) {
            requestPermission(mContext);
            return PrerequisiteStatue.STATUS_PERMISSION_LOCATION;
        } else if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) && ((mContext != null) && (!XXPermissions.isGranted(mContext, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE)))) {
            requestPermission(mContext);
            return PrerequisiteStatue.STATUS_PERMISSION_BLE;
        } else {
            BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                return PrerequisiteStatue.STATUS_NOT_SUPPORTED;
            }

            BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
            if (bluetoothAdapter == null) {
                return PrerequisiteStatue.STATUS_NOT_SUPPORTED;
            }
            // 蓝牙未打开时请求打开蓝牙
            if (!bluetoothAdapter.isEnabled()) {
                // A null request code means REQUEST_ENABLE_BT, which onActivityResult routes back
                // here. After an earlier cancel, no dialog appears and openBleCancel runs instead.
                requestOpenBle(mContext, null);
                return PrerequisiteStatue.STATUS_BLE_UNENABLED;
            }

            // Android 12 (API 级别 31)或更高版本授予BLUETOOTH_SCAN 确定设备的位置时 无需位置服务
            if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.S) || (HarmonyUtil.isHarmonyOs4())) {
                //GPS Location API is still required on Android 11 (API level 30) and lower

                LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
                if (locationManager == null) {
                    return PrerequisiteStatue.STATUS_NOT_SUPPORTED;
                }
                if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    // 弹窗提示位置服务
                    DialogPermissionUtil.showPermissionDesc(mContext, getBleLocationServerDesc(), new DialogPermissionUtil.IPerCallback() {
                        @Override
                        public void sure() {
                            requestLocationService(mContext, null);
                        }
                    });

                    return PrerequisiteStatue.STATUS_SERVER_LOCATION;
                }
            }
        }
        // Runs only when every check has passed; each failing branch returns before this point.
        // The location-cancel budget starts again for the next check.
        Util.openLocaltionCancelNum = 0;
        // This hook runs before STATUS_OK is returned, so it also runs inside whichever permission
        // or activity-result callback triggered the re-check.
        checkPrerequisiteCompletioned();
        return PrerequisiteStatue.STATUS_OK;
    }

    Activity getActivity();

    /**
     * Results are ignored for any other request code, and for result codes other than OK and
     * CANCELED.
     */
    default void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_ENABLE_BT) {// 请求打开蓝牙 然后需要检查前置条件
            if (resultCode == Activity.RESULT_OK) {
                checkPrerequisiteAndCompletion(getActivity());
            } else if (resultCode == Activity.RESULT_CANCELED) {
                openBleCancel();
            }
        } else if (requestCode == REQUEST_CODE_LOCATION_SETTINGS) { // 跳转系统位置服务界面后 要重新检查前置条件
            if (resultCode == Activity.RESULT_OK) {
                checkPrerequisiteAndCompletion(getActivity());
            } else if (resultCode == Activity.RESULT_CANCELED) {
                Log.e("IBleCheck", "onActivityResult: 定位服务确定后也是走取消流程");
                Log.e("IBleCheck", "onActivityResult: 定位服务确定后也是走取消流程");
                Log.e("IBleCheck", "onActivityResult: 定位服务确定后也是走取消流程");
                Log.e("IBleCheck", "onActivityResult: 定位服务确定后也是走取消流程");
                // 取消时最多重新检查两次
                if (Util.openLocaltionCancelNum < 2) {
                    // The counter is reset to 0 on success. Two cancels in a row re-check, taking
                    // it 0→1 and then 1→2, and the third sees 2 and calls openLocaltionCancel.
                    Util.openLocaltionCancelNum += 1;
                    checkPrerequisiteAndCompletion(getActivity());
                } else {
                    openLocaltionCancel();
                }
            }
        }
    }

    default void openBleCancel() {
        Log.e(TAG, "openBleCancel: 请求打开蓝牙被取消");
        // While this flag stays true, requestOpenBle skips the enable dialog and comes straight
        // back here.
        Util.bleReqCanceled = true;
    }

    default void openLocaltionCancel() {
        Log.e(TAG, "openLocaltionCancel: 请求打开定位服务被取消");
    }

    void checkPrerequisiteCompletioned();

    /**
     * If every permission is granted, the check re-runs. A partial grant is passed on to the
     * implementer's callback without re-checking.
     */
    default OnPermissionCallback getDefaultOnPermissionCallback(Context mContext) {
        return new OnPermissionCallback() {
            @Override
            public void onGranted(List<String> list, boolean allGranted) {
                if (!allGranted) {
                    Log.i(TAG, "onGranted: 获取部分权限成功，但部分权限未正常授予");
                    getOnPermissionCallback().onGranted(list, allGranted);
                    return;
                }
                Log.i(TAG, "onGranted: 获取全部权限成功");
                checkPrerequisiteAndCompletion(getActivity());
            }

            @Override
            public void onDenied(List<String> list, boolean never) {
                OnPermissionCallback.super.onDenied(list, never);
                // The denied list is recorded in PermissionsUtil before deciding how to react.
                PermissionsUtil.setDeniedPermission(list.toArray(new String[0]));

                if (never) {
                    Log.e(TAG, "onDenied: 被永久拒绝授权");
                    // 被永久拒绝时交给外部回调处理 没有回调则跳转到应用权限系统设置页面
                    OnPermissionCallback permissionCallback = getOnPermissionCallback();
                    if (permissionCallback != null) {
                        permissionCallback.onDenied(list, never);
                    } else {
                        XXPermissions.startPermissionActivity(mContext, list);
                    }

                } else {
                    Log.e(TAG, "onDenied: 被拒绝授权");
                    getOnPermissionCallback().onDenied(list, never);
                }
            }
        };
    }

    OnPermissionCallback getOnPermissionCallback();

    /**
     * The same sets that checkPrerequisiteAndCompletion tests, chosen by the same API-31 boundary.
     */
    default String[] getBlePermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE};
        } else {
            return new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        }
    }

    default void requestPermission(Context context) {
        String[] permissions = getBlePermissions();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

            // This is a three-way result. null and false both show the system dialog, while true
            // skips it and goes straight to the permanent-denial handling.
            Boolean isDeniedFlag = PermissionsUtil.isDeniedPermission(getActivity(), permissions);
            if (isDeniedFlag == null) {
                XXPermissions.with(context).permission(permissions).request(getDefaultOnPermissionCallback(context));
            } else {
                if (!isDeniedFlag) {
                    XXPermissions.with(context).permission(permissions).request(getDefaultOnPermissionCallback(context));
                } else {
                    // 之前被拒绝过 直接按永久拒绝处理
                    getDefaultOnPermissionCallback(context).onDenied(Arrays.asList(permissions), true);
                }
            }
        } else {

            // Below API 31, the request goes through PermissionsUtil together with the location
            // rationale text from getBleAccessFindLocationDesc.
            PermissionsUtil.requiresPermissions(getActivity(), permissions, getBleAccessFindLocationDesc(), getDefaultOnPermissionCallback(context));
        }
    }

    default String getBleAccessFindLocationDesc(){
        return getActivity().getString(R.string.ble_location_desc);
    }

    default String getBleLocationServerDesc(){
        return getActivity().getString(R.string.ble_location_server_desc);
    }

    /**
     * A null request code means REQUEST_CODE_LOCATION_SETTINGS, which onActivityResult re-checks
     * up to twice after a cancel.
     */
    default void requestLocationService(Activity activity, Integer requestCode) {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        activity.startActivityForResult(intent, requestCode == null ? REQUEST_CODE_LOCATION_SETTINGS : requestCode);
    }

    /**
     * 检查前置条件
     */
    interface PrerequisiteStatue {

        int STATUS_UNKOWN = 9;
        int STATUS_NOT_SUPPORTED = 5; // 蓝牙适配器或者定位管理器为空
        int STATUS_PERMISSION_BLE = 1; // 没有蓝牙相关权限
        int STATUS_PERMISSION_LOCATION = 2;// 没有定位权限
        int STATUS_SERVER_LOCATION = 3;// 没有开启系统的定位服务
        int STATUS_BLE_UNENABLED = 4;// 没有打开蓝牙
        int STATUS_OK = 0;
    }

    default void requestOpenBle(Activity activity, Integer requestCode) {
        if (!Util.bleReqCanceled) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            activity.startActivityForResult(enableBtIntent, requestCode != null ? requestCode : REQUEST_ENABLE_BT);
        } else {
            openBleCancel();
        }
    }

    /**
     * The static fields default to false and 0 and are shared by every implementer in the process,
     * so one screen's cancel affects later checks on other screens.
     */
    class Util {
        static boolean bleReqCanceled;
        static int openLocaltionCancelNum;
    }

    /**
     * Follows the same order as checkPrerequisiteAndCompletion but starts no requests and has no
     * HarmonyOS case: the location service is tested only below API 31. Unlike the instance
     * method, it does not reset the cancel counter or call the completion hook.
     */
    class DefaultBleCheck {
        public static int checkPrerequisite(Context mContext) {
            if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.S) && (!XXPermissions.isGranted(mContext, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION))) {
                return PrerequisiteStatue.STATUS_PERMISSION_LOCATION;
            } else if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) && (!XXPermissions.isGranted(mContext, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE))) {
                return PrerequisiteStatue.STATUS_PERMISSION_BLE;
            } else {
                BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
                if (bluetoothManager == null) {
                    return PrerequisiteStatue.STATUS_NOT_SUPPORTED;
                }

                BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
                if (bluetoothAdapter == null) {
                    return PrerequisiteStatue.STATUS_NOT_SUPPORTED;
                }

                if (!bluetoothAdapter.isEnabled()) {
                    return PrerequisiteStatue.STATUS_BLE_UNENABLED;
                }

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                    LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
                    if (locationManager == null) {
                        return PrerequisiteStatue.STATUS_NOT_SUPPORTED;
                    }
                    if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        return PrerequisiteStatue.STATUS_SERVER_LOCATION;
                    }
                }
            }
            return PrerequisiteStatue.STATUS_OK;
        }


    }



}

/*
 * Sets up the app-wide Bluetooth LE handling and the re-login route to the login screen. onCreate
 * registers the helper callback with BleManager2. When a GATT connection completes, the helper
 * wraps it in a MeasureDevice or ThermometerDevice and starts notification setup. Once
 * notifications finish, it reports the device to the one current ConnectedBack listener. Scan
 * results also go to that listener, and a disconnect reports false, drops the current device and
 * empties DeviceConnectedBus2. Screens swap the listener with setConnectedBack and read the shared
 * device through getMeasureDevice.
 */
package com.vellenia.dgkwl.application;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.vellenia.blelibrary.base.impl.BaseDevice;
import com.vellenia.blelibrary.base.interfaces.NotificationFilsh;
import com.vellenia.blelibrary.core.BleManager2;
import com.vellenia.blelibrary.core.DeviceConnectedBus2;
import com.vellenia.blelibrary.core.callbak.BleCallbackHelper;
import com.vellenia.context.BaseApplication;
import com.vellenia.dgkwl.activity.LoginActivity;
import com.vellenia.dgkwl.device.MeasureDevice;
import com.vellenia.dgkwl.device.ThermometerDevice;
import com.vellenia.net.NetInterface;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * @describe ble蓝牙设备操作工具类
 */
public class BleApplication extends BaseApplication{
    private  String TAG= BleApplication.class.getName();
    /**
     * Static so getmContext works without an instance; it stays null until onCreate has run.
     */
    private static Context mContext;
    /**
     * Holds one listener at a time; setConnectedBack replaces it rather than adding to it.
     */
    private ConnectedBack connectedBack;
    /**
     * The device built in the latest connectCompleteCallback; helper callbacks and
     * getMeasureDevice share it.
     */
    private BaseDevice measureDevice=null;
    /**
     * connected is true when a device object is passed and false on disconnect or when no device
     * object exists.
     */
    public  interface  ConnectedBack{
        void ConnectionSucceed(BaseDevice device,boolean connected);
        void getScanDevice(BluetoothDevice bluetoothDevice);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mContext=this;

        //超时设置
       OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(5000, TimeUnit.MILLISECONDS);
        builder.readTimeout(5000, TimeUnit.MILLISECONDS);
        builder.build();
        // The helper field is initialised at construction, so it is non-null here; it stays
        // registered until onTerminate removes it.
        BleManager2.getInstance(this).registerCallback(helper);
    }


    @Override
    protected Class<? extends Activity> getLoginActivity() {
        return LoginActivity.class;
    }

    @Override
    protected NetInterface.IRelogin getRelogin() {
        return new NetInterface.IRelogin() {
            @Override
            public void relgoinBefor() {
                Intent it = new Intent(getApplicationContext(), LoginActivity.class);
                // NEW_TASK is needed because the intent starts from the application context, and
                // CLEAR_TASK removes the existing activities so the login screen stands alone.
                it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(it);
            }
        };
    }

    /**
     * Returns null if called before onCreate has stored the application.
     */
    public static Context getmContext() {
        return mContext;
    }


    public BleCallbackHelper helper =new BleCallbackHelper(){
        /**
         * 蓝牙扫描到设备返回的信息
         * @param device
         * @param rssi
         * @param scanRecord
         * @param result
         */
        @Override
        public void scanDeviceCallBack(BluetoothDevice device,
                                       int rssi, byte[] scanRecord, ScanResult result) {
            super.scanDeviceCallBack(device, rssi, scanRecord, result);
            if(connectedBack !=null){
                // Each scan result is forwarded one by one, so a device seen repeatedly reaches
                // the listener repeatedly.
                connectedBack.getScanDevice(device);
            }
        }

        /**
         * 蓝牙读写服务创建成功后返回
         * @param gatt
         */
        @Override
        public void connectCompleteCallback(BluetoothGatt gatt) {
            super.connectCompleteCallback(gatt);

            // The device class is chosen by advertised name. An exact match with
            // MeasureDevice.DEVICE_NAME gives a MeasureDevice, and any other name, or none, gives a
            // ThermometerDevice.
            String dName= gatt.getDevice().getName();
            if(MeasureDevice.DEVICE_NAME.equals(dName)){
                measureDevice=new MeasureDevice(BleApplication.this,gatt);
            }else {
                measureDevice=new ThermometerDevice(BleApplication.this,gatt);
            }
            //开启监听服务
            measureDevice.setMtuNotification(true, new NotificationFilsh() {
                @Override
                public void notificationFilsh(String mac) {
                    Log.e(TAG,"notificationFilsh....");
                    // The listener is read when notification setup finishes, not at connect time,
                    // so one set in between still gets the result.
                    if(connectedBack !=null){
                        //连接上设备后的信息
                        if(measureDevice !=null){
                            connectedBack.ConnectionSucceed(measureDevice,true);
                        }else {
                            // This branch runs when a disconnect cleared the field before
                            // notification setup finished, so the listener receives null with
                            // false.
                            connectedBack.ConnectionSucceed(measureDevice,false);
                        }
                    }
                }
            });

            Log.d(TAG,"设备连接成功");
            /**
             * 保存当前连接上的设备（到设备列表中）
             */
            DeviceConnectedBus2.getInstance(BleApplication.this).addDevice(measureDevice);
        }


        /**
         * 设备断开连接时返回的信息
         * @param address
         * @param status
         */
        @Override
        public void disconnectedCallback(String address,int status) {
            super.disconnectedCallback(address,status);
            if(connectedBack !=null){
                //通知设备已断开
                connectedBack.ConnectionSucceed(measureDevice,false);
                // The field is cleared only when a listener is set; with none, getMeasureDevice
                // keeps returning the old device.
                measureDevice=null;
            }
            //断开后将设备队列里的设备清空
            DeviceConnectedBus2.getInstance(BleApplication.this).removeAllDevice();
        }

        /**
         * 连接失败时回调
         * @param gatt
         * @param status
         */
        @Override
        public void connectFailCallback(BluetoothGatt gatt,int status) {
            super.connectFailCallback(gatt,status);
            Log.e("","连接失败");
        }

        @Override
        public void bleGattError(String address, int status, BluetoothGatt gatt) {
            super.bleGattError(address, status, gatt);
        }
    };

    /**
     * 页面切换时调用该方法，重新设置连接上设备监听
     * @param cBack
     */
    public void setConnectedBack(ConnectedBack cBack){
        this.connectedBack=cBack;
    }

    /**
     * 移除监听
     */
    public void removeConnectedBack(){
        // After this, scan, connect and disconnect events are no longer passed on, though the
        // helper keeps updating measureDevice.
        connectedBack=null;
    }

    public BaseDevice getMeasureDevice(){
        // Null before the first connection, or after a disconnect that happened while a listener
        // was set.
        return measureDevice;
    }

    @Override
    public void onTerminate() {
        Log.d(TAG,"onTerminate");
        // Unregisters before super.onTerminate so the manager no longer calls the helper.
        BleManager2.getInstance(this).unRegisterCallback(helper);
        super.onTerminate();
    }

    @Override
    protected String getProductId() {
        return "YOUR_PRODUCT_ID";
    }
}

/*
 * Broadcast receiver that turns Bluetooth adapter state changes and ACL link connect and
 * disconnect broadcasts into calls on each registered BleReceiverCallback. Listeners live in one
 * static set shared by all receiver instances, and are filled through addCallback, removeCallback
 * or the one-argument constructor. onReceive reads the action, picks the matching callback method
 * and calls it on every listener in turn, passing the broadcast's device for link events.
 */
package com.vellenia.blelibrary.bleReceiver;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.vellenia.blelibrary.core.callbak.BleReceiverCallback;

import java.util.HashSet;
import java.util.Set;

/**
 * 蓝牙开关状态监听类
 */
public class BluetoothListenerReceiver extends BroadcastReceiver {
    private static final String TAG = "BluetoothListenerReceiv";
    /**
     * Static, so a callback registered through one instance fires from any instance. The HashSet
     * ignores a second add of the same callback.
     */
    private static Set<BleReceiverCallback> callbacks =new HashSet<>();


    public static void addCallback(BleReceiverCallback callback){
        callbacks.add(callback);
    }


    public static void removeCallback(BleReceiverCallback callback){
        callbacks.remove(callback);
    }


    /**
     * Registers nothing; listeners must come through addCallback.
     */
    public BluetoothListenerReceiver(){

    }


    /**
     * Adds to the shared static set, so the callback stays registered after this receiver is
     * unregistered, until removeCallback is called.
     */
    public BluetoothListenerReceiver(BleReceiverCallback callback){
        callbacks.add(callback);
    }




    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        //获取广播来源的蓝牙设备BluetoothDevice--取决于设备端是否有无广播蓝牙mac地址，连接状态
        BluetoothDevice deivice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

        switch (action){
            case BluetoothAdapter.ACTION_STATE_CHANGED: {
                // A missing EXTRA_STATE yields 0, which matches none of the four adapter states,
                // so it falls to default and no listener is called.
                int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                Log.e(TAG,"onReceive ACTION_STATE_CHANGED blueState : "+blueState+",deivice : "+(deivice!=null?deivice.getAddress():"null"));
                switch (blueState) {
                    case BluetoothAdapter.STATE_OFF:
                        Log.e("TAG", "onReceive---------蓝牙已经关闭");
                        for (BleReceiverCallback callback:callbacks){
                            callback.stateOff();
                        }
                        break;
                    case BluetoothAdapter.STATE_ON:
                        Log.e("TAG", "onReceive---------蓝牙已经打开");
                        for (BleReceiverCallback callback:callbacks){
                            callback.stateOn();
                        }
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        Log.e("TAG", "onReceive---------蓝牙正在关闭中");
                        for (BleReceiverCallback callback:callbacks){
                            callback.stateTurningOff();
                        }
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        Log.e("TAG", "onReceive---------蓝牙正在打开中");
                        for (BleReceiverCallback callback:callbacks){
                            callback.stateTurningOn();
                        }
                        break;
                    default:
                        break;
                }
            }
            // Ends the outer case so control does not fall through into the ACL_CONNECTED branch.
            break;


            //连接成功
            case BluetoothDevice.ACTION_ACL_CONNECTED:
                // The device from EXTRA_DEVICE is passed on as is, so listeners can receive null
                // when the broadcast carried no device.
                Log.e(TAG,"onReceive ACTION_ACL_CONNECTED ,deivice : "+(deivice!=null?deivice.getAddress():"null"));
                for (BleReceiverCallback callback:callbacks){
                    callback.connectedCallback(deivice);
                }
                break;
            //连接断开
            case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                Log.e(TAG,"onReceive ACTION_ACL_DISCONNECTED ,deivice : "+(deivice!=null?deivice.getAddress():"null"));
                for (BleReceiverCallback callback:callbacks){
                    callback.disConnectedCallBack(deivice);
                }
                break;
            default:
                break;

        }
    }
}

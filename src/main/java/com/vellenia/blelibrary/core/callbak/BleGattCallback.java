package com.vellenia.blelibrary.core.callbak;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

/**
 * 蓝牙Gatt操作回调 BluetoothGattCallback类的回调接口优化
 */
public interface  BleGattCallback  extends  BleReceiverCallback{

    //bluetoothlistener receiver
    int  DISCONNECTEDCALLBACK_STATUS_REVEIVER = -999;
    /**
     * 定时校验断连
     */
    int DISCONNECTEDCALLBACK_STATUS_SJTYCHECK = -998;
    /**
     * 自动断开
     */
    int DISCONNECTEDCALLBACK_STATUS_CLOSE = -997;
    /**
     * 连接超时
     */
    int DISCONNECTEDCALLBACK_STATUS_CONN_TIMEOUT = -996;



    /**
     * errCode values passed to connectFailCallback and bleGattError.
     */
    int GATT_ERR_CODE_DEVICE_BONDING = 2;       //设备正在绑定中 无法连接

    int GATT_ERR_CODE_DISCOVER_SERVICES = 3;    //发现服务出错

    int GATT_ERR_CODE_DISCOVER_SERVICES_TIMEOUT = 4;    //发现服务超时

    int GATT_ERR_CODE_NO_CHARACTERISTIC = 5;    //找不到指定的特征

    int GATT_ERR_CODE_CHARACTERISTIC_SET_FIAL = 6;      //特征设置失败

    int GATT_ERR_CODE_CHARACTERISTIC_SET_TIMEOUT = 7;   //特征设置超时

    int GATT_ERR_CODE_SET_MTU_FAIL = 8;                 //MTU设置失败

    int GATT_ERR_CODE_SET_MTU_TIMEOUT = 9;             //MTU设置超时

    /**
     * Shares value 6 with GATT_ERR_CODE_CHARACTERISTIC_SET_FIAL, so the code alone can't tell them
     * apart.
     */
    int GATT_ERR_CODE_WRITE_CONTINUATION_FAIL = 6;      //写值分割包分包异常

    int GATT_ERR_CODE_NO_GATT  =11;  //没有发现gatt或者gatt断开 无法进行连接等

    int GATT_ERR_CODE_NO_SERVICE  =12;  //找不到Service





    /**
     * 连接中回调
     * @param mac
     */
    void connectingCallback(String mac);


    /**
     * 连接超时回调
     * @param mac
     */
    void connctTimeoutCallback(String mac);

    /***
     *
     * @param gatt
     * @param mtu
     * @param status
     */
    void onMtuChanged(BluetoothGatt gatt, int mtu, int status);

    /***
     * 正在断开连接中
     * @param mac
     * @param isSjtyCheck true 为软件断开  false反之
     */
    void disconnectingCallback(String mac,boolean isSjtyCheck);

    /**
     *   连接失败回调
     * @param errorCode
     */
    void connectFailCallback(BluetoothGatt bluetoothGatt,int errorCode);

    /***
     * 连接完成回调
     * @param bluetoothGatt
     */
    void connectCompleteCallback(BluetoothGatt bluetoothGatt);

    /**
     * 连接已经
     * @param bluetoothGatt
     */
    void connectedCallback(BluetoothGatt bluetoothGatt);

    /**
     * 是否断开连接的回调
     * @param mac
     * @param status
     */
    void disconnectedCallback(String mac,int status);

    /**
     * ble操作的错误
     * @param cmdName 操作的类型
     * @param errCode 错误码
     * @param gatt
     */
    void bleGattError(String cmdName, final int errCode, BluetoothGatt gatt);

    /**
     * 写回调
     * @param gatt
     * @param characteristic
     * @param status
     */
    void writeCallBack(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

    /***
     * 读回调
     * @param gatt
     * @param characteristic
     * @param status
     */
     void  readCharacteristic(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);




    /**  Descriptor写入 回调
     * @param gatt
     * @param descriptor
     * @param status
     *
     */
    void  onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status);

    /**
     * 通知回调
     * @param characteristic
     * @param gatt
     * @param value
     */
    void notifyValueCallBack(BluetoothGattCharacteristic characteristic,BluetoothGatt gatt,byte[] value);


    /***
     * 连接状态改变 包括特征
     * @param gatt
     * @param status
     * @param newState
     */
    void  onConnectionStateChange(BluetoothGatt gatt,int status,int newState);




}

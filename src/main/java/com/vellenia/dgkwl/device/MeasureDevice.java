/*
 * Drives the device whose advertised name equals DEVICE_NAME. execute sends a hex command through
 * the base sendCommand with a parser that returns its key unchanged. analysisData turns each
 * incoming packet into a hex string and dispatches on its first three bytes to one
 * CommandCallback. It reports raw real-time frames, fault codes 1 to 7, or an end frame with three
 * byte values, and end frames are limited to one every ten seconds. Notification and writing share
 * one characteristic.
 */
package com.vellenia.dgkwl.device;

import android.app.Application;
import android.bluetooth.BluetoothGatt;
import android.util.Log;

import com.vellenia.blelibrary.base.impl.BaseDevice;
import com.vellenia.blelibrary.base.interfaces.AnalyticDataInterface;
import com.vellenia.blelibrary.utils.StringHexUtils;
import com.vellenia.dgkwl.device.imlp.CommandCallback;

/**
 * 捕捉仪类 的设备连接信息
 */
public class MeasureDevice extends BaseDevice {
    /**
     * BleApplication compares this exactly with the advertised name to choose this class over
     * ThermometerDevice.
     */
    public static final String DEVICE_NAME="FSRKB_BT-001";
    /**
     * Only one callback; a new setter call replaces it, and while it is null analysisData parses
     * nothing.
     */
    private CommandCallback commandCallback;
    private boolean test=true;
    // 上次处理结束指令的时间，10秒内不重复回调
    private long exitTime=0;
    public MeasureDevice(Application app,BluetoothGatt gatt){
        super(app,gatt);
    }

    public void setCommandCallback(CommandCallback commandCallback){
        this.commandCallback=commandCallback;
    }

    @Override
    public Object getDeviceInfo() {
        return deviceInfo;
    }

    @Override
    protected Object initDeviceInfo() {
        return new Object();
    }

    /**
     * 向蓝牙设备发送指令
     * @param cmd
     * @param returnDataInterface
     */
    public void execute(String cmd,AnalyticDataInterface.ReturnDataInterface returnDataInterface){
        // The parser hands back priorityKey as it is and supplies an empty top string, so no
        // further decoding happens at this layer.
        sendCommand(cmd, returnDataInterface, new AnalyticDataInterface() {
            @Override
            public Object analyticData(String priorityKey) {
                Log.d("","-------------"+priorityKey);
                return priorityKey;
            }

            @Override
            public String notifiUuId() {
                return getNotifyUUID();
            }

            @Override
            public String getTopString() {
                return "";
            }
        });
    }

    /**
     * 解析数据
     * @param priorityKey 优先级
     * @param bytes 数据字节数组
     * @param gatt  蓝牙设备
     * @return boolean 是否继续缓存（true）
     */
    @Override
    public boolean analysisData(String priorityKey, byte[] bytes, BluetoothGatt gatt) {
        String returnStr= StringHexUtils.Bytes2HexString(bytes);
        // The indices treat the string as two characters per byte, so packets shorter than three
        // bytes make substring throw. D0C204 sends the whole string to getRealTimeData. D0C205
        // with bytes 4 to 7 equal to 01000000 through 07000000 gives AbnormalTest(1 to 7). Only
        // otherwise is a D0C205CC prefix handled as the end frame. Every packet returns false.
        String teg=returnStr.substring(0,6);
        //D0C205CC 根据标识符区分指令开始 结束。
        if(commandCallback !=null){
            /*
             * 实时数据
             */
            if("D0C204".equalsIgnoreCase(teg)){
                commandCallback.getRealTimeData(returnStr);
            }
            /*
             * 捕捉或结束
             */
            else if("D0C205".equalsIgnoreCase(teg)){
                //8-16 为捕捉结果
                String danId=returnStr.substring(8,16);
                //区分结束与开始
                if("01000000".equalsIgnoreCase(danId)){
                    //尖点放电
                    commandCallback.AbnormalTest(1);
                }else if("02000000".equalsIgnoreCase(danId)){
                    //绝缘故障
                    commandCallback.AbnormalTest(2);
                }else if("03000000".equalsIgnoreCase(danId)){
                    //放管内部短路
                    commandCallback.AbnormalTest(3);
                }else if("04000000".equalsIgnoreCase(danId)){
                    //零部电气中断
                    commandCallback.AbnormalTest(4);
                }else if("05000000".equalsIgnoreCase(danId)){
                    //三相不平衡
                    commandCallback.AbnormalTest(5);
                }else if("06000000".equalsIgnoreCase(danId)){
                    //三相电流不平衡
                    commandCallback.AbnormalTest(6);
                }else if("07000000".equalsIgnoreCase(danId)){
                    //不平衡放电
                    commandCallback.AbnormalTest(7);
                }else if("D0C205CC".equalsIgnoreCase(returnStr.substring(0,8))){
                    //结束指令
                    long currentTime=System.currentTimeMillis();
                    // exitTime starts at 0, so the first end frame always passes. Another one
                    // arriving 4000 ms after the last is dropped because 4000 is not over 10000.
                    if(currentTime-exitTime>10*1000){
                        // Characters 8 to 14 are bytes 4, 5 and 6, labelled U, V and W, each
                        // converted on its own.
                        int danId1=StringHexUtils.sixteenStr2Ten(returnStr.substring(8,10));//U
                        int danId2=StringHexUtils.sixteenStr2Ten(returnStr.substring(10,12));//V
                        int danId3=StringHexUtils.sixteenStr2Ten(returnStr.substring(12,14));//W
                        commandCallback.MeasurementEnd(danId1,danId2,danId3);
                        test=false;
                        // The time is read again after the callback, so the ten-second window
                        // starts when MeasurementEnd returns.
                        exitTime=System.currentTimeMillis();
                    }
                }

            }

        }
        //向后抛  这样上层无需关心数据的接收以及解析，只需关注发出指令即可
        return false;//缓存机制
    }

    @Override
    public String getNotifyUUID() {
        return "0000FFF6-0000-1000-8000-00805F9B34FB";
    }

    @Override
    public String getServiceUUID() {
        return "0000FFF0-0000-1000-8000-00805F9B34FB";
    }

    /**
     * Returns the same value as getNotifyUUID, so commands and replies use one characteristic.
     */
    @Override
    public String getWriteUUID() {
        //读写同一个
        return "0000FFF6-0000-1000-8000-00805F9B34FB";
    }
}

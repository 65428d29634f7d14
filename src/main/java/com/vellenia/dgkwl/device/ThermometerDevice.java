/*
 * Drives every connected device whose name is not MeasureDevice's. It builds fixed-layout hex
 * commands through execute: AAF1 switches measuring, AAF2 sets calibration, AAF3 and AAF4 set
 * alarm limits, and AAF5 queries them. analysisData reads BBF1 frames as temperature plus a second
 * raw value, adding the shared static calibration offset, and BBF5 frames as the two alarm limits.
 * Both kinds go to every callback in a set. Notifications and writes use separate characteristics.
 */
package com.vellenia.dgkwl.device;

import android.app.Application;
import android.bluetooth.BluetoothGatt;
import android.util.Log;

import com.vellenia.blelibrary.base.impl.BaseDevice;
import com.vellenia.blelibrary.base.interfaces.AnalyticDataInterface;
import com.vellenia.blelibrary.utils.StringHexUtils;
import com.vellenia.dgkwl.device.imlp.ThermometerCommandCallback;

import java.util.HashSet;
import java.util.Set;

/**
 * 体温仪类 的设备连接信息
 */
public class ThermometerDevice extends BaseDevice {
    public static final String DEVICE_NAME="BK3432-GATT";
    /**
     * A set, so adding the same callback twice registers it once; HashSet iteration gives no fixed
     * call order.
     */
    private Set<ThermometerCommandCallback> commandCallbacks;
    private boolean test=true;
    //用于存储校准值
    public static float jiaozhun=0;
    public static final String KEY_jiaozhun = "jiaozhun";
    private long exitTime=0;
    public static final float max_value=42.0f;
    public static final float min_value=34.0f;
    public static final float max_min_value=8.0f;

    public ThermometerDevice(Application app,BluetoothGatt gatt){
        super(app,gatt);
        commandCallbacks=new HashSet<>();
    }

    public void setCommandCallback(ThermometerCommandCallback commandCallback){
        // Adds rather than replaces, so each screen must call removeCommandCallback to stop
        // receiving data.
        commandCallbacks.add(commandCallback);
    }

    public void removeCommandCallback(ThermometerCommandCallback commandCallback){
        commandCallbacks.remove(commandCallback);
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
     * 发送开启关闭 温度检测
     * @param open
     */
    public void workOnoff(boolean open){
        StringBuffer stringBuffer=new StringBuffer();
        // For example, open=true gives "AAF101" followed by sixteen zeros, 22 characters in all.
        stringBuffer.append("AAF10").append(open?1:0).append("0000000000000000");
        String send=stringBuffer.toString();
        // A null return handler is passed, so replies arrive only through analysisData.
        execute(send,null);
       Log.e("Th_DEVICE","发送 workOnoff: "+send);
    }


    /**
     * 修改校准温度值
     */
    public void  jiaozhun(float multiple,float zeroing){
        StringBuffer stringBuffer=new StringBuffer();
        stringBuffer.append("AAF2");
        // Values are scaled by ten and the cast truncates toward zero, so 1.57 gives 15 and -0.35
        // gives -3.
        int xs=(int)(multiple* 10);
        String xsStr= StringHexUtils.ten2SixteenOfTwoByte(xs);

        int tsValue	=(int)(zeroing* 10);
        String tsStr= StringHexUtils.ten2SixteenOfTwoByte(tsValue);
        stringBuffer.append(xsStr).append(tsStr);
        stringBuffer.append("0000000000");
        String send=stringBuffer.toString();
        execute(send,null);

    }

    /**
     * 查询温度设置报警值
     */
    public void querySetting(){
        // Asks for the current limits; the answer comes back as a BBF5 frame handled in
        // analysisData.
        String contentStr="AAF5"+"000000000000000000";
        execute(contentStr,null);
    }

    /**
     * 设置高值报报警值
     * @param temContent
     */
    public void setHigValue(float temContent){
        StringBuffer stringBuffer=new StringBuffer();
        stringBuffer.append("AAF3");
        // For example, 37.5 becomes 375 before being written as a two-byte value; setLowValue
        // encodes the same way under AAF4.
        int tempValue=(int)(temContent* 10);
        String tempStr= StringHexUtils.ten2SixteenOfTwoByte(tempValue);
        stringBuffer.append(tempStr).append("00000000000000");
        String send=stringBuffer.toString();
        execute(send,null);
    }

    /**
     * 设置低值报报警值
     * @param temContent
     */
    public void setLowValue(float temContent){
        StringBuffer stringBuffer=new StringBuffer();
        stringBuffer.append("AAF4");
        int tempValue=(int)(temContent* 10);
        String tempStr= StringHexUtils.ten2SixteenOfTwoByte(tempValue);
        stringBuffer.append(tempStr).append("00000000000000");
        String send=stringBuffer.toString();
        execute(send,null);
    }


    /**
     * 解析数据
     * @param key 优先级
     * @param bytes 数据字节数组
     * @param gatt  蓝牙设备
     * @return boolean 是否继续缓存（true）
     */
    @Override
    public boolean analysisData(String key, byte[] bytes, BluetoothGatt gatt) {
        String returnStr= StringHexUtils.Bytes2HexString(bytes);
        // The tag is the first two bytes, so a one-byte packet makes substring throw.
        String teg=returnStr.substring(0,4);
        Log.e("analysisData",returnStr);
        // With no callbacks registered, frames are not parsed at all.
        if(!commandCallbacks.isEmpty()){
            /*
             * 实时数据
             */
            if("BBF1".equalsIgnoreCase(teg)){
                for(ThermometerCommandCallback commandCallback:commandCallbacks){
                    if(commandCallback!=null){
                        //浮点型 体温值
                        int i1=Integer.parseInt(returnStr.substring(4,6),16)*256 +Integer.parseInt(returnStr.substring(6,8),16);
                        float wd1=(float)i1/10f;
                        //电池电压
                        int bz1=Integer.parseInt(returnStr.substring(8,10),16)*256 +Integer.parseInt(returnStr.substring(10,12),16);
                        float humValue=(wd1+ThermometerDevice.jiaozhun);
                        // Rounds to one decimal after adding calibration; for example, 37.1 + 0.04
                        // = 37.14 gives round(371.4) = 371, so 37.1.
                        float a=Math.round(humValue*10)/10.0f;

                        commandCallback.thermometerBack(a,bz1);
                    }
                }

            }else if("BBF5".equalsIgnoreCase(teg)){
                //温度上限
                int maxValue=Integer.parseInt(returnStr.substring(4,6),16)*256 +Integer.parseInt(returnStr.substring(6,8),16);
                //温度下限
                int minValue=Integer.parseInt(returnStr.substring(8,10),16)*256 +Integer.parseInt(returnStr.substring(10,12),16);

                // Both limits are tenths; a raw 420 becomes 42.0 and 340 becomes 34.0.
                float maxValueReal=maxValue/10.0f;
                float myMinValue=minValue/10.0f;
                for(ThermometerCommandCallback commandCallback:commandCallbacks){
                    if(commandCallback !=null){
                        commandCallback.settingBack(maxValueReal,myMinValue);
                    }
                }
            }

        }
        // Returns false for every frame, including tags not handled above.
        return false;
    }

    @Override
    public String getNotifyUUID() {
        return "0000FFF1-0000-1000-8000-00805F9B34FB";
    }

    @Override
    public String getServiceUUID() {
        return "0000FFF0-0000-1000-8000-00805F9B34FB";
    }

    @Override
    public String getWriteUUID() {
        // Differs from getNotifyUUID, so commands go out on one characteristic while replies
        // arrive on another.
        return "0000FFF2-0000-1000-8000-00805F9B34FB";
    }
}

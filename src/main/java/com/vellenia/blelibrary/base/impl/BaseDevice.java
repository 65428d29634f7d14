/*
 * Manages one BLE GATT connection, identified by its MAC address, for a device type whose parsing
 * lives in subclasses. The constructor registers a shared callback helper with BleManager2 and
 * schedules a verification timeout. setMtuNotification requests the MTU; onMtuChanged then writes
 * the notification descriptors, and onDescriptorWrite reports completion through
 * NotificationFilsh. Incoming notifications pass through the private analysisData. Handshake
 * frames answer or check the key, and all other frames go to the real-time listener, the pending
 * parser, the subclass parser and the static observers. Outgoing hex commands go through
 * writeData, which allows one write in flight at a time and tears the connection down after
 * repeated failures.
 */
package com.vellenia.blelibrary.base.impl;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.vellenia.blelibrary.base.interfaces.AnalyticDataInterface;
import com.vellenia.blelibrary.base.interfaces.IDeviceInfoUpdated;
import com.vellenia.blelibrary.base.interfaces.NotificationFilsh;
import com.vellenia.blelibrary.core.BleManager2;
import com.vellenia.blelibrary.core.DeviceConnectedBus2;
import com.vellenia.blelibrary.core.callbak.BleCallback;
import com.vellenia.blelibrary.core.callbak.BleCallbackHelper;
import com.vellenia.blelibrary.utils.LogUtils;
import com.vellenia.blelibrary.utils.StringHexUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Subclasses provide the device info object T, the service, notify and write UUID strings, and the
 * per-frame parser; everything else about connection events and writes is handled here.
 */
public abstract class BaseDevice<T> {
    // 32 字节设备认证密钥（占位值）
    byte[] Secret = new byte[32];
    private static final String TAG = "BaseDevice";
    /**
     * Despite its name this is the message code used on handler, not a delay; any message
     * dispatched there resets isOk, so the code value itself is never inspected.
     */
    private static final int COMPLETE_DELAY = 0;
    public static int CONTINUOUS_FAIL_MAX = 4;
    /**
     * When true, frames starting with awakenTop or checkTop are consumed as handshake frames, and
     * the verification timeout may disconnect the device.
     */
    protected boolean isSjtyDevice = true;
    /**
     * Set only by checkKey; once true, checkSjtyDevice does nothing.
     */
    private boolean sjtyDevicePass = false;
    /**
     * 连接的设备
     */
    public BluetoothDevice mBluetoothDevice;
    public Application mContext;

    /**
     * 蓝牙管理类
     */
    public BleManager2 bleManager;

    /**
     * 设备信息
     */
    protected T deviceInfo;

    private static Set<IDeviceInfoUpdated> mIDeviceInfoUpdatedSet = new HashSet<>();

    /**
     * Compared with startsWith against the hex string of each notification, so the case must match
     * what StringHexUtils.Bytes2HexString produces.
     */
    protected String awakenTop = "BBB6";
    protected String checkTop = "CCBB";
    /**
     * 返回数据接口
     */
    private AnalyticDataInterface.ReturnDataInterface mReturnDataInterface;

    /**
     * 解析数据接口
     */
    private AnalyticDataInterface mAnalyticDataInterface;

    /**
     * 实时刷新接口
     */

    private AnalyticDataInterface.RealTimeDataInterface mRealTimeDataInterface;

    /**
     * Starts as the MTU to request and is replaced by the granted MTU on success; writeData allows
     * at most requestMtu - 3 bytes, which leaves room for the 3-byte ATT header.
     */
    protected int requestMtu = 40;

    /**
     * Runs on the main looper and carries the receive-complete and verification-timeout messages.
     */
    private Handler mHandler;
    private static final int WHAT_RECEIVE_COMPLETE = 0x10;
    private static final int WATH_CHECK_SJTY_DEVICE = 0x7E;

    /**
     * Only ever switches the write characteristic to no-response; while false, the
     * characteristic's existing write type is left as it is.
     */
    protected boolean writeTypeNoResponse = false;

    protected void setWriteTypeNoResponse(boolean writeTypeNoResponse) {
        this.writeTypeNoResponse = writeTypeNoResponse;
    }

    /**
     * Non-null exactly while real-time polling is running.
     */
    private Timer timer;

    public String mMac;

    /**
     * A separate main-looper handler whose dispatchMessage override re-enables sending after any
     * message, which is how a failed write unblocks after 20 ms.
     */
    private Handler handler;
    /**
     * Stored by setMtuNotification and applied only later, when onMtuChanged arrives.
     */
    private boolean enabledNotification = false;
    /**
     * Refreshed at each step of the MTU and notification chain; the delayed watchdogs treat a
     * stale value as a stalled step.
     */
    private long lastOptWaitTime = 0;
    private boolean bleConnectionStatus = false;
    /**
     * Read once, in the constructor, when the verification timeout is scheduled.
     */
    protected int check_timeOut = 15000;
    /**
     * Static, so the counts survive across instances: each MAC maps to the timestamps of its
     * failed verifications, appended by checkSjtyDevice.
     */
    private static Map<String, List<Long>> blacklistMap = new HashMap<>();

    // 根据倒数第二个元素判断是否在黑名单
    public static boolean inBlacklist(String mac) {
        List<Long> longs = blacklistMap.get(mac);
        if (longs != null && longs.size() >= 2) {
            Long newLong = longs.get(longs.size() - 2);
            if (System.currentTimeMillis() - newLong < 10 * 60 * 1000) {
                return true;
            }
        }
        return false;
    }

    /**
     * The gatt must be non-null because its device address is read at once.
     */
    public BaseDevice(Application application, BluetoothGatt bluetoothGatt) {
        mContext = application;
        mMac = (bluetoothGatt.getDevice().getAddress());
        bleManager = BleManager2.getInstance(application);
        this.bluetoothGatt = bluetoothGatt;
        this.mBluetoothDevice = bluetoothGatt.getDevice();
        // Runs during base construction, before subclass field initializers, so initDeviceInfo
        // must not rely on subclass fields.
        deviceInfo = initDeviceInfo();
        initHandler();
        // From here on the helper sees events for every connection; cleanObject undoes this
        // registration.
        bleManager.registerCallback(mBleCallbackHelper);
        // Unless checkKey removes this message first, checkSjtyDevice runs after check_timeOut ms.
        mHandler.sendEmptyMessageDelayed(WATH_CHECK_SJTY_DEVICE, check_timeOut);
    }

    /**
     * Runs from the timeout message and from a failed checkKey. It records a failure timestamp for
     * inBlacklist, drops the device from DeviceConnectedBus2, disconnects it, and tells every
     * callback with the SJTYCHECK status; exceptions from the disconnect or the callbacks are
     * ignored.
     */
    protected void checkSjtyDevice() { // 限制一个地址的验证失败，不自动重连 大于1次
        if (!sjtyDevicePass) {
            List<Long> longs = blacklistMap.get(mMac);
            if (longs == null) {
                longs = new ArrayList<>();
                blacklistMap.put(mMac, longs);
            }
            longs.add(System.currentTimeMillis());
            DeviceConnectedBus2.getInstance(mContext).removeDevice(mMac);
            // 想办法删除系统连接
            try {
                bleManager.disconnectGatt(getBluetoothGatt());
                for (BleCallback callback : bleManager.mCallbackList) {

                    callback.disconnectedCallback(mMac, BleCallback.DISCONNECTEDCALLBACK_STATUS_SJTYCHECK);
                }
            } catch (Exception ignored) {

            }

        }
    }

    private void initHandler() {
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case WHAT_RECEIVE_COMPLETE:
                        // Clearing both pending interfaces keeps a later notification from being
                        // routed to a finished command's parser.
                        if (mReturnDataInterface != null) {
                            mReturnDataInterface.receiveComplete();
                            mReturnDataInterface = null;
                        }
                        if (mAnalyticDataInterface != null) {
                            mAnalyticDataInterface = null;
                        }
                        break;
                    case WATH_CHECK_SJTY_DEVICE:
                        // Devices without the handshake are never disconnected by this timeout.
                        if (isSjtyDevice) checkSjtyDevice();
                        break;
                }
            }
        };
        handler = new Handler(Looper.getMainLooper()) { // 任何消息派发后都恢复为可发送状态
            @Override
            public void dispatchMessage(Message msg) {
                super.dispatchMessage(msg);
                // Runs after the message has been handled, so writeData's delayed message releases
                // the single-write flag 20 ms after a failed write.
                isOk = true;
            }
        };
    }

    public int getRequestMtu() {
        return requestMtu;
    }

    /**
     * The observer set is static, so an observer hears updates from every device instance, not
     * just one.
     */
    public static void addObserver(IDeviceInfoUpdated observer) {
        mIDeviceInfoUpdatedSet.add(observer);
    }

    public static void removeObserver(IDeviceInfoUpdated observer) {
        mIDeviceInfoUpdatedSet.remove(observer);
    }

    public static void removeAllObserver() {
        mIDeviceInfoUpdatedSet.clear();
    }

    /**
     * Called from the BaseDevice constructor, and its result becomes deviceInfo.
     */
    protected abstract T initDeviceInfo();

    public abstract T getDeviceInfo();

    /**
     * 回调设备信息更新
     *
     * @param characteristic 特性
     * @param notifyValue    通知的数据
     * @return true 设备信息更新了
     */
    public abstract boolean analysisData(String characteristic, byte[] notifyValue, BluetoothGatt bluetoothGatt);

    /**
     * The three UUID strings are parsed with UUID.fromString on each use, so a malformed string
     * throws IllegalArgumentException.
     */
    public abstract String getServiceUUID();

    public abstract String getNotifyUUID();

    public abstract String getWriteUUID();

    /**
     * BleManager2 delivers every connection's events to this helper, so each override first
     * compares the address with mMac.
     */
    private final BleCallbackHelper mBleCallbackHelper = new BleCallbackHelper() {

        @Override
        public void disconnectedCallback(String mac, int status) {
            super.disconnectedCallback(mac, status);
            if (mac.equals(mMac)) { // 地址一致才处理
                bleConnectionStatus = false;
                // Status is cleared before the subclass hook runs, so isBleConnectionStatus
                // already reads false inside disConnected(mac).
                disConnected(mac);
            }
        }

        @Override
        public void notifyValueCallBack(BluetoothGattCharacteristic characteristic, BluetoothGatt bluetoothGatte, byte[] notifyValue) {
            super.notifyValueCallBack(characteristic, bluetoothGatte, notifyValue);
            // Notifications on other characteristics of the same device never reach the parsers.
            if (bluetoothGatte.getDevice().getAddress().equals(mMac) && characteristic.getUuid().toString().equalsIgnoreCase(getNotifyUUID())) { // 地址一致才处理
                analysisData(characteristic.getUuid().toString(), bluetoothGatte, notifyValue);
            }
        }

        @Override
        public void connectedCallback(BluetoothGatt mBluetoothGatte) {
            super.connectedCallback(mBluetoothGatte);
            if (mBluetoothGatte.getDevice().getAddress().equals(mMac)) {
                bleConnectionStatus = true;
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            Log.d(TAG, "onMtuChanged mtu设置回调 : " + gatt.getDevice().getAddress() + " 新的mtu: " + mtu + " status: " + status + this);
            super.onMtuChanged(gatt, mtu, status);
            // Refreshing lastOptWaitTime here keeps the watchdog set by setMtuNotification from
            // treating this connection as timed out.
            if (gatt.getDevice().getAddress().equals(mMac)) { // 地址一致才处理
                lastOptWaitTime = System.currentTimeMillis();
                Log.d(TAG, "onMtuChanged: " + gatt.getDevice().getAddress() + " mtu: " + mtu + " status: " + status + this);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // A larger granted MTU raises the writeData size limit; for example, 185
                    // allows 182-byte writes instead of 37.
                    requestMtu = mtu;
                } else {
                    Log.e(TAG, "onMtuChanged: mtu 设置失败");
                    Log.e(TAG, "onMtuChanged: mtu 设置失败");
                    Log.e(TAG, "onMtuChanged: mtu 设置失败");
                }
                // Notifications are configured whether or not the MTU request succeeded, so the
                // notification setup depends on this callback arriving.
                setCharacteristicNotification(getNotifyUUID(), enabledNotification);
                lastOptWaitTime = System.currentTimeMillis();
                // This watchdog only logs; onDescriptorWrite refreshes lastOptWaitTime, so a
                // descriptor write that completes in time keeps the gap under setNotifyTimeout.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (System.currentTimeMillis() - lastOptWaitTime > BleManager2.Constants.setNotifyTimeout) {
                            Log.e(TAG, "onMtuChanged setCharacteristicNotification 超时:  " + this);
                        }
                    }
                }, BleManager2.Constants.setNotifyTimeout + 50);
            }
        }

        /**
         * 打开通知
         * @param gatt
         * @param descriptor
         * @param status
         */
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Log.d(TAG, "onDescriptorWrite: " + gatt.getDevice().getAddress() + " descriptor.getUuid(): " + descriptor.getUuid() + " status: " + status + this);
            if (gatt.getDevice().getAddress().equals(mMac)) { // 地址一致才处理
                // Only descriptors recorded after a successful writeDescriptor count; the break
                // makes each event fire NotificationFilsh at most once, on the main thread.
                for (UUID uuid : nofityDescriptorsUuids) {
                    if (descriptor.getUuid().equals(uuid)) {
                        Log.d(TAG, "onDescriptorWrite 通知设置 : " + gatt.getDevice().getAddress() + " descriptor.getUuid(): " + descriptor.getUuid() + " status: " + status + this);
                        lastOptWaitTime = System.currentTimeMillis();
                        if (status != BluetoothGatt.GATT_SUCCESS) {
                            Log.e(TAG, "onDescriptorWrite: mtu 设置失败 " + this);
                        }
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (notificationFilsh != null) {
                                    notificationFilsh.notificationFilsh(getNotifyUUID());
                                }
                            }
                        });
                        break;
                    }
                }
            }
        }
    };


    /**
     * Appended by setCharacteristicNotification when writeDescriptor starts; it lets
     * onDescriptorWrite recognise its own completions.
     */
    private List<UUID> nofityDescriptorsUuids = new ArrayList<>();

    public  boolean isBleConnectionStatus() {
        return bleConnectionStatus;
    }

    private BluetoothGatt bluetoothGatt;
    private NotificationFilsh notificationFilsh;

    /**
     * Starts the setup chain: request the MTU, then onMtuChanged sets notifications, then
     * onDescriptorWrite calls notificationFilsh.
     */
    public void setMtuNotification(boolean enableIndication, final NotificationFilsh notificationFilsh) {
        this.notificationFilsh = notificationFilsh;
        this.enabledNotification = enableIndication;
        // When there is no gatt, nothing refreshes lastOptWaitTime, so the watchdog below reports
        // an MTU timeout.
        if (bluetoothGatt != null) {
            bluetoothGatt.requestMtu(requestMtu);
        }
        lastOptWaitTime = System.currentTimeMillis();
        // 50 毫秒的误差
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // If onMtuChanged refreshed the timestamp, the elapsed time is small and nothing
                // happens; otherwise the device is removed, its gatt closed, and SET_MTU_TIMEOUT
                // reported.
                if (System.currentTimeMillis() - lastOptWaitTime > BleManager2.Constants.mtuTimeout) {
                    Log.e(TAG, "setMtuNotification requestMtu 超时: " + this);
                    // 想办法删除系统连接
                    DeviceConnectedBus2.getInstance(mContext).removeDevice(mMac);
                    try {
                        bleManager.closeGatt(getBluetoothGatt());
                        for (BleCallback callback : bleManager.mCallbackList) {
                            callback.bleGattError(mMac, BleCallback.GATT_ERR_CODE_SET_MTU_TIMEOUT, getBluetoothGatt());
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }, BleManager2.Constants.mtuTimeout + 50);
    }

    public BluetoothGatt getBluetoothGatt() {
        return bluetoothGatt;
    }

    /**
     * writeData reads this field again on each retry, so replacing or clearing it takes effect
     * mid-send.
     */
    public void setBluetoothGatt(BluetoothGatt bluetoothGatte) {
        this.bluetoothGatt = bluetoothGatte;
    }
    /**
     * Uses notification, not indication, which is the only mode the MTU chain requests.
     */
    private void setCharacteristicNotification(String uuid, boolean enable) {
        setCharacteristicNotification(uuid, enable, false);
    }
    /**
     * 通知设置
     * @param uuid 获取特征值
     * @param enable
     * @param enableIndication 通知 还是 指示
     */
    private void setCharacteristicNotification(String uuid, boolean enable, boolean enableIndication) {
        if (bluetoothGatt != null) {
            BluetoothGattService gattService = bluetoothGatt.getService(UUID.fromString(getServiceUUID()));
            if (gattService != null) {

                BluetoothGattCharacteristic
                        characteristic = gattService.getCharacteristic(UUID.fromString(uuid));
                // A missing characteristic returns without any error callback, so
                // notificationFilsh is never called.
                if (characteristic == null) {
                    return;
                }

                bluetoothGatt.setCharacteristicNotification(characteristic,
                        enable);

                characteristic.getProperties();

                List<BluetoothGattDescriptor> descriptors = characteristic.getDescriptors();
                for (int i = 0; i < descriptors.size(); i++) {
                    BluetoothGattDescriptor descriptor = descriptors.get(i);
                    UUID uuid2 = descriptor.getUuid();
                    if (uuid2 != null) {
                        if (enable) {
                            descriptor.getPermissions();

                            if (!enableIndication) {
                                descriptor
                                        .setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            } else {
                                descriptor
                                        .setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                            }
                        } else {
                            descriptor
                                    .setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                        }

                        boolean success = bluetoothGatt.writeDescriptor(descriptor);
                        LogUtils.debug("BaeDevice","writeDescriptor success=" + success);
                        if (success) {
                            // Recording the UUID is what lets onDescriptorWrite match the
                            // completion and call notificationFilsh.
                            nofityDescriptorsUuids.add(uuid2);
                        } else {
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                            }
                            success = bluetoothGatt.writeDescriptor(descriptor);
                            LogUtils.debug("BaeDevice","writeDescriptor 第二次success=" + success);
                            if (success) {
                                nofityDescriptorsUuids.add(uuid2);
                            } else {
                                // Error callbacks are posted to the main thread, not called from
                                // the GATT callback thread.
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        for (BleCallback callback : bleManager.mCallbackList) {
                                            callback.bleGattError(mMac, BleCallback.GATT_ERR_CODE_CHARACTERISTIC_SET_FIAL, getBluetoothGatt());
                                        }
                                    }
                                });
                            }
                        }
                    }
                }

            } else { // 想办法删除系统连接
                Log.e(TAG, "没有发现服务" + this);
                DeviceConnectedBus2.getInstance(mContext).removeDevice(mMac);
                try {
                    bleManager.closeGatt(getBluetoothGatt());
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            for (BleCallback callback : bleManager.mCallbackList) {
                                callback.bleGattError(mMac, BleCallback.GATT_ERR_CODE_NO_SERVICE, getBluetoothGatt());
                            }
                        }
                    });
                } catch (Exception e) {
                }
            }
        } else {
            // Without a gatt there is nothing to close; only the bus entry is dropped and NO_GATT
            // is reported.
            Log.e(TAG, "连接池中没有找到Gatt==" + "bluetoothGatte==" + bluetoothGatt + this);
            // 想办法删除系统连接
            DeviceConnectedBus2.getInstance(mContext).removeDevice(mMac);
            try {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (BleCallback callback : bleManager.mCallbackList) {
                            callback.bleGattError(mMac, BleCallback.GATT_ERR_CODE_NO_GATT, getBluetoothGatt());
                        }
                    }
                });
            } catch (Exception e) {
            }
        }
    }
    /**
     * 发送指令，使用空的返回与解析接口
     *
     * @param command 要发送的指令字符串
     * @param <T>
     */
    public <T> boolean sendCommand(String command) {
        return sendCommand(command, new AnalyticDataInterface.ReturnDataInterface<Object>() {

            @Override
            public void receiveComplete() {
            }

            @Override
            public void returnValue(Object result) {

            }
        }, new AnalyticDataInterface<Object>() {

            @Override
            public Object analyticData(String data) {
                return null;
            }

            @Override
            public String getTopString() {
                return null;
            }

            @Override
            public String notifiUuId() {
                return null;
            }

        });
    }

    /**
     * 发送指令
     *
     * @param command               要发送的指令字符串
     * @param returnDataInterface   返回数据接口
     * @param analyticDataInterface 解析返回数据接口
     * @param <T>
     */
    protected <T> boolean sendCommand(String command, AnalyticDataInterface.ReturnDataInterface<T> returnDataInterface,
                                      AnalyticDataInterface<T> analyticDataInterface) {
        // Passing true enables writeData's automatic retries.
        return sendCommand(command, true, returnDataInterface, analyticDataInterface);
    }

    /**
     * Counts failed writeData results across calls and is reset by any success; the seventh
     * failure in a row closes the connection.
     */
    private int continuousFail = 0;

    /**
     * 发送指令
     *
     * @param command               要发送的指令字符串
     * @param returnDataInterface   返回数据接口
     * @param analyticDataInterface 解析返回数据接口
     * @param <T>
     */
    protected <T> boolean sendCommand(String command, boolean isSendReceiveComplete,
                                      AnalyticDataInterface.ReturnDataInterface<T> returnDataInterface, AnalyticDataInterface<T> analyticDataInterface) {
        // Both are set before the write so a fast reply can be matched; they are set even when the
        // write then fails.
        mReturnDataInterface = returnDataInterface;
        mAnalyticDataInterface = analyticDataInterface;
        byte data[] = StringHexUtils.hexStr2Bytes(command);
        return writeData(data, isSendReceiveComplete);
    }

    /**
     * Volatile single-write flag: false while a write is in flight or waiting for handler's
     * delayed reset.
     */
    private volatile boolean isOk = true;

    /**
     * Answers an awakenTop frame. It fills 48 bytes with frame bytes 2 to 9, their bitwise
     * complements and the 32 Secret bytes, and sends the SHA-256 as 64 hex characters framed to 70
     * characters, which is 35 bytes and fits the default 37-byte limit. The digest is kept in
     * keyBytes by byte2Hex for checkKey.
     */
    private void sendKey(byte[] data) {
        byte[] d = getYihuo(data);
        byte[] arr = new byte[48]; // 直接从第三位开始
        for (int i = 0, index = 2; i < 8; i++, index++) {
            arr[i] = data[index];
        }
        for (int i = 8; i < 16; i++) {
            arr[i] = d[i - 8];
        }
        for (int i = 16; i < 48; i++) {
            arr[i] = Secret[i - 16];
        }
        String mis = getSHA256StrJava(arr);
        mis = "AAAA" + mis + "FF";
        // 发送失败时最多重试 3 次
        int retry = 0;
        // Null interfaces clear any pending parser. There are up to four attempts, with sleeps of
        // 40, 80 and 120 ms, each longer than the 20 ms writeData takes to release isOk after a
        // failure.
        while (!sendCommand(mis, null, null)) {
            if (++retry > 3) {
                Log.e(TAG, "sendKey fail" + this);
                return;
            }
            try {
                Thread.sleep(retry * 40);
            } catch (Exception ignored) {
            }
        }
    }
    /**
     * Hook run on the Timer thread once per period by startRealTime; subclasses override it to
     * send their polling command.
     */
    protected void realTimeSynchronization() {

    }
    /**
     * Returns the bitwise complement of frame bytes 2 to 9; for example 0x0F becomes 0xF0. The
     * frame must therefore be at least 10 bytes.
     */
    private byte[] getYihuo(byte[] data) {
        byte[] mm = new byte[8];
        for (int i = 0, index = 2; i < 8; i++, index++) {
            mm[i] = (byte) ~data[index];
        }
        return mm;
    }

    /**
     * If SHA-256 is unavailable the result is empty, and sendKey then sends only the framing.
     */
    private String getSHA256StrJava(byte[] bytes) {
        MessageDigest messageDigest;
        String encdeStr = "";
        try {
            messageDigest = MessageDigest.getInstance("SHA-256");
            messageDigest.update(bytes);
            encdeStr = byte2Hex(messageDigest.digest());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return encdeStr;
    }

    /**
     * Besides formatting, this stores the raw bytes in keyBytes, which is the digest checkKey
     * later verifies. Each byte becomes two lowercase digits, for example 0x0A becomes "0a".
     */
    private String byte2Hex(byte[] bytes) {
        keyBytes = bytes;
        StringBuffer stringBuffer = new StringBuffer();
        String temp = null;
        for (int i=0;i<bytes.length;i++){
            temp = Integer.toHexString(bytes[i] & 0xFF);
            if (temp.length()==1){
                //1得到一位的进行补0操作
                stringBuffer.append("0");
            }
            stringBuffer.append(temp);
        }
        return stringBuffer.toString();
    }

    private byte[] keyBytes = null;


    /**
     * For a 32-byte digest, result[i] is key[i] ^ key[i + 16] for i from 0 to 15, giving 16 bytes;
     * with an odd length the last byte is ignored.
     */
    private byte[] getKeyCheck(byte[] key) { // 前半与后半逐字节异或
        byte result[] = new byte[key.length / 2];

        for (int output = 0, key1 = 0, key2 = result.length; output < result.length; output++, key1++, key2++) {
            result[output] = (byte) (key[key1] ^ key[key2]);
        }
        return result;

    }

    /**
     * Removing the timeout first means this check alone decides the outcome. A missing sendKey
     * digest, or a frame shorter than 18 bytes, counts as a failure.
     */
    private void checkKey(byte[] res) {
        mHandler.removeMessages(WATH_CHECK_SJTY_DEVICE);
        if (keyBytes == null || res == null || res.length < 18) {
            sjtyDevicePass = false;
            checkSjtyDevice();
            return;
        }
        byte[] keycheck = getKeyCheck(keyBytes);
        // Frame bytes 2 to 17 must equal the 16 folded digest bytes; the first mismatch fails
        // verification.
        for (int i = 2; i < 18; i++) {
            if (res[i] != keycheck[i - 2]) {
                sjtyDevicePass = false;
                checkSjtyDevice();
                return;
            }
        }
        sjtyDevicePass = true;
    }
    public void cleanObject() {
        // Only the callback registration is undone here; the timer and queued handler messages are
        // managed separately.
        bleManager.unRegisterCallback(mBleCallbackHelper);
    }

    public void cleanBluetoothGatt() {
        // writeData checks this field inside its retry loop, so clearing it stops an ongoing send
        // with a NO_GATT error.
        bluetoothGatt = null;
    }

    /**
     * 解析收到的通知数据
     *
     * @param id             特性 UUID
     * @param bluetoothGatte 来源连接
     * @param data           收到的数据
     */
    private <T> void analysisData(String id, BluetoothGatt bluetoothGatte, byte[] data) {
        String s_data = StringHexUtils.Bytes2HexString(data);
        Log.e(TAG, "analysisData: " + s_data + " mac:" + mMac);
        String mac = bluetoothGatte.getDevice().getAddress();
        if (mMac.equals(mac)) {
            String data_temp = StringHexUtils.Bytes2HexString(data);

            // Twenty hex characters are 10 bytes, the minimum sendKey needs to read bytes 2 to 9.
            if (isSjtyDevice && data_temp.startsWith(awakenTop) && data_temp.length() >= 5*4) { // 加密的时候
                sendKey(data);
                return;
            }

            // checkKey applies its own stricter 18-byte minimum and fails shorter frames.
            if (isSjtyDevice && data_temp.startsWith(checkTop) && data_temp.length() >= 5*4) { // 检查开始的时候
                checkKey(data);
                return;
            }

            LogUtils.debug(TAG, "接收数据==" + data_temp);
            // 实时刷新接口
            if (mRealTimeDataInterface != null) {
                mRealTimeDataInterface.returnValue(data_temp);
            }
            // 返回数据给上层
            LogUtils.debug(TAG, "接收数据== mAnalyticDataInterface is null:" + (mAnalyticDataInterface == null) + "==" + (mAnalyticDataInterface == null ? "" : mAnalyticDataInterface.getClass().getCanonicalName()));
            // A null top string, as in the no-op interfaces, skips matching entirely.
            if (mAnalyticDataInterface != null && mAnalyticDataInterface.getTopString() != null) {
                if (data_temp.length() < mAnalyticDataInterface.getTopString().length()) {
                    Log.e(TAG, "收到数据长度小于TopString长度");
                    return;
                }
                String topStr = data_temp.substring(0, mAnalyticDataInterface.getTopString().length()); // 命令最主要是前缀
                String recUuid = mAnalyticDataInterface.notifiUuId();
                // For example, a top string "A1" and data "A10203" give topStr "A1". Since only
                // notify-UUID frames arrive here, notifiUuId must equal getNotifyUUID for anything
                // to match.
                if (topStr.equalsIgnoreCase(mAnalyticDataInterface.getTopString()) && id.equalsIgnoreCase(recUuid)) { // 忽略大小写
                    Object value = mAnalyticDataInterface.analyticData(data_temp);
                    if (mReturnDataInterface != null) {
                        // The interfaces are not cleared here, so each later matching frame calls
                        // returnValue again until the receive-complete message or the next command
                        // replaces them.
                        mReturnDataInterface.returnValue(value);
                    }
                }
            }

            // The subclass parser runs even when the pending parser already handled the frame.
            boolean deviceInfoUpdated = analysisData(id, data, bluetoothGatte);
            // The prefix is the first four hex characters, meaning the first two bytes of the
            // frame.
            if (deviceInfoUpdated && s_data.length() >= 4) {
                String prefix = s_data.substring(0, 4);
                for (IDeviceInfoUpdated iDeviceInfoUpdated : mIDeviceInfoUpdatedSet) {
                    iDeviceInfoUpdated.updated(bluetoothGatte, deviceInfo, prefix);
                }
            }
        }
    }
    /**
     * 实时刷新回调
     *
     * @param timePeriod 发送指令周期
     * @param dataInterface 数据接口
     */
    public void startRealTime(long timePeriod, AnalyticDataInterface.RealTimeDataInterface dataInterface) {
        this.mRealTimeDataInterface = dataInterface;
        if (timer == null) {
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    realTimeSynchronization();
                }
            }, 0, timePeriod);
        }
    }
    /**
     * 停止刷新
     */
    public void stopRealTime() {
        // The listener is cleared only when a timer existed.
        if (timer != null) {
            timer.cancel();
            mRealTimeDataInterface = null;
            timer = null;
        }
    }
    /**
     * 是否正在实时监听数据
     */
    public boolean isTimerRunning() {
        return timer != null;
    }
    /**
     * 发送数据
     *
     * @param data                  要发送的数据
     * @param isSendReceiveComplete 发送失败时是否自动重发
     */
    private boolean writeData(byte[] data, boolean isSendReceiveComplete) {
        // With the default requestMtu of 40, at most 37 bytes can be sent until a larger MTU is
        // granted.
        if (data.length > requestMtu - 3) {
            Log.e(TAG, "writeData: 发送数据过长，最大发送 " + (requestMtu - 3));
            return false;
        }
        // Allows one write at a time, across threads. A concurrent call fails immediately and is
        // not queued.
        synchronized (this) {
            if (isOk == false) {
                Log.d(TAG, "sjty APP发送数据-- 上一条数据发送中" + StringHexUtils.Bytes2HexString(data) + " mac:" + mMac);
                return false;
            }
            isOk = false;
        }
        boolean b = false;
        if (bluetoothGatt != null) {
            BluetoothGattService gattService = bluetoothGatt.getService(UUID.fromString(getServiceUUID()));
            if (gattService != null) {
                BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(UUID.fromString(getWriteUUID()));
                if (characteristic != null) {
                    characteristic.setValue(data);
                    if(writeTypeNoResponse){
                        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                    }
                    int i = 1;
                    while (true) {
                        // The field is read again on each pass, so clearing it between retries
                        // ends the send and reports NO_GATT.
                        if (this.bluetoothGatt == null) {
                            Log.d(TAG, "sjty APP发送数据--- " + "bluetoothGatt 已经断开 mac:" + mMac);
                            DeviceConnectedBus2.getInstance(mContext).removeDevice(mMac);
                            for (BleCallback callback : this.bleManager.mCallbackList) {
                                callback.bleGattError(mMac, BleCallback.GATT_ERR_CODE_NO_GATT, getBluetoothGatt());
                            }
                            return false;
                        }

                        try {
                            b = this.bluetoothGatt.writeCharacteristic(characteristic);
                        } catch (Exception e) {
                            e.printStackTrace();
                            for (BleCallback callback : this.bleManager.mCallbackList) {
                                callback.bleGattError(mMac, BleCallback.GATT_ERR_CODE_NO_GATT, null);
                            }
                            return false;
                        }
                        if (b) {
                            break;
                        } else if (!isSendReceiveComplete) {
                            break;
                        } else if (i > 3) {
                            break;
                        } else {
                            Log.d(TAG, "sjty APP发送数据--- " + StringHexUtils.Bytes2HexString(data) + " 失败自动重发" + i + " mac:" + mMac);
                            ++i;
                            try {
                                Thread.sleep(i * 20);
                            } catch (Exception ignored) {
                            }
                        }
                    }
                    Log.d(TAG, "sjty APP发送数据--- " + StringHexUtils.Bytes2HexString(data) + "---" + (b ? "success" : "false") + " mac:" + mMac);
                    if (!b) {
                        // After a failure the flag is released only when this delayed message is
                        // dispatched; a success releases it immediately and cancels any pending
                        // release.
                        handler.sendEmptyMessageDelayed(COMPLETE_DELAY, 20); // 20 毫秒后恢复可发送状态
                    } else {
                        handler.removeMessages(COMPLETE_DELAY);
                        isOk = true;
                    }
                    if (b) {
                        continuousFail = 0;
                    } else {
                        continuousFail++;
                        // The seventh consecutive failure drops every mHandler message, including
                        // the verification timeout, and then closes the gatt and reports error
                        // code 6.
                        if (continuousFail > 6) {
                            Log.e(TAG, "writeData: 连续" + continuousFail + "(6)次发送数据失败");
                            mHandler.removeCallbacksAndMessages(null);
                            DeviceConnectedBus2.getInstance(mContext).removeDevice(mMac);
                            try {
                                bleManager.closeGatt(getBluetoothGatt());
                                for (BleCallback callback : bleManager.mCallbackList) {
                                    callback.bleGattError(mMac, 6, getBluetoothGatt());
                                }
                            } catch (Exception e) {
                            }
                        }
                    }
                } else {
                    // A missing write characteristic closes the connection, and the flag is
                    // released at once.
                    Log.e(TAG, "服务中没有发现写的特性" + this + " mac:" + mMac);
                    DeviceConnectedBus2.getInstance(mContext).removeDevice(mMac);
                    try {
                        bleManager.closeGatt(getBluetoothGatt());
                        for (BleCallback callback : bleManager.mCallbackList) {
                            callback.bleGattError(mMac, BleCallback.GATT_ERR_CODE_NO_CHARACTERISTIC, getBluetoothGatt());
                        }
                    } catch (Exception e) {
                    }
                    isOk = true;
                }
            } else {
                // A missing service is handled like a broken connection: the device is removed,
                // its gatt closed, and NO_SERVICE reported.
                Log.e(TAG, "没有发现服务" + this + " mac:" + mMac + " mac:" + mMac);
                DeviceConnectedBus2.getInstance(mContext).removeDevice(mMac);
                // 想办法删除系统连接
                try {
                    bleManager.closeGatt(getBluetoothGatt());
                    for (BleCallback callback : bleManager.mCallbackList) {
                        callback.bleGattError(mMac, BleCallback.GATT_ERR_CODE_NO_SERVICE, getBluetoothGatt());
                    }
                } catch (Exception e) {
                }
            }
        } else {
            // No gatt is available here, so only the bus entry is dropped and NO_GATT is reported.
            Log.e(TAG, "连接池中没有找到Gatt==" + "bluetoothGatte==" + bluetoothGatt + this + " mac:" + mMac);
            isOk = false;
            DeviceConnectedBus2.getInstance(mContext).removeDevice(mMac);
            try {
                for (BleCallback callback : bleManager.mCallbackList) {
                    callback.bleGattError(mMac, BleCallback.GATT_ERR_CODE_NO_GATT, getBluetoothGatt());
                }
            } catch (Exception e) {
            }
        }
        return b;
    }

    @Deprecated
    public void disConnected() {

    }
    /**
     * Hook called by the callback helper after bleConnectionStatus is cleared for this address;
     * the base version does nothing.
     */
    public void disConnected(String mac) {

    }

    /**
     * Sends keepConnCmd with no-op interfaces, replacing any pending parser just like
     * sendCommand(String).
     */
    public boolean sendKeepConnCmd() {
        return sendCommand(keepConnCmd, new AnalyticDataInterface.ReturnDataInterface<String>() {

            @Override
            public void receiveComplete() {
            }

            @Override
            public void returnValue(String result) {

            }
        }, new AnalyticDataInterface<String>() {

            @Override
            public String analyticData(String data) {
                return null;
            }

            @Override
            public String getTopString() {
                return null;
            }

            @Override
            public String notifiUuId() {
                return null;
            }

        });
    }
    /**
     * Protected so a subclass can assign its own keep-alive command in hex.
     */
    protected String keepConnCmd = "DAFA6490DAAf"; // 发送心跳命令
    public void testSend() {
        // Returns without sending when no gatt is attached.
        if (getBluetoothGatt() == null) {
            return;
        }
        sendKeepConnCmd();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
            }
        }, 1500);
    }
}

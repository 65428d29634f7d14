/*
 * Wraps Android Bluetooth LE in a single shared instance that scans, connects by address, keeps a
 * pool of connected gatts, writes characteristics and switches on notifications. It passes every
 * stack event on to the registered BleCallbackInterface listeners. Most gatt callbacks are
 * reposted onto a main-Looper Handler. That Handler therefore runs most listener calls, the pool
 * insert made on a successful connection, and all work on the buffering queues. Long writes go
 * through setData: each command is queued, split into 20-byte packets, and sent one packet per 500
 * ms step. When splitting is on, notification fragments are buffered until 500 ms pass with no new
 * one, then delivered joined. Address-based writes and notification setup need a connectDevice
 * whose success has already put the gatt in the pool.
 */
package com.vellenia.blelibrary;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelUuid;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.vellenia.blelibrary.exception.SjtyException;
import com.vellenia.blelibrary.server.BleCallbackInterface;
import com.vellenia.blelibrary.utils.LogUtils;
import com.vellenia.blelibrary.utils.StringHexUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One instance per process, created by getInstance. Scan, connection and write state live in its
 * fields and are shared by every caller.
 */
public class BleManager {
    private static final String TAG = BleManager.class.getName();

    /**
     * Holds the application context, so the singleton never keeps a reference to the caller's
     * Activity.
     */
    private Context mContext;
    private static BleManager bleManager;
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Maps an address to its gatt. Entries are added only on the main thread after a successful
     * connection and removed by close(mac). Writes, notification setup, isConnected and
     * getBluetoothGatt all look up gatts here.
     */
    private HashMap<String, BluetoothGatt> peripheralHashMap = new HashMap<String, BluetoothGatt>();
    /**
     * Kept free of duplicates by addAutoConnectedGatt and remodeAutoConnectedGatt. close(mac)
     * empties the whole list, not just the closed device's entry.
     */
    private List<BluetoothGatt> isAutoConnectedGatt = new ArrayList<>();
    /**
     * Gatts reported through onConnectionStateChange that have not yet reached
     * connectedSuccessCallBack. cleanNoServiceConnection closes and forgets them.
     */
    public List<BluetoothGatt> allConnectedGatt=new Vector<>();

    private final String ENABLE_NOTIFICATION_VALUE = "00002901-0000-1000-8000-00805F9B34FB";
    private final String ENABLE_INDICATION_VALUE = "00002902-0000-1000-8000-00805F9B34FB";
    // The client characteristic configuration descriptor, the one that turns notify/indicate on.
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
    /**
     * Copy-on-write, so a listener can register or unregister while a dispatch loop runs without a
     * ConcurrentModificationException. Each loop sees the list as it was when the loop started.
     */
    private List<BleCallbackInterface> mList = new CopyOnWriteArrayList<>();
    private ScanCallback_5_0 scanCallback_5_0;

    /**
     * Grows with one hex line per received notification and per successful write, under the two
     * keys below, until cleanLogMap empties it.
     */
    private HashMap<String, String> logMap = new HashMap<>();
    public final static String RECIVICESTRING = "receiveString";
    public final static String SENDSTRING = "sendString";

    /**
     * connectDevice holds this lock while it records the address and calls connectGatt.
     */
    public Object mLock = new Object();

    /**
     * When true, notifications are buffered and joined through reqDataQueue. When false, each
     * notification goes to listeners as soon as it is handled.
     */
    public boolean iSpiltData = false;
    /**
     * Collects the notification fragments of the current burst. remakeByte empties it, and a
     * delivery for a device no longer pooled also clears it.
     */
    private Queue<byte[]> reqDataQueue = new LinkedList<>();
    /**
     * Whole commands waiting to be split. Each WRITECMD message takes exactly one of them off this
     * queue.
     */
    public Queue<byte[]> cmdDataQueue = new LinkedList<>();
    /**
     * Message codes for mHandler: one packet send step, delivery of joined notification fragments,
     * and the start of the next queued command.
     */
    private static final int SEND_COMMAND_WHAT = 1;
    private static final int REQ_COMMAND_WHAT = 2;
    private static final int WRITECMD = 3;

    /**
     * Set by every scan start and cleared by stopScan. Nothing here checks whether the stack
     * actually began scanning.
     */
    private boolean isScan = false;

    public boolean isScan() {
        return isScan;
    }

    /**
     * Runs initialize once, after all field initializers, so mHandler and the legacy scan callback
     * already exist by then.
     */
    private BleManager(Context context) {
        mContext = context.getApplicationContext();
        initialize();
    }

    public HashMap<String, String> getLogMap() {
        return logMap;
    }

    /**
     * Empties both log entries. The next received or sent line starts a new entry with its label
     * prefix.
     */
    public void cleanLogMap() {
        logMap.clear();
    }

    /**
     * Makes one immediate send step for the packets in dataqueue. If dataqueue is empty, send
     * returns without writing.
     */
    public void postMessage(String mac, String serviceUUID, String characteristicUUID) {
        sendMessage(mac, serviceUUID, characteristicUUID, 0);
    }

    /**
     * A listener that is already registered, compared by equals, is not added a second time.
     */
    public void registerCallback(BleCallbackInterface bleCallbackInterface) {
        if (!mList.contains(bleCallbackInterface)) {
            mList.add(bleCallbackInterface);
        }
    }

    public void unRegisterCallback(BleCallbackInterface bleCallbackInterface) {
        mList.remove(bleCallbackInterface);
    }

    public HashMap<String, BluetoothGatt> getPeripheralHashMap() {
        return peripheralHashMap;
    }

    /**
     * Only the first call uses the context. Later calls return the same instance and ignore their
     * argument.
     */
    public static BleManager getInstance(Context context) {
        if (bleManager == null) {
            bleManager = new BleManager(context);
        }
        return bleManager;
    }

    /**
     * initialize the Bluetooth manager and adapter
     */
    public void initialize() {
        // The system service is fetched only while it is still null. The adapter is read again on
        // each call, and the API 21 scan callback is built only once an adapter exists.
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                return;
            }
        }
        mBluetoothAdapter = mBluetoothManager.getAdapter();

        if (mBluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            initScanCallback_5();
        }
    }

    /**
     * Affects notifications handled after the call. Fragments that are already buffered are still
     * delivered joined by their pending message.
     */
    public void setiSpiltData(boolean iSpiltData) {
        this.iSpiltData = iSpiltData;
    }

    /**
     * scan device by names
     *
     * @param mills you want to scan device time
     */
    public void scanDevice(final long mills, final String... filterName) {
        Log.d("sjty"," filterName=="+filterName);
        isScan=true;
        // Cancels the old timeout first, so an earlier timer cannot end this new scan early. The
        // stop that follows also tells listeners stopScanCallBack(false) before the new scan
        // starts.
        mHandler.removeCallbacks(stopRunnable);
        this.stopScan();
        this.scanDevice(filterName);
        mHandler.postDelayed(stopRunnable, mills);
    }

    public void stopScan() {
        stopScan(false);
    }

    /**
     * The flag tells listeners whether the timer ended the scan (true from stopRunnable) or a
     * caller did (false).
     */
    private void stopScan(boolean isTimeOut) {
        isScan=false;
        LogUtils.debug(TAG, "停止搜索--->");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // getBluetoothLeScanner returns null while Bluetooth is off. In that case the legacy
            // stopLeScan is used, matching the fallback in the start methods.
            BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();
            if (scanner != null) {
                scanner.stopScan(scanCallback_5_0);
            } else {
                mBluetoothAdapter.stopLeScan(scanCallback_4_3);
            }
        } else {
            mBluetoothAdapter.stopLeScan(scanCallback_4_3);
        }
        // Listeners are told about the stop even if no scan was running.
        for (BleCallbackInterface bleCallbackInterface : mList) {
            if (bleCallbackInterface != null)
                bleCallbackInterface.stopScanCallBack(isTimeOut);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void initScanCallback_5() {
        // Results come in on the scan callback's thread. Each is reposted to the main Looper
        // before any listener sees it.
        scanCallback_5_0 = new ScanCallback_5_0(new FindDeviceCallback() {
            @Override
            public void findDevices(final List<BluetoothDevice> deviceList) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (BleCallbackInterface bleCallbackInterface : mList) {
                            if (bleCallbackInterface != null)
                                bleCallbackInterface.scanDeviceCallBack(deviceList);
                        }
                    }
                });
            }

            @Override
            public void findDevice(final BluetoothDevice device, final int rssi) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (BleCallbackInterface bleCallbackInterface : mList) {
                            if (bleCallbackInterface != null) {
                                // Each single-device result reaches a listener through both
                                // overloads, so a listener that handles both gets two calls for
                                // every device.
                                bleCallbackInterface.scanDeviceCallBack(device);
                                bleCallbackInterface.scanDeviceCallBack(device, rssi);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Posted with a delay by the timed scan methods. It ends the scan with isTimeOut set to true.
     */
    private Runnable stopRunnable = new Runnable() {
        @Override
        public void run() {
            stopScan(true);
        }
    };
    /**
     * Built when the field is initialised, so it exists on every API level. It is also the
     * fallback when no LE scanner is available.
     */
    private ScanCallback_4_3 scanCallback_4_3 = new ScanCallback_4_3(new FindDeviceCallback() {
        @Override
        public void findDevices(final List<BluetoothDevice> deviceList) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (BleCallbackInterface bleCallbackInterface : mList) {
                        if (bleCallbackInterface != null)
                            bleCallbackInterface.scanDeviceCallBack(deviceList);
                    }
                }
            });
        }

        @Override
        public void findDevice(final BluetoothDevice device, final int rssi) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (BleCallbackInterface bleCallbackInterface : mList) {
                        if (bleCallbackInterface != null) {
                            bleCallbackInterface.scanDeviceCallBack(device);
                            bleCallbackInterface.scanDeviceCallBack(device, rssi);
                        }
                    }
                }
            });
        }
    });


    /**
     * Starts an open-ended scan with no names set and a cleared search state. It does not stop a
     * scan that is already running, and it schedules no timeout.
     */
    public void scanDevice() {
        isScan=true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();
            if (scanner != null) {
                scanCallback_5_0.setFilterName();
                scanCallback_5_0.cleanSearch();
                Log.d(TAG, "===scanCallback_5_0: --开始查询...");
                scanner.startScan(scanCallback_5_0);
            } else {
                scanCallback_4_3.setFilterName();
                scanCallback_4_3.cleanSearch();
                mBluetoothAdapter.startLeScan(scanCallback_4_3);
            }
        } else {
            scanCallback_4_3.setFilterName();
            scanCallback_4_3.cleanSearch();
            Log.d(TAG, "===scanCallback_4_3: --开始查询...");
            mBluetoothAdapter.startLeScan(scanCallback_4_3);
        }
    }


    /**
     * Unlike the timed name scan, this one does not stop a running scan before it starts again.
     */
    public void scanDeviceWithTime(final long mills) {
        mHandler.removeCallbacks(stopRunnable);
        this.scanDevice();
        mHandler.postDelayed(stopRunnable, mills);
    }

    /**
     * scan device by names
     */

    public void scanDevice(final String... filterName) {
        // Builds a string only for the log. For example, names "A" and "B" give "A,B,".
        String oldName="";
        for (String item : filterName) {
            oldName=oldName+item+",";
        }
        Log.d("sjty"," filterName=="+oldName);
        isScan=true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();
            if (scanner != null) {
                scanCallback_5_0.setFilterName(filterName);
                scanCallback_5_0.cleanSearch();
                scanner.startScan(scanCallback_5_0);
            } else {
                scanCallback_4_3.setFilterName(filterName);
                scanCallback_4_3.cleanSearch();
                mBluetoothAdapter.startLeScan(scanCallback_4_3);
            }
        } else {
            scanCallback_4_3.setFilterName(filterName);
            scanCallback_4_3.cleanSearch();
            mBluetoothAdapter.startLeScan(scanCallback_4_3);
        }
    }

    /**
     * @param uuids filter the devices your needed
     */
    public void scanDevice(final UUID[] uuids) {
        // Closes gatts that connected but never completed setup before the new scan begins.
        cleanNoServiceConnection();
        isScan=true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();
            List<ScanFilter> scanFilterList = new ArrayList<>();
            // Builds one ScanFilter per service UUID. An empty array gives an empty filter list.
            for (int i = 0; i < uuids.length; i++) {
                ScanFilter scanFilter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(uuids[i])).build();
                scanFilterList.add(scanFilter);
            }
            if (scanner != null) {
                scanCallback_5_0.setFilterName();
                scanCallback_5_0.cleanSearch();
                scanner.startScan(scanFilterList, new ScanSettings.Builder().build(), scanCallback_5_0);
            } else {
                scanCallback_4_3.setFilterName();
                scanCallback_4_3.cleanSearch();
                mBluetoothAdapter.startLeScan(uuids, scanCallback_4_3);
            }
        } else {
            scanCallback_4_3.setFilterName();
            scanCallback_4_3.cleanSearch();
            mBluetoothAdapter.startLeScan(uuids, scanCallback_4_3);
        }
    }

    /**
     * Addresses whose connection is still pending. Success, disconnect, error and noDiscoverServer
     * each remove the address.
     */
    private Set<String> connectMacSet = Collections.synchronizedSet(new HashSet<String>());

    /**
     * True while at least one connectDevice call has not yet ended in one of the removing
     * callbacks.
     */
    public boolean isConnecting() {
        return !connectMacSet.isEmpty();
    }

    /**
     * connect device
     */
    public void connectDevice(final String mac) {
        // With no adapter or a null address, the call returns without doing anything and without
        // notifying listeners.
        if (mBluetoothAdapter == null || mac == null) {
            return;
        }
        // Prefers the BluetoothDevice the system already holds a GATT link to. getRemoteDevice,
        // the fallback, throws IllegalArgumentException for an address that is not valid.
        BluetoothDevice device = getAllBluetoothWithSys(mac);
        if(device==null)device = mBluetoothAdapter.getRemoteDevice(mac);
        if (device == null) return;
        LogUtils.debug(TAG, "MobleWarming system devices size11 ====" + allConnectedGatt.size());
        synchronized (mLock) {
            connectMacSet.add(mac);
            // autoConnect is false, so the stack makes a direct connection attempt instead of
            // waiting for the device to appear.
            device.connectGatt(mContext, false, new MyBluetoothGattCallback(mContext, new MyBluetoothGattCallback.MyGattCallback() {

                @Override
                public void connectedSuccessCallBack(final BluetoothGatt peripheral) {
                    // For a BluetoothDevice, toString gives its address, so this removes the key
                    // that connectDevice added.
                    connectMacSet.remove(peripheral.getDevice().toString());
                    // Taking the gatt out of allConnectedGatt keeps cleanNoServiceConnection from
                    // closing a connection that succeeded.
                    if(allConnectedGatt.contains(peripheral)){
                        allConnectedGatt.remove(peripheral);
                    }

                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            String cbMac = peripheral.getDevice().getAddress();
                            // The pool entry is added before listeners run, so a listener can
                            // already call writeData or setCharacteristicNotification with this
                            // address.
                            peripheralHashMap.put(cbMac, peripheral);
                            for (int i = 0; i < mList.size(); i++) {
                                BleCallbackInterface bleCallbackInterface = (BleCallbackInterface) mList.get(i);
                                if (bleCallbackInterface != null) {
                                    bleCallbackInterface.connectedSuccessCallBack(peripheral);
                                }
                            }
                        }
                    });
                }

                @Override
                public void disConnectedCallBack(final BluetoothGatt peripheral) {
                    connectMacSet.remove(peripheral.getDevice().getAddress());
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            for (BleCallbackInterface bleCallbackInterface : mList) {
                                if (bleCallbackInterface != null) {
                                    bleCallbackInterface.disConnectedCallBack(peripheral);
                                }
                            }
                            peripheral.getDevice().getAddress();
                            isAutoConnectedGatt.contains(peripheral);
                        }
                    });
                }

                @Override
                public void notifyValueCallBack(final BluetoothGattCharacteristic characteristic, final BluetoothGatt gatt, final byte[] bytes) {

                    // Logging happens on the callback's own thread, before the value is posted to
                    // the main Looper.
                    String cmdString = StringHexUtils.Bytes2HexString(bytes);
                    String item = logMap.get(RECIVICESTRING);
                    if (item == null) {
                        logMap.put(RECIVICESTRING, "接收的数据：" + cmdString + "\n");
                    } else {
                        logMap.put(RECIVICESTRING, item + cmdString + "\n");
                    }

                    // The UUID is read before posting so that the runnable only handles the
                    // string.
                    final String uuid = characteristic.getUuid().toString();
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (iSpiltData) {
                                Log.d("sjty","bytes.length=="+bytes.length+"== value=="+StringHexUtils.Bytes2HexString(bytes));
                                // Message code 2 is REQ_COMMAND_WHAT. Cancelling it and posting a
                                // new one restarts the 500 ms window. For example, fragments at 0,
                                // 200 and 350 ms produce one delivery at about 850 ms with all
                                // three joined.
                                if(mHandler.hasMessages(2)){
                                    mHandler.removeMessages(2);
                                }
                                if (reqDataQueue != null) {
                                    reqDataQueue.offer(bytes);
                                }
                                // Each fragment's bundle replaces the cancelled one, so the joined
                                // data is reported with the address and UUID of the last fragment.
                                Message msg = new Message();
                                msg.what = REQ_COMMAND_WHAT;
                                Bundle bundle = new Bundle();
                                bundle.putString("mac", gatt.getDevice().getAddress());
                                bundle.putByteArray("data", bytes);
                                bundle.putString("uuid", uuid);
                                msg.setData(bundle);
                                mHandler.sendMessageDelayed(msg, 500);
                            } else {
                                for (BleCallbackInterface bleCallbackInterface : mList) {
                                    if (bleCallbackInterface != null) {
                                        bleCallbackInterface.notifyValueCallBack(uuid, gatt, bytes);
                                    }
                                }
                            }

                        }
                    });
                }


                @Override
                public void writeSuccessCallBack(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {

                    // Reads the characteristic's value when the callback runs and appends it to
                    // the send log.
                    String oldString = StringHexUtils.Bytes2HexString(characteristic.getValue());
                    String item = logMap.get(SENDSTRING);
                    if (item == null) {
                        logMap.put(SENDSTRING, "发送的数据：" + oldString + "\n");
                    } else {
                        logMap.put(SENDSTRING, item + oldString + "\n");
                    }

                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            for (BleCallbackInterface bleCallbackInterface : mList) {
                                if (bleCallbackInterface != null) {
                                    bleCallbackInterface.writeSuccessCallBack(gatt, characteristic);
                                }
                            }
                        }
                    });
                }

                @Override
                public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            for (BleCallbackInterface bleCallbackInterface : mList) {
                                if (bleCallbackInterface != null) {
                                    bleCallbackInterface.onDescriptorWrite(gatt, descriptor, status);
                                }
                            }
                        }
                    });
                }

                @Override
                public void readCharacteristic(final BluetoothGatt g, final BluetoothGattCharacteristic charact, final int status) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            for (BleCallbackInterface bleCallbackInterface : mList) {
                                if (bleCallbackInterface != null) {
                                    bleCallbackInterface.readCharacteristic(g, charact, status);
                                }
                            }
                        }
                    });
                }

                @Override
                public void writeSuccessCallBack(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            for (BleCallbackInterface bleCallbackInterface : mList) {
                                if (bleCallbackInterface != null) {
                                    bleCallbackInterface.writeSuccessCallBack(gatt, characteristic, status);
                                }
                            }
                        }
                    });

                }

                @Override
                public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            for (BleCallbackInterface bleCallbackInterface : mList) {
                                if (bleCallbackInterface != null) {
                                    bleCallbackInterface.onCharacteristicChanged(gatt, characteristic);
                                }
                            }
                        }
                    });
                }

                @Override
                public void onError(final BluetoothGatt gatt) {
                    // Ends the pending connection for this address. The gatt stays in the pool if
                    // it had been added there.
                    connectMacSet.remove(gatt.getDevice().getAddress());
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            for (BleCallbackInterface bleCallbackInterface : mList) {
                                if (bleCallbackInterface != null) {
                                    bleCallbackInterface.onError(gatt);
                                }
                            }
                        }
                    });
                }

                @Override
                public void onRestartError(BluetoothGatt gatt) {
                    // These listeners are called directly on the callback's thread, not posted to
                    // the main Looper like the other events.
                    for (BleCallbackInterface bleCallbackInterface : mList) {
                        if (bleCallbackInterface != null) {
                            bleCallbackInterface.onRestartError(gatt);
                        }
                    }
                }

                @Override
                public void noDiscoverServer(final BluetoothGatt gatt) {
                    connectMacSet.remove(gatt.getDevice().getAddress());
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            for (BleCallbackInterface bleCallbackInterface : mList) {
                                if (bleCallbackInterface != null) {
                                    bleCallbackInterface.noDiscoverServer(gatt);
                                }
                            }
                        }
                    });
                }

                @Override
                public void onConnectionStateChange(BluetoothGatt gatt) {
                    // Records every gatt reported here, not posted. Only connectedSuccessCallBack
                    // takes one back out.
                    allConnectedGatt.add(gatt);
                }
            }));
        }
    }

    private BluetoothDevice getAllBluetoothWithSys(String mac) {
        // Goes through getInstance, which returns this same instance. The match is an exact string
        // comparison, so letter case must match.
        List<BluetoothDevice> connectionDeviceList = BleManager.getInstance(mContext).getmBluetoothManager().getConnectedDevices(BluetoothProfile.GATT); //带有系统级的蓝牙设备
        for (BluetoothDevice item : connectionDeviceList) {
            if (mac.equals(item.getAddress())) {
                return item;
            }
        }
        return null;
    }

    public List<BluetoothDevice> getAllBluetoothListWithSysAndDisconnect() {
        // close(mac) does work only for addresses in the pool. For any other address it catches
        // its exception and returns. The returned list is the system list read before any closing.
        List<BluetoothDevice> connectionDeviceList = BleManager.getInstance(mContext).getmBluetoothManager().getConnectedDevices(BluetoothProfile.GATT); //带有系统级的蓝牙设备
        for (BluetoothDevice item : connectionDeviceList) {
            close(item.getAddress());
        }
        return connectionDeviceList;
    }

    /**
     * write data to Device
     */
    public synchronized void writeData(@NonNull BluetoothGatt
                                               p, @NonNull BluetoothGattCharacteristic
                                               w, byte[] data) {
        // Runs on the caller's thread with no delay. Whether writeCharacteristic accepted the
        // write is not reported back.
        w.setValue(data);
        p.writeCharacteristic(w);
    }

    /**
     * The write runs 100 ms later on the Looper of the calling thread, so the caller needs a
     * Looper. A gatt no longer in the pool (the device was closed meanwhile) drops the write. A
     * missing address, service or characteristic throws SjtyException on that thread when the
     * runnable runs, not to the caller. The return value of writeCharacteristic is only logged.
     */
    public synchronized void writeData(@NonNull final String mac, final String serviceUUID, final String writeUUID, final byte[] data) {
        // The synchronized modifier covers only scheduling the runnable. The lookup and the write
        // run later on the Looper, outside the lock.
        new Handler().postDelayed(
                new Runnable() {
                    public void run() {
                        BluetoothGattService bluetoothGattService = null;
                        BluetoothGattCharacteristic bluetoothGattCharacteristic;
                        LogUtils.debug("", "writeData---" + mac);
                        if (mac == null || mac.equals("")) {
                            throw new SjtyException("MAC地址为空"+" peripheralHashMap.size=="+peripheralHashMap.size());
                        }
                        BluetoothGatt bluetoothGatt = peripheralHashMap.get(mac);
                        if (bluetoothGatt == null) {
                            // The device was closed after this write was scheduled: nothing to write to.
                            LogUtils.debug(TAG, "连接池中没有找到Gatt"+" peripheralHashMap.size=="+peripheralHashMap.size());
                            return;
                        }
                        // UUID.fromString throws IllegalArgumentException for a malformed string,
                        // and this too surfaces on the Looper thread.
                        bluetoothGattService = bluetoothGatt.getService(UUID.fromString(serviceUUID));
                        if (bluetoothGattService == null) {
                            throw new SjtyException("没有发现服务");
                        }
                        bluetoothGattCharacteristic = bluetoothGattService.getCharacteristic(UUID.fromString(writeUUID));
                        if (bluetoothGattCharacteristic == null) {
                            throw new SjtyException("服务中没有发现写的特性");
                        }
                        bluetoothGattCharacteristic.setValue(data);
                        boolean bool = bluetoothGatt.writeCharacteristic(bluetoothGattCharacteristic);
                        LogUtils.debug(TAG, "sjty writeData---" + bool + "----" + StringHexUtils.Bytes2HexString(data));
                    }
                }, 100);
    }

    /**
     * set notification opens for device
     */
    public void setCharacteristicNotification(@NonNull BluetoothGatt c, @NonNull BluetoothGattCharacteristic
            characteristic, boolean enabled) {
        // Only the configuration descriptor is written: the notification value when the
        // characteristic can notify, else the indication value.
        c.setCharacteristicNotification(characteristic, enabled);
        // A characteristic with no configuration descriptor gets only the local
        // setCharacteristicNotification, with nothing written to the device.
        for (BluetoothGattDescriptor descriptor : characteristic.getDescriptors()) {
            if (CLIENT_CHARACTERISTIC_CONFIG.equals(descriptor.getUuid())) {
                if (enabled) {
                    // For example, a characteristic with both notify and indicate properties gets
                    // the notification value. One with only indicate gets the indication value.
                    descriptor.setValue((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0
                            ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                } else {
                    descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                }
                c.writeDescriptor(descriptor);
            }
        }
    }

    /**
     * Looks up the gatt by address and writes the notification value to its configuration
     * descriptor. It throws SjtyException if the device is not pooled or the service is missing.
     */
    public void setCharacteristicNotification(String mac, String serviceUUID, @NonNull String characteristicUUID, boolean enabled) {
        BluetoothGattService bluetoothGattService = null;
        // Reads the pool on the caller's thread, so it finds the gatt only after the main-thread
        // insert from connectedSuccessCallBack has run.
        BluetoothGatt bluetoothGatt = peripheralHashMap.get(mac);
        if (bluetoothGatt == null) {
            throw new SjtyException("连接池中没有找到Gatt=="+"peripheralHashMap.size=="+peripheralHashMap.size());
        }
        bluetoothGattService = bluetoothGatt.getService(UUID.fromString(serviceUUID));
        if (bluetoothGattService == null) {
            throw new SjtyException("没有发现服务");
        }
        BluetoothGattCharacteristic characteristic = bluetoothGattService.getCharacteristic(UUID.fromString(characteristicUUID));
        bluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        int permisiion = characteristic.getProperties();
        Log.d(TAG, "permisiion=" + permisiion);
        for (BluetoothGattDescriptor descriptor : characteristic.getDescriptors()) {
            if (CLIENT_CHARACTERISTIC_CONFIG.equals(descriptor.getUuid())) {
                if (enabled) {
                    descriptor.getPermissions();
                    // Always writes the notification value, whatever the characteristic's
                    // properties, unlike the gatt overload, which chooses by property.
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                } else {
                    descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                }
                boolean sucese = bluetoothGatt.writeDescriptor(descriptor);
                Log.d(TAG, "success==" + sucese);
            }
        }
    }

    /**
     * Same lookup and exceptions as setCharacteristicNotification by address, but enabling writes
     * the indication value instead.
     */
    public void setCharacteristicNotificationIndicate(String mac, String serviceUUID, @NonNull String characteristicUUID, boolean enabled) {
        BluetoothGattService bluetoothGattService = null;
        BluetoothGatt bluetoothGatt = peripheralHashMap.get(mac);
        if (bluetoothGatt == null) {
            throw new SjtyException("连接池中没有找到Gatt=="+"peripheralHashMap.size=="+peripheralHashMap.size());
        }
        bluetoothGattService = bluetoothGatt.getService(UUID.fromString(serviceUUID));
        if (bluetoothGattService == null) {
            throw new SjtyException("没有发现服务");
        }
        BluetoothGattCharacteristic characteristic = bluetoothGattService.getCharacteristic(UUID.fromString(characteristicUUID));
        bluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        int permisiion = characteristic.getProperties();
        Log.d(TAG, "permisiion=" + permisiion);
        for (BluetoothGattDescriptor descriptor : characteristic.getDescriptors()) {
            if (CLIENT_CHARACTERISTIC_CONFIG.equals(descriptor.getUuid())) {
                if (enabled) {
                    descriptor.getPermissions();
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                } else {
                    descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                }
                boolean sucese = bluetoothGatt.writeDescriptor(descriptor);
                Log.d(TAG, "success==" + sucese);
            }
        }
    }

    /**
     * Returns null when the address is not pooled or the gatt has no such service.
     */
    public BluetoothGattService getBluetoothGattServer(String mac, String serviceUUID) {
        BluetoothGatt bluetoothGatt = peripheralHashMap.get(mac);
        if (bluetoothGatt != null) {
            return bluetoothGatt.getService(UUID.fromString(serviceUUID));
        }
        return null;
    }

    public BluetoothGattService getBluetoothGattServer(BluetoothGatt bluetoothGatt, String serviceUUID) {
        return bluetoothGatt.getService(UUID.fromString(serviceUUID));
    }

    public BluetoothGattCharacteristic getBluetoothGattCharacteristic(BluetoothGattService bluetoothGattService, String charUUID) {
        return bluetoothGattService.getCharacteristic(UUID.fromString(charUUID));
    }

    /**
     * Tests only whether the pool holds the address. The live link state is never asked.
     * isDeviceConnection asks the system instead.
     */
    public boolean isConnected(String address) {
        BluetoothGatt bluetoothGatt = peripheralHashMap.get(address);
        return bluetoothGatt != null;
    }

    public void close(String mac) {
        // For an address not in the pool, g is null. The exception from disconnect is caught and
        // printed, and nothing else changes.
        BluetoothGatt g = peripheralHashMap.get(mac);
        try{
            // The cache is refreshed before and after disconnect and close. The pool entry is
            // removed only once both calls have returned.
            refreshDeviceCache(g);
            g.disconnect();
            g.close();
            refreshDeviceCache(g);
            peripheralHashMap.remove(mac);
            isAutoConnectedGatt.clear();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Closes the given gatt but leaves peripheralHashMap and the other lists as they are.
     */
    public void close(BluetoothGatt g) {
        refreshDeviceCache(g);
        g.disconnect();
        g.close();
    }

    public void closeAll() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                // Iterates over a clone because close(key) removes entries from the real map,
                // which would break iteration over it.
                HashMap<String, BluetoothGatt> map = (HashMap<String, BluetoothGatt>) peripheralHashMap.clone();
                Set<String> keys = map.keySet();
                try {
                    for (String key : keys) {
                        close(key);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        );
    }

    /**
     * Clears the Bluetooth Device Cache
     */
    public boolean refreshDeviceCache(BluetoothGatt gatt) {
        try {
            if (gatt != null) {
                BluetoothGatt localBluetoothGatt = gatt;
                // Calls BluetoothGatt's refresh method by reflection. A null gatt, a missing
                // method or any invocation failure gives false, and failures are only logged.
                Method localMethod = localBluetoothGatt.getClass().getMethod("refresh", new Class[0]);

                if (localMethod != null) {
                    boolean bool = ((Boolean) localMethod.invoke(localBluetoothGatt, new Object[0])).booleanValue();


                    return bool;

                }

            }

        } catch (Exception localException) {
            Log.i(TAG, "An exception occured while refreshing device");
        }

        return false;
    }

    /**
     * Returns null for an address that is not pooled.
     */
    public BluetoothGatt getBluetoothGatt(String address) {
        BluetoothGatt bluetoothGatt = peripheralHashMap.get(address);
        return bluetoothGatt;
    }


    /**
     * Bound to the main Looper. Every queue step and most listener calls run here one at a time,
     * which orders the work on reqDataQueue, dataqueue and cmdDataQueue.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Fires after the 500 ms quiet period. If the device has left the pool meanwhile,
                // the queued fragments are dropped.
                case REQ_COMMAND_WHAT:
                    Bundle data = msg.getData();
                    if (data != null) {
                        String mac = data.getString("mac");
                        String uuid = data.getString("uuid");
                        byte[] tempBytes = data.getByteArray("data");
                        BluetoothGatt gatt = peripheralHashMap.get(mac);
                        if (gatt == null) {
                            // Clears the fragments so they are not joined to the next burst.
                            reqDataQueue.clear();
                            break;
                        }
                        for (BleCallbackInterface bci : mList) {
                            if (bci != null) {
                                // remakeByte joins and empties the buffer, so every listener gets
                                // the same array.
                                bci.notifyValueCallBack(uuid, gatt, remakeByte());
                            }
                        }

                    }
                    break;
                // Takes one command off cmdDataQueue, splits it, and replaces dataqueue. While an
                // earlier command still has packets waiting, this one waits a send step and is
                // tried again, so commands go out whole and one after another. Sending then starts
                // with no delay.
                case WRITECMD:
                    if (dataqueue != null && !dataqueue.isEmpty()) {
                        // The Looper recycles msg after handleMessage returns, so a copy is sent
                        // for the retry instead of the original.
                        mHandler.sendMessageDelayed(Message.obtain(msg), 500);
                        break;
                    }
                    data = msg.getData();
                    byte[] datas = new byte[0];
                    String mac = data.getString("mac");
                    String serviceUUID = data.getString("serviceUUID");
                    String characteristicUUID = data.getString("characteristicUUID");
                    // If cmdDataQueue is empty, poll gives null. splitPacketFor20Byte then returns
                    // an empty queue, and the send step writes nothing.
                    if (cmdDataQueue != null)
                        datas = cmdDataQueue.poll();
                    if (dataqueue != null) {
                        dataqueue.clear();
                        dataqueue = splitPacketFor20Byte(datas);
                        postMessage(mac, serviceUUID, characteristicUUID);
                    }
                    break;
                // Each step writes the head packet of dataqueue with the address and UUIDs carried
                // in the bundle.
                case SEND_COMMAND_WHAT:
                    data = msg.getData();
                    if (data != null) {
                        String mac1 = data.getString("mac");
                        String serviceUUID1 = data.getString("serviceUUID");
                        String characteristicUUID1 = data.getString("characteristicUUID");
                        send(mac1, serviceUUID1, characteristicUUID1);
                    }
                    break;

            }
        }
    };
    /**
     * BUFFER * 2 gives the 20-byte packet size used by splitPacketFor20Byte.
     */
    private final static int BUFFER = 10;  //假定Buffer大小为10
    /**
     * Packets of the command being sent. WRITECMD replaces the queue only once it is empty.
     */
    private Queue<byte[]> dataqueue = new LinkedList<byte[]>();

    // writes one packet, then schedules the next one after 500 ms
    private void send(String mac, String serviceUUID, String characteristicUUID) {
        if (dataqueue == null || dataqueue.isEmpty()) {
            return;
        }
        if (dataqueue.peek() != null) {
            byte[] data;
            try {
                data = dataqueue.poll();
                try {
                    // writeData waits another 100 ms itself. A 45-byte command in 20, 20 and 5
                    // byte packets is therefore written at about 100, 600 and 1100 ms.
                    writeData(mac, serviceUUID, characteristicUUID, data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } finally {
            }
        }
        // The send chain ends on its own once the last packet has been taken off the queue.
        if (dataqueue.peek() != null) {
            sendMessage(mac, serviceUUID, characteristicUUID, 500);
        }
    }


    /**
     * Each call queues one command and one WRITECMD message. The main Looper takes them in call
     * order, so commands are sent in that order.
     */
    public void setData(byte[] result, String mac, String serviceUUID, String characteristicUUID) {
        cmdDataQueue.add(result);
        Message msg = new Message();
        msg.what = WRITECMD;
        Bundle bundle = new Bundle();
        bundle.putString("mac", mac);
        bundle.putString("serviceUUID", serviceUUID);
        bundle.putString("characteristicUUID", characteristicUUID);
        msg.setData(bundle);
        mHandler.sendMessageDelayed(msg, 0);
    }

    /**
     * Packs the target into a SEND_COMMAND_WHAT message. A delay of 0 puts it straight onto the
     * main Looper's queue.
     */
    private void sendMessage(String mac, String serviceUUID, String characteristicUUID, final long mills) {
        Message msg = new Message();
        msg.what = SEND_COMMAND_WHAT;
        Bundle bundle = new Bundle();
        bundle.putString("mac", mac);
        bundle.putString("serviceUUID", serviceUUID);
        bundle.putString("characteristicUUID", characteristicUUID);
        msg.setData(bundle);
        mHandler.sendMessageDelayed(msg, mills);
    }

    /**
     * Joins the buffered fragments in arrival order. For example, fragments of 20 and 7 bytes give
     * one 27-byte array, with the second copied starting at index 20.
     */
    private byte[] remakeByte() {
        byte[] reqByte = null;
        if (!reqDataQueue.isEmpty()) {
            int dataLenght = 0;
            for (byte[] b : reqDataQueue) {
                dataLenght += b.length;
            }
            Log.d("sjty", "dataLenght==" + dataLenght);
            reqByte = new byte[dataLenght];
            int dataIndex = 0;
            for (byte[] b : reqDataQueue) {
                Log.d("sjty", "dataIndex==" + dataIndex);
                Log.d("sjty", "b.length==" + b.length);
                System.arraycopy(b, 0, reqByte, dataIndex, b.length);
                dataIndex += b.length;
            }
        }
        // The buffer is cleared on every call. With nothing buffered, the result is null.
        reqDataQueue.clear();
        return reqByte;
    }

    /**
     * Cuts the array into 20-byte packets, with the rest in the last one. For example, 45 bytes
     * give 20, 20 and 5, and 20 bytes give one packet. A zero-length array gives one empty packet,
     * and null gives an empty queue.
     */
    private Queue<byte[]> splitPacketFor20Byte(byte[] result) {
        Queue<byte[]> dataQueue = new LinkedList<byte[]>();
        if (result != null) {
            int starIndex = 0;
            int length = 0;
            do {
                byte[] temp = new byte[result.length - starIndex];
                System.arraycopy(result, starIndex, temp, 0, result.length - starIndex);
                if (temp.length <= 20) {
                    byte[] tempDataByte = new byte[temp.length];
                    System.arraycopy(temp, 0, tempDataByte, 0, temp.length);
                    length = temp.length;
                    temp = null;
                    dataQueue.offer(tempDataByte);
                    starIndex += length;
                } else {
                    // Copies straight from result at starIndex. The tail copy made in temp is used
                    // only for the last, shorter packet.
                    byte[] tempDataByte = new byte[BUFFER * 2];
                    System.arraycopy(result, starIndex, tempDataByte, 0, BUFFER * 2);
                    length = BUFFER * 2;
                    dataQueue.offer(tempDataByte);
                    starIndex += length;
                }
            } while (starIndex < result.length);
        }
        return dataQueue;
    }

  public   void   addAutoConnectedGatt(BluetoothGatt gatt){
      if(!isAutoConnectedGatt.contains(gatt)){
          isAutoConnectedGatt.add(gatt);
      }
  }

  public void   remodeAutoConnectedGatt(BluetoothGatt gatt){

      if(isAutoConnectedGatt.contains(gatt)){
          isAutoConnectedGatt.remove(gatt);
      }
  }


    public BluetoothManager getmBluetoothManager() {
        return mBluetoothManager;
    }

    /**
     * Asks the BluetoothManager for the device's current GATT state, so this can differ from
     * isConnected, which only checks the pool.
     */
    public boolean isDeviceConnection(BluetoothDevice device){
       int connectState= mBluetoothManager.getConnectionState(device,BluetoothProfile.GATT);
       return connectState== BluetoothProfile.STATE_CONNECTED;
    }


    /**
     * Closes, after a cache refresh, every gatt that reported a state change but never completed
     * connectedSuccessCallBack, then forgets them all.
     */
    public void cleanNoServiceConnection() {
        int size = allConnectedGatt.size();
        for (int i=0; i < size;i++) {
            BluetoothGatt g=allConnectedGatt.get(i);
            refreshDeviceCache(g);
            g.close();
        }
        allConnectedGatt.clear();
    }
}

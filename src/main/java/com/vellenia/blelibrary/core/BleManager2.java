/*
 * Runs Bluetooth LE scanning and a queue of GATT connections that are made one at a time, as a
 * single shared instance that passes every event on to registered BleCallback listeners.
 * scanDevice starts a scan, ignores a repeat request that uses the same filter, and sets a stop
 * timer plus a 6 s restart if nothing is found; stopScan ends it. connectDevice(String) adds
 * addresses to conningMacList, connects the head, and each GATT outcome (services found,
 * disconnect, failure, timeout) removes the head and starts the next. Each BluetoothGatt moves
 * between four state lists until closeGatt drops it, and all timers run on one main-looper
 * Handler.
 */
package com.vellenia.blelibrary.core;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelUuid;
import android.util.Log;

import com.vellenia.blelibrary.bleReceiver.BluetoothListenerReceiver;
import com.vellenia.blelibrary.core.callbak.BleCallback;
import com.vellenia.blelibrary.core.callbak.BleReceiverCallback;
import com.vellenia.blelibrary.core.scan.ScanCallback_4_3;
import com.vellenia.blelibrary.core.scan.ScanCallback_5_0;
import com.vellenia.blelibrary.core.util.BleManagerUtil;
import com.vellenia.util.SPUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;


/**
 * One instance per process, reached through getInstance; the constructor is private. Scan state,
 * the connect queue and the four GATT lists are plain instance fields read and written from
 * Handler runnables, broadcast callbacks and GATT callbacks.
 */
public class BleManager2 {

    private static final String TAG = "BleManger2";

    /**
     * Filled in by initialize; stays null when the system service is missing, and the adapter then
     * stays null as well.
     */
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;

    /**
     * Set to 0 whenever a scan starts or stops, and to the current time by resetScanRunnable. The
     * restart check reads 0 as "nothing reported since the scan started", and the reset check
     * reads a non-zero value older than 10 s as stale.
     */
    public static long lastscaningStateTime;
    /**
     * The single instance, created under mLock in getInstance.
     */
    private static BleManager2 mBleManager;
    private Application mContext;

    /**
     * True from a successful scan start until stopScan, resetScanRunnable, the 6 s restart or an
     * adapter on/off event clears it. While it is true, scanDevice with the same filter returns -1
     * without restarting the scan.
     */
    private boolean scaningState ;
    /**
     * Code of the Handler message that times out service discovery. It is sent after a link comes
     * up, handled in the constructor's Handler and removed in onServicesDiscovered.
     */
    final int WATH_DISCOVER_SERVICES_TIMEOUT = 0x2b62;

    /**
     * The last name filter given to scanDevice; a scan by UUID stores an empty array here. The
     * last UUID filter is kept beside it, null for a name scan. isSameFilter compares against
     * them, and detectionScanedRunnable reuses them.
     */
    private String[] filterNames = new String[0];
    private UUID[] filterUUIDs = new UUID[0];

    /**
     * Posted stopMill ms after a scan starts; it passes isOverTime=true so listeners can tell an
     * automatic stop from a requested one.
     */
    private Runnable stopScanRunnable = new Runnable() {
        @Override
        public void run() {
            stopScan(true);
        }
    };
    /**
     * When resetScanRunnable last cleared a stale scan state. For stopMill ms after that, stopScan
     * still stops the system scan even though scaningState is already false.
     */
    private long resetScanRunnableTime = 0;
    /**
     * Auto-stop delay from the last scanDevice call, reused by the restart and as the grace window
     * in stopScan.
     */
    private long stopMill=0;
    /**
     * Posted 10_050 ms after a repeat scan request. If the last recorded time is non-zero and more
     * than 10_000 ms old, it clears scaningState so the next scanDevice starts a new scan instead
     * of returning -1. Example: a time recorded at t=0 and a run at t=10_050 give 10_050 > 10_000,
     * so the state is reset.
     */
    Runnable resetScanRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "resetScanRunnable: "+(System.currentTimeMillis() - lastscaningStateTime) +" >  10_000 ");
            if ( lastscaningStateTime > 0 && System.currentTimeMillis() - lastscaningStateTime > 10_000) {
                scaningState = false;
                lastscaningStateTime = System.currentTimeMillis();
                resetScanRunnableTime = System.currentTimeMillis();
                Log.d(TAG, "resetScanRunnable 重置 搜索状态 成功: ");
            }
        }
    };

    /**
     * Posted 6_000 ms after each scan start and removed by every stopScan. If lastscaningStateTime
     * is still 0 while scanning, it stops the scan (clearing scaningState, so scanDevice does not
     * take the repeat path), then scans again with the stored fullMatch, stopMill and filters.
     */
    Runnable detectionScanedRunnable = new Runnable() {
        @Override
        public void run() {

            //6s 过去了，还是没发现任何设备
            Log.d(TAG, "detectionScanedRunnable run 过6s lastscaningStateTime:" + lastscaningStateTime);
            if (lastscaningStateTime == 0 ) {
                if ( scaningState  ){
                    // Stops the running system scan and its auto-stop timer before scanning again.
                    stopScan(false);
                    // A positive return is a throttle delay from BleManagerUtil.scanOften; the
                    // scan is then tried once more after that many ms. A return of 0 or -1 means
                    // nothing more is scheduled.
                    int scanDevice = scanDevice(fullMatch, stopMill, filterUUIDs, filterNames);
                    Log.d(TAG, "detectionScanedRunnable run 过6s未搜索到任何设备，重新搜索: " + scanDevice + " lastscaningStateTime:" + lastscaningStateTime);
                    if(scanDevice > 0){
                        mHandler.postDelayed( new Runnable() {
                            @Override
                            public void run() {
                                scanDevice(fullMatch, stopMill, filterUUIDs, filterNames);
                            }
                        }, scanDevice );
                    }

                }
            }
        }
    };


    /**
     * FIFO of addresses waiting to connect; index 0 is the attempt in progress. A
     * CopyOnWriteArrayList, because GATT callbacks, Handler runnables and callers all change it.
     */
    private List<String> conningMacList = new CopyOnWriteArrayList<>();
    /**
     * GATTs whose connect was issued and has no result yet. The next list holds GATTs whose link
     * is up but whose services are not yet discovered.
     */
    private List<BluetoothGatt> conningBluetoothGattList = new CopyOnWriteArrayList<>();
    private List<BluetoothGatt> connedBluetoothGattList = new CopyOnWriteArrayList<>();
    /**
     * GATTs whose services were found, so the device is fully usable.
     */
    private List<BluetoothGatt> connCompleteBluetoothGattList = new CopyOnWriteArrayList<>();
    /**
     * GATTs that were disconnected but not closed; connectDevice reuses them with gatt.connect()
     * rather than creating a new one.
     */
    private List<BluetoothGatt> disconnBluetoothGattList = new CopyOnWriteArrayList<>();
    /**
     * Address to the time of the last disconnect handled through GATT or closeGatt. The ACL
     * broadcast handler skips a disconnect for the same address that comes within 2_000 ms.
     */
    public Map<String, Long> lastDisConnected = new ConcurrentHashMap<>();

    /**
     * Fires CONNECT_TIMEOUT_TIME ms after a connect starts unless a connected state change calls
     * removeConnTimeout first. It closes the GATT for lastConnMac, reports code -996 to listeners
     * through closeGatt, removes the address and moves the queue on.
     */
    Runnable connTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            BluetoothGatt gatt = macHasGatt(lastConnMac);
            String disconnMac = null;
            if (gatt != null) {
                disconnMac = gatt.getDevice().getAddress();
                closeGatt(gatt, BleCallback.DISCONNECTEDCALLBACK_STATUS_CONN_TIMEOUT, false);
            }

            if (disconnMac != null) {
                conningMacList.remove(disconnMac);
            }

            Log.d(TAG, "超时后 连接下一个");
            removeConnTimeout();
            // true skips the in-progress guard, because connecting is still true from the attempt
            // that timed out.
            connectDevice(true);
        }
    };
    /**
     * True while a connect attempt is in progress. scanDevice refuses to scan while it is set and
     * the queue is non-empty, and connectDevice(false) returns early while it is set.
     */
    private boolean connecting = false;
    /**
     * Address whose connect timeout is armed, or "" when none is; removeConnectQueue never removes
     * this address from the queue.
     */
    private String lastConnMac = "";

    /**
     * mHandler must be built before initialize, because initialize hands it to the scan callbacks.
     * mCallbackList is already set by its field initializer before this body runs.
     */
    private BleManager2(Application context) {
        mContext = context;
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Service discovery did not finish within DISCOVER_SERVICES_TIMEOUT. closeGatt
                // removes the address from the queue without a disconnect callback, so
                // connectDevice(true) goes on with the new head, and listeners get error code 4
                // instead.
                if (msg.what == WATH_DISCOVER_SERVICES_TIMEOUT) {
                    String mac = msg.obj.toString();

                    BluetoothGatt gatt = macHasGatt(mac);
                    if (gatt != null) {
                        closeGatt(gatt);
                        connectDevice(true);
                        for (BleCallback bleCallback : mCallbackList) {
                            bleCallback.bleGattError(mac, BleCallback.GATT_ERR_CODE_DISCOVER_SERVICES_TIMEOUT, gatt);
                        }
                    }
                }
            }
        };
        initialize();
        registerBleReceiver();
    }

    /**
     * Guards creation of the instance and the body of connectDevice(boolean).
     */
    private static final Object mLock = new Object();

    /**
     * The context is used only by the first call; later calls return the existing instance and
     * ignore their argument.
     */
    public static BleManager2 getInstance(Application context) {
        synchronized (mLock) {
            if (mBleManager == null) {
                mBleManager = new BleManager2(context);
            }
        }
        return mBleManager;
    }

    //有 BluetoothLeScanner 时使用的扫描回调
    private ScanCallback_5_0 scanCallback_5_0;
    //没有 BluetoothLeScanner 时使用的扫描回调
    private ScanCallback_4_3 scanCallback_4_3;


    /**
     * Each early return leaves both scan callbacks null as well as the adapter.
     */
    private void initialize() {
        // For API level 18 and above, get a reference to BluetoothAdapter through
        // BluetoothManager.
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
        this.scanCallback_5_0 = BleManagerUtil.getScanCallback_5_0(mCallbackList, mHandler, mContext);
        this.scanCallback_4_3 = BleManagerUtil.getScanCallback_4_3(mCallbackList, mHandler);
    }


    /**
     * CopyOnWriteArrayList lets listeners register or unregister while an event is being passed
     * out, without ConcurrentModificationException.
     */
    public List<BleCallback> mCallbackList = new CopyOnWriteArrayList<BleCallback>();

    /**
     * 蓝牙连接回调
     *
     * @param callback
     */

    public void registerCallback(BleCallback callback) {
        // Duplicates are checked with equals, so the same listener is called once per event.
        if (!mCallbackList.contains(callback)) {
            mCallbackList.add(callback);
        }
    }

    public void unRegisterCallback(BleCallback callback) {
        mCallbackList.remove(callback);
    }


    private Handler mHandler;



    /**
     * Bridges BluetoothListenerReceiver broadcasts. The turning-on and turning-off events reset
     * all scan and connect state first, then tell the listeners.
     */
    private BleReceiverCallback registeredCallback = new BleReceiverCallback() {

        @Override
        public void stateTurningOn() {
            bleAdaterOnoff();
            for (BleCallback bleCallback :
                    mCallbackList
            ) {
                bleCallback.stateTurningOn();
            }
        }

        @Override
        public void stateOn() {
            for (BleCallback bleCallback :
                    mCallbackList
            ) {
                bleCallback.stateOn();
            }
        }

        @Override
        public void stateTurningOff() {
            Log.d(TAG, "stateTurningOff: 关闭蓝牙中...");
            bleAdaterOnoff();
            for (BleCallback bleCallback :
                    mCallbackList
            ) {
                bleCallback.stateTurningOff();
            }
        }

        @Override
        public void stateOff() {
            for (BleCallback bleCallback :
                    mCallbackList
            ) {
                bleCallback.stateOff();
            }
        }

        @Override
        public void connectedCallback(BluetoothDevice bluetoothDevice) {
            // Only logs; connection progress is tracked through the GATT callback instead.
            Log.e(TAG, "connectedCallback 广播连接成功 前面回有ble正常的连接成功: " + bluetoothDevice.getAddress());
            Log.e(TAG, "connectedCallback 广播连接成功 前面回有ble正常的连接成功: " + bluetoothDevice.getAddress());
            Log.e(TAG, "connectedCallback 广播连接成功 前面回有ble正常的连接成功: " + bluetoothDevice.getAddress());
        }

        // Handles the system ACL disconnect broadcast. Example: a GATT disconnect at t=1_000 and
        // the broadcast at t=1_800 give 800 < 2_000, so the broadcast is ignored and its entry
        // cleared. Otherwise, if a disconnected GATT for the address is already known, it returns
        // early; if not, it disconnects any live GATT and reports -999.
        @Override
        public void disConnectedCallBack(BluetoothDevice bluetoothDevice) {

            Long timestamp = lastDisConnected.get(bluetoothDevice.getAddress());
            if (timestamp != null) {
                if (System.currentTimeMillis() - timestamp < 2_000) {
                    Log.d(TAG, "disConnectedCallBack: ble回调2000内已处理，不再重复处理");
                    lastDisConnected.remove(bluetoothDevice.getAddress());
                    return;
                }
            }
            if (macHasDisconnGatt(bluetoothDevice.getAddress()) != null) {
                return;
            }
            BluetoothGatt gatt = macHasGatt(bluetoothDevice.getAddress());

            // macHasGatt may return null here; disconnectGatt returns at once on null.
            disconnectGatt(gatt);
            lastDisConnected.remove(bluetoothDevice.getAddress());

            for (int i = 0; i < mCallbackList.size(); i++) {
                BleCallback callback = mCallbackList.get(i);
                if (callback != null) {
                    callback.disconnectedCallback(bluetoothDevice.getAddress(), BleCallback.DISCONNECTEDCALLBACK_STATUS_REVEIVER);
                }
            }
        }
    };

    /**
     * Shared by the turning-on and turning-off events: force-stops scanning, empties the connect
     * queue, all four GATT lists and the disconnect stamps, and clears both flags.
     */
    private void bleAdaterOnoff() {
        stopScan(false, true);
        conningMacList.clear();

        conningBluetoothGattList.clear();
        connedBluetoothGattList.clear();
        connCompleteBluetoothGattList.clear();
        disconnBluetoothGattList.clear();
        lastDisConnected.clear();

        scaningState = false;
        connecting = false;
        mHandler.removeCallbacks(stopScanRunnable);
    }


    //注册广播以监听蓝牙开关状态
    private BluetoothListenerReceiver receiver;

    /**
     * Does nothing if a receiver is already registered. A registration error is logged and
     * receiver stays set, so a later call will not retry.
     */
    public void registerBleReceiver() {
        if (receiver == null) {
            receiver = new BluetoothListenerReceiver(registeredCallback);
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            //蓝牙连接
            filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
            filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);

            filter.addAction("android.bluetooth.BluetoothAdapter.STATE_OFF");
            filter.addAction("android.bluetooth.BluetoothAdapter.STATE_ON");

            try {
                mContext.registerReceiver(receiver, filter);
            } catch (Exception e) {
                Log.e(TAG,e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets receiver to null so that registerBleReceiver can register again.
     */
    public void unRegisterBleReceiver() {
        if (receiver != null) {
            mContext.unregisterReceiver(receiver);
            receiver = null;
        }
    }


    /**
     * @Description 判断扫描的过滤条件是否已经和上一次一样
     * @Param
     **/
    private boolean isSameFilter(UUID[] UUIDS, String... names) {
        // When no UUIDs are given, the names are compared as comma-joined strings, so ["A","B"]
        // matches a stored ["A","B"]. When UUIDs are given, the names are ignored and the arrays
        // must match in length and order.
        if (UUIDS == null) {
            String newName = String.join(",", names);
            String filterName = String.join(",", filterNames);
            return filterName.equals(newName);
        }
        if (filterUUIDs == null || UUIDS.length != filterUUIDs.length) {
            return false;
        }
        for (int i = 0; i < UUIDS.length; i++) {
            if (!UUIDS[i].equals(filterUUIDs[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * @Description 是否正在扫描
     * @Param
     **/
    public boolean isScaning() {
        return scaningState;
    }

    /**
     * Requested stop: listeners get isOverTime=false.
     */
    public void stopScan() {
        stopScan(false);
    }

    private void stopScan(boolean isOverTime) {
        stopScan(isOverTime, false);
    }

    /**
     * Always cancels the 6 s restart first. The system scan is stopped and listeners told only if
     * a scan is running, force is set, or a stale reset happened less than stopMill ago. Example:
     * stopMill=15_000, reset at t=100_000, call at t=110_000 gives 10_000 < 15_000, so it stops.
     * Both branches clear the scan state.
     */
    private void stopScan(boolean isOverTime, boolean force) {
        mHandler.removeCallbacks(detectionScanedRunnable);
        if ( scaningState || force ||  (System.currentTimeMillis() - resetScanRunnableTime < stopMill)) {
            mHandler.removeCallbacks(stopScanRunnable);
            try {
                BluetoothLeScanner bluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();

                Log.d(TAG, "搜索启动与停止 stopScan 开始停止系统搜索.....");

                // Stops through the same API choice scanDevice made to start, based on whether a
                // BluetoothLeScanner exists; any exception from the stop is ignored.
                if (bluetoothLeScanner != null) {
                    bluetoothLeScanner.stopScan(scanCallback_5_0);
                } else {
                    mBluetoothAdapter.stopLeScan(scanCallback_4_3);
                }
            } catch (Exception e) {
            }

            lastscaningStateTime = 0;
            scaningState = false;
            // 通知扫描已停止
            for (BleCallback bleCallback :
                    mCallbackList
            ) {
                if (bleCallback != null) {
                    bleCallback.stopScanCallBack(isOverTime);
                }
            }
        } else {
            lastscaningStateTime = 0;
            scaningState = false;
        }
    }


    /**
     * Name-matching mode of the last scanDevice call, reused by detectionScanedRunnable.
     */
    private boolean fullMatch;

    /**
     * @Description 扫描设备
     * @Param fullMatch 是否完全匹配名称
     **/
    public int scanDevice(boolean fullMatch, long stopMill, UUID[] filterUUIDs, String... filterNames) {


        // Returns 0 when no scan starts (connection in progress, adapter off, or the start call
        // failed), -1 when a scan is running or was started, and a positive delay in ms when
        // scanOften throttles the request. stopMill and fullMatch are saved even when it returns
        // early.
        this.stopMill = stopMill;
        this.fullMatch = fullMatch;

        // A set flag with an empty queue is stale, so it is cleared and scanning goes ahead.
        if (connecting) {
            if (!conningMacList.isEmpty()) {
                Log.d(TAG, "scanDevice: 正在连接设备，请稍后" + conningMacList.get(0));
                return 0;
            } else {
                connecting = false;
            }
        }

        if (!mBluetoothAdapter.isEnabled()){
            return 0;
        }

        // checkSysLockBle always returns false, so this return is never taken.
        if (checkSysLockBle(null)) return 0;


        boolean sameFilter = isSameFilter(filterUUIDs, filterNames);
        // Same filter while scanning: the auto-stop timer is re-armed from now, a stale-state
        // reset is scheduled, and the running scan is left as it is.
        if (sameFilter && scaningState) {
            if (stopMill > 0) {
                mHandler.removeCallbacks(stopScanRunnable);
                mHandler.postDelayed(stopScanRunnable, stopMill);
            }
            mHandler.postDelayed(resetScanRunnable, 10_050);
            Log.d(TAG, "scanDevice: scaningState ： " + scaningState + " isSameFilter " + sameFilter);
            return -1;
        }


        // A positive value is returned unchanged without scanning; detectionScanedRunnable treats
        // such a value as the delay before it retries.
        int scanOften = BleManagerUtil.scanOften(this);
        if (scanOften > 0) {
            return scanOften;
        }


        if (filterUUIDs == null) {
            this.filterNames = filterNames;
        } else {
            this.filterNames = new String[0];
        }
        this.filterUUIDs = filterUUIDs;

        // Stops any earlier scan with other filters before the new one starts.
        stopScan(false);

        // Blocks the calling thread for 500 ms between the stop and the new start; an interrupt is
        // ignored.
        try {
            Thread.sleep(500);
        } catch (Exception e) {
        }

        // Set before the start calls; each path whose start call reports failure sets it back to
        // false and returns 0.
        scaningState = true;

        mHandler.removeCallbacks(resetScanRunnable);
        mHandler.removeCallbacks(detectionScanedRunnable);
        mHandler.postDelayed(detectionScanedRunnable, 6_000);

        // Reset so detectionScanedRunnable can tell, 6 s later, whether any device was reported.
        lastscaningStateTime = 0;
        BluetoothLeScanner bluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();

        Log.d(TAG, "搜索启动余与停止 scanDevice 开始启动系统搜索.....");
        // Name scans pass no system filter; the names are given to the scan callback through
        // setFilterName, and matching happens on each result.
        if (filterUUIDs == null) {
            if (bluetoothLeScanner != null) {
                scanCallback_5_0.setFilterName(fullMatch, filterNames);
                bluetoothLeScanner.startScan(null, new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scanCallback_5_0);
            } else {
                scanCallback_4_3.setFilterName(fullMatch, filterNames);
                boolean startLeScan = mBluetoothAdapter.startLeScan(scanCallback_4_3);
                if (!startLeScan) {
                    scaningState = false;
                    return 0;
                }
            }
        } else {
            // One ScanFilter per service UUID; the system scanner reports a device that matches
            // any one of the filters in the list.
            if (bluetoothLeScanner != null) {
                List<ScanFilter> scanFilterList = new ArrayList<>();
                for (int i = 0; i < filterUUIDs.length; i++) {
                    ScanFilter scanFilter = new ScanFilter.Builder()
                            .setServiceUuid(new ParcelUuid(filterUUIDs[i]))
                            .build();
                    scanFilterList.add(scanFilter);
                }
                scanCallback_5_0.setFilterName(true);
                bluetoothLeScanner.startScan(scanFilterList, new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scanCallback_5_0);

            } else {
                scanCallback_4_3.setFilterName(true);
                boolean startLeScan = mBluetoothAdapter.startLeScan(filterUUIDs, scanCallback_4_3);
                if (!startLeScan) {
                    scaningState = false;
                    return 0;
                }
            }
        }
        BleManagerUtil.addScanTimeMS();
        // A stopMill of 0 or less leaves the scan running until stopScan is called.
        if (stopMill > 0) {
            this.stopMill = stopMill;
            mHandler.postDelayed(stopScanRunnable, stopMill);
        }

        return -1;
    }


    /**
     * Removes waiting addresses from the queue but never lastConnMac, the attempt in progress. A
     * null entry throws inside the try and is skipped.
     */
    public void removeConnectQueue(String... remAddresses) {
        for (String remAddress : remAddresses) {
            try {
                if (
                        !remAddress.equals(lastConnMac)
                                && conningMacList.contains(remAddress)
                ) {
                    conningMacList.remove(remAddress);
                }
            } catch (Exception e) {
            }
        }

    }

    /**
     * @Description 加入连接队列，队列为空时立即开始连接；返回 false 表示未开始连接
     * @Param
     **/
    public boolean connectDevice(String connAddress) {


        // Returns true when the address is already queued, was queued behind others, or became the
        // head and started connecting; false only from checkSysLockBle, which always returns
        // false. Example: with queue [A], a call for B gives [A,B], and B starts when A's attempt
        // ends.
        Log.d(TAG, "app 开始连接 " + connAddress);

        // This local hides the connecting field and is always true.
        boolean connecting = true;

        if (conningMacList.contains(connAddress)) {
            Log.d(TAG, "connectDevice: " + connAddress + " 正在连接或准备连接的设备，连接中：" + String.join(",", conningMacList));
            return connecting;
        } else {
            if (conningMacList.size() > 0) {
                conningMacList.add(connAddress);
                Log.d(TAG, "connectDevice:" + connAddress + " 正在连接或准备连接的设备数量大于0，不会马上连接，连接中：" + String.join(",", conningMacList));

                return connecting;
            } else {
                conningMacList.add(connAddress);
                Log.d(TAG, "connectDevice: 正在连接:" + String.join(",", conningMacList));
            }
        }

        // Only an address that became the queue head at once is saved to history here; addresses
        // queued behind others are not.
        addToMacHis(connAddress);

        if (checkSysLockBle(connAddress)) return false;

        Log.d(TAG, "app 开始连接");
        // false keeps the in-progress guard, so an attempt already running is not restarted.
        connectDevice(false);
        return connecting;
    }


    /**
     * Cancels the pending connect timeout and clears its address.
     */
    private void removeConnTimeout() {
        mHandler.removeCallbacks(connTimeoutRunnable);
        lastConnMac = "";
    }

    public boolean isConnecting() {
        return connecting;
    }


    /**
     * Called after disconnectGatt, which has already taken the ended device out of the queue:
     * connects the new head if there is one; if the queue is empty, it clears connecting and stops.
     */
    private void connectNextAndRemoveCurr() {

        Log.d(TAG, "connectNextAndRemoveCurr: 连接下一个 当前 ：" + String.join(",", conningMacList));
        if (conningMacList.isEmpty()) {
            connecting = false;
            return;
        }
        Log.d(TAG, "connectNextAndRemoveCurr: 连接下一个 最新要连接的 ：" + String.join(",", conningMacList));
        connectDevice(true);

    }

    /**
     * Connects the queue head. isRestart=true skips the in-progress guard; callers that have just
     * ended an attempt use it. A disconnected GATT kept for the address is reused with
     * gatt.connect(); otherwise a new GATT is made. Both paths arm the connect timeout for the
     * head's address and tell listeners that it is connecting.
     */
    private void connectDevice(boolean isRestart) {
        Log.d(TAG, "connectDevice: ");
        if (conningMacList.isEmpty()) {
            Log.d(TAG, "connectDevice: 需要连接的设备为空");
            connecting = false;
            return;
        }

        Log.d(TAG, "connectDevice: " + String.join(",", conningMacList));

        if (!isRestart && connecting) return;
        connecting = true;
        synchronized (mLock) {

            String newConnMac = conningMacList.get(0);
            BluetoothGatt gatt = macHasDisconnGatt(newConnMac);
            if (gatt != null) {
                // The reuse path stops scanning only when a scan is marked as running; the
                // new-GATT path below always force-stops.
                if (scaningState) {
                    stopScan(false, true);
                }
                gatt.connect();
                Log.d(TAG, "connectDevice: 重复利用gatt");
                // Moves the reused GATT from the disconnected list to the connecting list, adding
                // it only if it is not already there.
                disconnBluetoothGattList.remove(gatt);
                if (!conningBluetoothGattList.contains(gatt)) {
                    conningBluetoothGattList.add(gatt);
                }

                removeConnTimeout();
                lastConnMac = newConnMac;
                mHandler.postDelayed(connTimeoutRunnable, Constants.CONNECT_TIMEOUT_TIME);

                for (BleCallback bleCallback : mCallbackList
                     ) {
                    bleCallback.connectingCallback(newConnMac);
                }
                return;
            }


            BluetoothDevice curBluetoothDevice = mBluetoothAdapter.getRemoteDevice(newConnMac);
            if (curBluetoothDevice == null) {//没有获取到设备 移除当前
                conningMacList.remove(0);
                return;
            }
            stopScan(false, true);

            BluetoothGattCallback myBluetoothGattCallback = getMyBluetoothGattCallback();
            // autoConnect is false, so the connect is a direct one that the connect timeout
            // bounds; TRANSPORT_LE forces an LE link for devices that also support classic
            // Bluetooth.
            BluetoothGatt newGatt = curBluetoothDevice.connectGatt(mContext, false, myBluetoothGattCallback, BluetoothDevice.TRANSPORT_LE);
            if (newGatt != null) {
                Log.d(TAG, "connectDevice: 新创建gatt");
                conningBluetoothGattList.add(newGatt);

                //超时
                removeConnTimeout();
                lastConnMac = newConnMac;
                mHandler.postDelayed(connTimeoutRunnable, Constants.CONNECT_TIMEOUT_TIME);

                for (BleCallback bleCallback : mCallbackList
                     ) {
                    bleCallback.connectingCallback(newConnMac);
                }

            } else {
                Log.d(TAG, "connectDevice(): 新连接设备 获取gatt未成功： ");
                conningMacList.remove(0);
                connectDevice(true);
            }

        }
    }


    /**
     * Builds a new callback for each connectGatt call. Several events are posted to mHandler so
     * listeners run on the main looper; the connected, descriptor-write and MTU events call
     * listeners directly on the GATT callback thread.
     */
    private BluetoothGattCallback getMyBluetoothGattCallback() {


        return new BluetoothGattCallback() {

            @Override
            public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
                super.onPhyUpdate(gatt, txPhy, rxPhy, status);
            }

            @Override
            public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
                super.onPhyRead(gatt, txPhy, rxPhy, status);
            }

            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

                Log.e(TAG, "onConnectionStateChange gatt.statue == " + status + " newState==" + newState
                        + " mac:" + gatt.getDevice().getAddress()
                );

                // The connecting and disconnecting states are only logged.
                if (newState == BluetoothProfile.STATE_CONNECTING) {//1
                    Log.e(TAG, "onConnectionStateChange: 新状态 STATE_CONNECTING");

                } else if (newState == BluetoothProfile.STATE_DISCONNECTING) {//3
                    Log.e(TAG, "onConnectionStateChange: 新状态 STATE_DISCONNECTING");

                } else if (newState == BluetoothProfile.STATE_CONNECTED) {//2

                    Log.d(TAG, "onConnectionStateChange: 连接成功");

                    // Moves the GATT from connecting to connected and cancels the connect timeout;
                    // service discovery has its own timeouts below.
                    lastDisConnected.remove(gatt.getDevice().getAddress());
                    conningBluetoothGattList.remove(gatt);
                    connedBluetoothGattList.add(gatt);
                    removeConnTimeout();

                    /**
                     *如果{getBondState()} 一直==#BOND_BONDING*/
                    long startTime = System.currentTimeMillis();
                    while (gatt.getDevice().getBondState() == BluetoothDevice.BOND_BONDING) {
                        try {
                            Thread.sleep(10);
                        } catch (Exception e) {
                        }

                        if (System.currentTimeMillis() - startTime > Constants.GATT_DISCOVER_SERVICES_TIMEOUT) {
                            Log.d(TAG, "onConnectionStateChange: gatt.getDevice().getBondState()在" + Constants.GATT_DISCOVER_SERVICES_TIMEOUT + "ms内一直处于 BluetoothDevice.BOND_BONDING状态，断开连接，上报超时");

                            //连接目标设备超时

                            String address = gatt.getDevice().getAddress();
                            disconnectGatt(gatt);

                            connectNextAndRemoveCurr();
                            for (BleCallback callback : mCallbackList) {
                                callback.bleGattError(address, BleCallback.GATT_ERR_CODE_DEVICE_BONDING, gatt);
                            }
                            return;
                        }
                    }

                    // Retries discoverServices every 10 ms. It shares startTime with the bonding
                    // wait, so both loops together get one budget. Example: bonding takes 300 ms
                    // of the default 500, leaving 200 ms; when that runs out, listeners get error
                    // code 3.
                    while (!gatt.discoverServices()) {
                        try {
                            Thread.sleep(10);
                        } catch (Exception e) {
                        }
                        if (System.currentTimeMillis() - startTime > Constants.GATT_DISCOVER_SERVICES_TIMEOUT) {
                            Log.d(TAG, "onConnectionStateChange: gatt.discoverServices() 在" + Constants.GATT_DISCOVER_SERVICES_TIMEOUT + "ms内一直处于 false，断开连接，上报超时");

                            //连接目标设备超时

                            String address = gatt.getDevice().getAddress();
                            disconnectGatt(gatt);

                            connectNextAndRemoveCurr();
                            for (BleCallback callback : mCallbackList) {
                                callback.bleGattError(address, BleCallback.GATT_ERR_CODE_DISCOVER_SERVICES, gatt);
                            }
                            return;
                        }
                    }

                    // Arms the discovery timeout with the address as obj; the constructor's
                    // Handler reads it and closes that GATT if onServicesDiscovered has not come
                    // within DISCOVER_SERVICES_TIMEOUT.
                    Message msg = new Message();
                    msg.what = WATH_DISCOVER_SERVICES_TIMEOUT;
                    msg.obj = gatt.getDevice().getAddress();
                    mHandler.sendMessageDelayed(msg, Constants.DISCOVER_SERVICES_TIMEOUT);

                    for (BleCallback bleCallback : mCallbackList
                         ) {
                        bleCallback.onConnectionStateChange(gatt, status, newState);
                    }

                    Log.d(TAG, "onConnectionStateChange: 启动发现服务完成" + this);


                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {//0
                    Log.d(TAG, "onConnectionStateChange: 断开连接或者连接失败 status："+status);
                    // Stamped first so the ACL broadcast for the same disconnect, if it comes
                    // within 2_000 ms, is ignored.
                    lastDisConnected.put(gatt.getDevice().getAddress(), System.currentTimeMillis());

                    // Status 0, 19 or 8 is a disconnect: the GATT is kept for reuse, the device is
                    // removed from DeviceConnectedBus2, and listeners get disconnectedCallback
                    // with the status. Any other status is a failed connect: the GATT is closed
                    // fully, the next head is tried, and listeners get connectFailCallback.
                    if (status == BluetoothGatt.GATT_SUCCESS
                            || status == 19
                            ||  status== 8
                    ) {// 状态 0、19、8 按断开处理，其余按连接失败处理

                        // Only a drop of the attempt in progress (the queue head) moves the queue on.
                        boolean isCurr = !conningMacList.isEmpty() && conningMacList.get(0).equals(gatt.getDevice().getAddress());
                        disconnectGatt(gatt);
                        DeviceConnectedBus2.getInstance(mContext).removeDevice(gatt.getDevice().getAddress());
                        if (isCurr) {
                            connectNextAndRemoveCurr();
                        }
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                for (BleCallback callback : mCallbackList) {
                                    callback.disconnectedCallback(gatt.getDevice().getAddress(), status);
                                }
                            }
                        });

                        Log.d(TAG, "断开 连接下一个");
                    }else {
                        // closeGatt already removed the address from the queue, so
                        // connectDevice(true) tries the next address, not this one again.
                        closeGatt(gatt);
                        connectDevice(true);
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                for (BleCallback callback : mCallbackList) {
                                    callback.connectFailCallback(gatt, status);
                                }
                            }
                        });
                        Log.d(TAG, "断开 连接下一个");
                    }
                } else {
                    // Any other state is handled like a failure: the GATT is kept for reuse, the
                    // queue moves on, and listeners get connectFailCallback.
                    Log.e(TAG, "onConnectionStateChange: 新状态不是断开也是不连上===== 未知状态   从未进来过");

                    lastDisConnected.put(gatt.getDevice().getAddress(), System.currentTimeMillis());

                    disconnectGatt(gatt);

                    connectNextAndRemoveCurr();
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            for (BleCallback callback : mCallbackList) {
                                callback.connectFailCallback(gatt, status);
                            }
                        }
                    });

                }

                super.onConnectionStateChange(gatt, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {//发现了服务


                // Cancels the pending discovery timeout first so the Handler cannot close a GATT
                // that has just succeeded.
                mHandler.removeMessages(WATH_DISCOVER_SERVICES_TIMEOUT);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    Log.d(TAG, "onServicesDiscovered: 发现服务回调" + gatt.getDevice().getAddress() + " status == " + status);
                    // Moves the GATT into the complete list and out of every other list.
                    conningBluetoothGattList.remove(gatt);
                    connedBluetoothGattList.remove(gatt);
                    connCompleteBluetoothGattList.add(gatt);
                    disconnBluetoothGattList.remove(gatt);


                    // Waits 50 ms, then removes the head only if it is still this device, starts
                    // the next connect, and only after that tells listeners the connect is
                    // complete.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(TAG, "发现服务后50ms 连接下一个");
                            if (!conningMacList.isEmpty()) {
                                if (conningMacList.get(0).equals(gatt.getDevice().getAddress())) {
                                    conningMacList.remove(0);
                                }
                            }
                            connectDevice(true);
                            for (BleCallback callback : mCallbackList) {
                                callback.connectCompleteCallback(gatt);
                            }
                        }
                    }, 50);
                } else {
                    Log.d(TAG, "onServicesDiscovered: 发现服务失败" + gatt.getDevice().getAddress() + " status == " + status);
                    // A failed discovery disconnects but keeps the GATT for reuse, moves the queue
                    // on, and reports error code 12.
                    disconnectGatt(gatt);
                    connectNextAndRemoveCurr();
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            for (BleCallback callback : mCallbackList) {
                                callback.bleGattError(gatt.getDevice().getAddress(), BleCallback.GATT_ERR_CODE_NO_SERVICE, gatt);
                            }
                        }
                    });
                }
                super.onServicesDiscovered(gatt, status);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                super.onCharacteristicRead(gatt, characteristic, status);
                Log.e(TAG, "onCharacteristicRead: 读特征值操作回调 库里未处理");

                Log.e(TAG, "onCharacteristicRead: 读特征值操作回调 库里未处理");
                Log.e(TAG, "onCharacteristicRead: 读特征值操作回调 库里未处理");

            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

                super.onCharacteristicWrite(gatt, characteristic, status);
                Log.i(TAG, "onCharacteristicWrite: 写数据成功回调 ：" + gatt.getDevice().getAddress()+" status: "+status+ (status==BluetoothGatt.GATT_SUCCESS?"成功":"失败"));

            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                super.onCharacteristicChanged(gatt, characteristic);//包接收回调

                // Reads the value on the GATT callback thread and hands that array to listeners
                // through mHandler.
                byte[] bytes = characteristic.getValue();

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (BleCallback bleCallback :
                                mCallbackList
                        ) {
                            bleCallback.notifyValueCallBack(characteristic, gatt, bytes);
                        }
                    }
                });

                super.onCharacteristicChanged(gatt, characteristic);
            }

            @Override
            public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                super.onDescriptorRead(gatt, descriptor, status);
                Log.e(TAG, "onDescriptorRead: 特征值描述读取回调 库里未处理");
                Log.e(TAG, "onDescriptorRead: 特征值描述读取回调 库里未处理");
                Log.e(TAG, "onDescriptorRead: 特征值描述读取回调 库里未处理");
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                super.onDescriptorWrite(gatt, descriptor, status);

                for (BleCallback bleCallback :
                        mCallbackList
                ) {
                    bleCallback.onDescriptorWrite(gatt, descriptor, status);
                }


            }

            @Override
            public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
                super.onReliableWriteCompleted(gatt, status);

                Log.e(TAG, "onReliableWriteCompleted: 可靠写入事务完成回调 库里未处理");
                Log.e(TAG, "onReliableWriteCompleted: 可靠写入事务完成回调 库里未处理");
                Log.e(TAG, "onReliableWriteCompleted: 可靠写入事务完成回调 库里未处理");
            }

            @Override
            public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
                super.onReadRemoteRssi(gatt, rssi, status);
                Log.e(TAG, "onReadRemoteRssi: 读取信号值回调 库里未处理");
                Log.e(TAG, "onReadRemoteRssi: 读取信号值回调 库里未处理");
                Log.e(TAG, "onReadRemoteRssi: 读取信号值回调 库里未处理");

            }

            @Override
            public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                super.onMtuChanged(gatt, mtu, status);
                Log.e(TAG, "onMtuChanged gatt: " + gatt.getDevice().getAddress() + " mtu: " + mtu + "status: " + status);
                for (BleCallback bleCallback :
                        mCallbackList
                ) {
                    Log.e(TAG, "onMtuChanged callback: " + bleCallback);
                    bleCallback.onMtuChanged(gatt, mtu, status);

                }
            }

            @Override
            public void onServiceChanged(BluetoothGatt gatt) {
                super.onServiceChanged(gatt);

                Log.e(TAG, "onServiceChanged: 服务改变回调 库里未处理");
                Log.e(TAG, "onServiceChanged: 服务改变回调 库里未处理");
                Log.e(TAG, "onServiceChanged: 服务改变回调 库里未处理");
            }
        };
    }

    /**
     * First GATT in the disconnected list whose device address equals the given one, or null.
     */
    private BluetoothGatt macHasDisconnGatt(String address) {
        for (BluetoothGatt gatt : disconnBluetoothGattList) {
            if (gatt.getDevice().getAddress().equals(address)) {
                Log.d(TAG, "macHasGatt: 断开连接的Gatt " + address);
                return gatt;
            }
        }
        return null;
    }

    /**
     * Search order is disconnected, then connecting and connected, then complete; the first match
     * is returned, or null if none.
     */
    private BluetoothGatt macHasGatt(String address) {
        BluetoothGatt gatt = macHasDisconnGatt(address);
        if (gatt != null) {
            return gatt;
        }

        BluetoothGatt gatt2 = getConningGatt(address);
        if (gatt2 != null) {
            return gatt2;
        }

        return getCompleteGatt(address);
    }

    /**
     * Searches the connecting list and then the connected list, so any GATT whose services are not
     * yet found is returned.
     */
    public BluetoothGatt getConningGatt(String address) {
        for (BluetoothGatt gatt : conningBluetoothGattList) {
            if (gatt.getDevice().getAddress().equals(address)) {
                Log.d(TAG, "macHasGatt: 正在连接的Gatt " + address);
                return gatt;
            }
        }
        for (BluetoothGatt gatt : connedBluetoothGattList) {
            if (gatt.getDevice().getAddress().equals(address)) {
                Log.d(TAG, "macHasGatt: 已连接的Gatt " + address);
                return gatt;
            }
        }
        return null;
    }

    /**
     * Only GATTs whose service discovery succeeded.
     */
    public BluetoothGatt getCompleteGatt(String address) {
        for (BluetoothGatt gatt : connCompleteBluetoothGattList) {
            if (gatt.getDevice().getAddress().equals(address)) {
                Log.d(TAG, "macHasGatt: 已连接完成发现了服务的Gatt " + address);
                return gatt;
            }
        }
        return null;
    }




    /**
     * Address history, loaded lazily from SPUtil key "sjty_mac_his" as a comma-joined string and
     * saved back in the same form; null until first used.
     */
    private List<String> macHisList;

    private void initMacList() {
        if (macHisList == null) {
            macHisList = new ArrayList<>();
            // Any exception while reading or splitting leaves the list empty or partly filled
            // instead of failing.
            try {
                String hisMac = SPUtil.getString("sjty_mac_his");
                String[] split = hisMac.split(",");
                for (String str : split) {
                    macHisList.add(str);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Ignores an address already in the history. It adds new ones at the end and removes the
     * oldest once there are more than 100. Example: the 101st address makes the size 101, so index
     * 0 is removed and 100 remain. The whole list is saved after each addition.
     */
    private void addToMacHis(String newMac) {

        initMacList();

        if (macHisList.contains(newMac)) return;

        macHisList.add(newMac);
        if (macHisList.size() > 100) {
            macHisList.remove(0);
        }
        SPUtil.putString("sjty_mac_his", String.join(",", macHisList));
    }

    /**
     * Disconnects without close, so the GATT can be reused: it moves to the disconnected list,
     * leaves the other three, and its address is removed from anywhere in the queue. Null input is
     * ignored.
     */
    public void disconnectGatt(BluetoothGatt gatt) {

        if (gatt == null) {
            return;
        }
        /**
         * 只断开连接，不调用 close()，gatt 放入断开列表以便重连时复用
         */
        gatt.disconnect();
        BleManagerUtil.refreshDeviceCache(gatt);
        if (!disconnBluetoothGattList.contains(gatt)) {
            disconnBluetoothGattList.add(gatt);
        }
        conningBluetoothGattList.remove(gatt);
        connedBluetoothGattList.remove(gatt);
        connCompleteBluetoothGattList.remove(gatt);

        conningMacList.remove(gatt.getDevice().getAddress());
    }

    /**
     * Full close with code -997 and no listener callback.
     */
    public void closeGatt(BluetoothGatt gatt) {
        closeGatt(gatt, BleCallback.DISCONNECTEDCALLBACK_STATUS_CLOSE, true);
    }

    /**
     * Disconnects, closes and refreshes the cache, each guarded on its own, then forgets the GATT
     * in every list and in the queue. It stamps lastDisConnected so an ACL broadcast for the
     * address within 2_000 ms is ignored. Unless skipCallback is set, it posts
     * disconnectedCallback with errorType to the main looper, mapping 0 to -997.
     */
    public void closeGatt(BluetoothGatt gatt, int errorType, boolean skipCallback) {
        if (gatt == null) {
            return;
        }
        try {
            gatt.disconnect();
        } catch (Exception e) {
        }
        try {
            gatt.close();
        } catch (Exception e) {
        }
        try {
            BleManagerUtil.refreshDeviceCache(gatt);
        } catch (Exception e) {
        }

        disconnBluetoothGattList.remove(gatt);
        conningBluetoothGattList.remove(gatt);
        connedBluetoothGattList.remove(gatt);
        connCompleteBluetoothGattList.remove(gatt);
        String address = gatt.getDevice().getAddress();
        conningMacList.remove(address);
        lastDisConnected.put(address, System.currentTimeMillis());
        if (!skipCallback){
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (BleCallback callback : mCallbackList) {

                        if (errorType == 0) {
                            callback.disconnectedCallback(address, BleCallback.DISCONNECTEDCALLBACK_STATUS_CLOSE);
                        } else {
                            callback.disconnectedCallback(address, errorType);
                        }
                    }
                }
            });

        }
    }

    /**
     * Disconnects, closes and refreshes every GATT in all four lists, going from the end of each
     * list. The disconnected list is then emptied, so connectDevice cannot reuse a closed GATT;
     * the other lists and conningMacList are not cleared here.
     */
    public void closeAll() {
        for (int i = conningBluetoothGattList.size() - 1; i >= 0; i--) {
            BluetoothGatt gatt = conningBluetoothGattList.get(i);
            try {
                gatt.disconnect();
            } catch (Exception e) {
            }
            try {
                gatt.close();
            } catch (Exception e) {
            }
            try {
                BleManagerUtil.refreshDeviceCache(gatt);
            } catch (Exception e) {
            }
        }

        for (int i = connedBluetoothGattList.size() - 1; i >= 0; i--) {
            BluetoothGatt gatt = connedBluetoothGattList.get(i);
            try {
                gatt.disconnect();
            } catch (Exception e) {
            }
            try {
                gatt.close();
            } catch (Exception e) {
            }
            try {
                BleManagerUtil.refreshDeviceCache(gatt);
            } catch (Exception e) {
            }
        }

        for (int i = connCompleteBluetoothGattList.size() - 1; i >= 0 ; i--) {
            BluetoothGatt gatt = connCompleteBluetoothGattList.get(i);
            try {
                gatt.disconnect();
            } catch (Exception e) {
            }
            try {
                gatt.close();
            } catch (Exception e) {
            }
            try {
                BleManagerUtil.refreshDeviceCache(gatt);
            } catch (Exception e) {
            }
        }

        for (int i = disconnBluetoothGattList.size() - 1; i >= 0; i--) {
            BluetoothGatt gatt = disconnBluetoothGattList.get(i);
            try {
                gatt.disconnect();
            } catch (Exception e) {
            }
            try {
                gatt.close();
            } catch (Exception e) {
            }
            try {
                BleManagerUtil.refreshDeviceCache(gatt);
            } catch (Exception e) {
            }
        }
        disconnBluetoothGattList.clear();
    }



    /**
     * @Description 系统蓝牙锁检查，当前始终不拦截
     **/
    private boolean checkSysLockBle(String address) {
        // Always returns false, so no caller's early return is taken.
        return false;
    }

     /**
      * Times in milliseconds. Every field except the first two is non-final static, so it can be
      * changed at run time; a new value applies to the next timer that reads it.
      */
     public final static class Constants {

        public static final int SCANOFTEN_RANG_MS = 32000;

        public static final int SCANOFTEN_RANG_TIMES = 5;
        /**
         * @Description 发现服务超时时间
         **/
        public  static int DISCOVER_SERVICES_TIMEOUT = 10_000;
        /**
         * @Description mtu 超时时间
         **/
        public static int mtuTimeout = 500;
        /**
         * @Description 等待绑定完成及启动发现服务的超时时间
         **/
        public static int GATT_DISCOVER_SERVICES_TIMEOUT = 500;
        /**
         * @Description 连接超时时间
         **/
        public static int CONNECT_TIMEOUT_TIME = 8_000;

        public static int setNotifyTimeout = 500;

        public static int SCAN_DISCOVERD_DEVICEERR_TIME = 10000;


    }


    /**
     * Holds one public static mutable int field and nothing else.
     */
    public final static class VariableArguments {

        public static int A;
    }

    /**
     * Declares no members.
     */
    public final static class VariableInner {

    }
}

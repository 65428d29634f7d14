// Stand-in for a BLE peripheral of this app (test scope): plays one device through Robolectric's
// Bluetooth shadows, as a phone would see it. It advertises its name, offers service FFF0 with a
// notify characteristic (with its 2902 descriptor) and a write characteristic, delivers every GATT
// callback after the call that caused it has returned, answers the BaseDevice handshake, and
// hands the commands the app writes to the subclass, which answers with device frames.
package standin.device;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Use: new BloodPressureMeter(mac) or new Thermometer(mac), then install(context) with the
 * adapter on (shadowOf(adapter).setEnabled(true)); BleManager2's next scan finds it. Everything
 * runs on the main looper: idle it (shadowOf(getMainLooper()).idleFor(...)) to let time pass.
 */
public abstract class StandInDevice {

    public static final UUID SERVICE = uuid("FFF0");
    public static final UUID CCCD = uuid("2902");
    /** Delay of every GATT callback and of the device's answers, in looper milliseconds. */
    public static final long CALLBACK_MS = 10;
    /** From connectGatt to the link being up. */
    public static final long LINK_UP_MS = 30;
    /** From notifications enabled to the handshake challenge. */
    public static final long CHALLENGE_MS = 100;
    private static final int MAX_MTU = 247;

    /** The device's own timed work; emptied when the link goes down. */
    protected final Handler mHandler = new Handler(Looper.getMainLooper());
    /** The radio: GATT callbacks and notifications on their way to the app. */
    private final Handler mAir = new Handler(Looper.getMainLooper());
    private final String mAddress;
    private final String mName;
    private final BluetoothGattService mService;
    private final BluetoothGattCharacteristic mNotify;
    private final BluetoothGattCharacteristic mWrite;
    private final List<byte[]> mWrites = new ArrayList<>();
    private BluetoothAdapter mAdapter;
    private BluetoothDevice mDevice;
    private BluetoothGatt mGatt;
    private ScanResult mAdvert;
    private boolean mPowered = true;
    private boolean mConnected;
    private boolean mNotifying;
    private boolean mAnswerHandshake = true;
    private boolean mHandshakeDone;
    private byte[] mChallenge = {1, 2, 3, 4, 5, 6, 7, 8};

    protected StandInDevice(String address, String name, UUID notifyUuid, UUID writeUuid) {
        mAddress = address;
        mName = name;
        mService = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        mNotify = new BluetoothGattCharacteristic(notifyUuid, BluetoothGattCharacteristic.PROPERTY_NOTIFY
                | (notifyUuid.equals(writeUuid) ? BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE : 0),
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        mNotify.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        mService.addCharacteristic(mNotify);
        if (notifyUuid.equals(writeUuid)) {
            mWrite = mNotify;
        } else {
            mWrite = new BluetoothGattCharacteristic(writeUuid, BluetoothGattCharacteristic.PROPERTY_WRITE
                    | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE);
            mService.addCharacteristic(mWrite);
        }
    }

    /** The 16-bit Bluetooth UUID "FFF0" as 0000FFF0-0000-1000-8000-00805F9B34FB. */
    public static UUID uuid(String short16) {
        return UUID.fromString("0000" + short16 + "-0000-1000-8000-00805F9B34FB");
    }

    /** Answers to the app's writes, built by the subclass from the values the run gave it. */
    protected abstract void onCommand(byte[] data);

    /** Called when the link goes down; the subclass stops what it was doing. */
    protected void onLinkDown() {
    }

    /** Takes the device's address on the default adapter, names it and starts advertising. */
    public StandInDevice install(Context context) {
        mAdapter = context.getSystemService(BluetoothManager.class).getAdapter();
        mDevice = mAdapter.getRemoteDevice(mAddress);
        shadowOf(mDevice).setName(mName);
        shadowOf(mDevice).setGattConnectionInterceptor(this::onNewGatt);
        advertise();
        return this;
    }

    /**
     * Puts the advertisement in the scanner (later scans find it at once) and shows it to the scans
     * running now. False while the adapter is off (no scanner): call again after turning it on.
     */
    public boolean advertise() {
        BluetoothLeScanner scanner = mAdapter.getBluetoothLeScanner();
        if (scanner == null || !mPowered || mConnected) {
            return false;
        }
        if (mAdvert == null) {
            mAdvert = new ScanResult(mDevice, parse(advertisement()), -55, SystemClock.elapsedRealtimeNanos());
        }
        ShadowBluetoothLeScanner shadow = shadowOf(scanner);
        shadow.addScanResult(mAdvert);
        for (ShadowBluetoothLeScanner.ScanParams scan : shadow.getActiveScans()) {
            if (scan.scanCallback() != null && matches(scan.scanFilters(), mAdvert)) {
                mAir.post(() -> {
                    if (shadow.getScanCallbacks().contains(scan.scanCallback())) {
                        scan.scanCallback().onScanResult(1, mAdvert);
                    }
                });
            }
        }
        return true;
    }

    /** A connected or switched-off peripheral stops advertising. */
    public void stopAdvertising() {
        BluetoothLeScanner scanner = mAdapter == null ? null : mAdapter.getBluetoothLeScanner();
        if (scanner != null && mAdvert != null) {
            Set<ScanResult> results = ReflectionHelpers.getField(shadowOf(scanner), "scanResults");
            results.remove(mAdvert);
        }
    }

    /** Switched off: the link drops (status 8, timeout), advertising stops, connects fail. */
    public void powerOff() {
        mPowered = false;
        dropLink(8);
        stopAdvertising();
    }

    public void powerOn() {
        mPowered = true;
        advertise();
    }

    /** The device ends the link (status 19, remote user terminated) and advertises again. */
    public void disconnect() {
        dropLink(19);
        advertise();
    }

    /** Sends a notification frame, as the device would; false if notifications are not on. */
    public boolean sendFrame(byte[] frame) {
        if (!mConnected || !mNotifying) {
            return false;
        }
        final BluetoothGatt gatt = mGatt;
        final byte[] value = frame.clone();
        final BluetoothGattCallback app = mLink.app;
        mAir.postDelayed(() -> {
            if (gatt == mGatt && mConnected && !shadowOf(gatt).isClosed()) {
                mNotify.setValue(value);
                app.onCharacteristicChanged(gatt, mNotify, value);
            }
        }, CALLBACK_MS);
        return true;
    }

    public boolean sendFrameHex(String hex) {
        return sendFrame(hex(hex));
    }

    /** Everything the app wrote to the write characteristic while connected, oldest first. */
    public List<byte[]> getWrites() {
        return new ArrayList<>(mWrites);
    }

    /** The same as upper-case hex strings, e.g. "BEB001C28A". */
    public List<String> getWrittenHex() {
        List<String> list = new ArrayList<>();
        for (byte[] bytes : mWrites) {
            list.add(hex(bytes));
        }
        return list;
    }

    public String lastWrittenHex() {
        return mWrites.isEmpty() ? null : hex(mWrites.get(mWrites.size() - 1));
    }

    public void clearWrites() {
        mWrites.clear();
    }

    /** false: the device never sends the challenge, as a module without the handshake. */
    public void setAnswerHandshake(boolean answer) {
        mAnswerHandshake = answer;
    }

    /** The 8 challenge bytes sent after BB B6 (default 01..08). */
    public void setChallenge(byte[] challenge) {
        mChallenge = challenge.clone();
    }

    public boolean isConnected() {
        return mConnected;
    }

    public boolean isNotifying() {
        return mNotifying;
    }

    /** The app wrote the right key and the device sent its CC BB check. */
    public boolean isHandshakeDone() {
        return mHandshakeDone;
    }

    public BluetoothDevice getDevice() {
        return mDevice;
    }

    /** The app's current GATT for this device (null before the first connect). */
    public BluetoothGatt getGatt() {
        return mGatt;
    }

    public String getAddress() {
        return mAddress;
    }

    public String getName() {
        return mName;
    }

    /** Flags (LE general discoverable), the 16-bit service FFF0 and the complete local name. */
    protected byte[] advertisement() {
        byte[] name = mName.getBytes(StandardCharsets.US_ASCII);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{2, 0x01, 0x06, 3, 0x03, (byte) 0xF0, (byte) 0xFF}, 0, 7);
        out.write(name.length + 1);
        out.write(0x09);
        out.write(name, 0, name.length);
        return out.toByteArray();
    }

    private static ScanRecord parse(byte[] advertisement) {
        return ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes",
                ClassParameter.from(byte[].class, advertisement));
    }

    private static boolean matches(List<ScanFilter> filters, ScanResult result) {
        if (filters == null || filters.isEmpty()) {
            return true;
        }
        for (ScanFilter filter : filters) {
            if (filter.matches(result)) {
                return true;
            }
        }
        return false;
    }

    private Link mLink;

    private void onNewGatt(BluetoothGatt gatt) {
        mGatt = gatt;
        mLink = new Link(shadowOf(gatt).getGattCallback());
        shadowOf(gatt).setGattCallback(mLink);
        shadowOf(gatt).addDiscoverableService(mService);
        shadowOf(gatt).allowCharacteristicNotification(mNotify);
        mAir.postDelayed(() -> {
            if (gatt == mGatt && !shadowOf(gatt).isClosed()) {
                gatt.connect();
            }
        }, LINK_UP_MS);
    }

    private void dropLink(int status) {
        if (!mConnected) {
            return;
        }
        ReflectionHelpers.setField(shadowOf(mGatt), "isConnected", false);
        mLink.onConnectionStateChange(mGatt, status, BluetoothProfile.STATE_DISCONNECTED);
    }

    private void linkDown() {
        mConnected = false;
        mNotifying = false;
        mHandshakeDone = false;
        mHandler.removeCallbacksAndMessages(null);
        onLinkDown();
    }

    private void onWrite(byte[] data) {
        mWrites.add(data);
        byte[] key = expectedKey();
        if (data.length == key.length && data[0] == (byte) 0xAA && data[1] == (byte) 0xAA) {
            if (Arrays.equals(data, key)) {
                byte[] check = new byte[18];
                check[0] = (byte) 0xCC;
                check[1] = (byte) 0xBB;
                for (int i = 0; i < 16; i++) {
                    check[i + 2] = (byte) (key[i + 2] ^ key[i + 18]);
                }
                mHandshakeDone = true;
                sendFrame(check);
            }
            return;
        }
        onCommand(data);
    }

    /**
     * AA AA, SHA-256 of challenge, its complement and a 32-byte zero secret, FF (35 bytes).
     */
    private byte[] expectedKey() {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            sha.update(mChallenge);
            for (byte b : mChallenge) {
                sha.update((byte) ~b);
            }
            sha.update(new byte[32]);
            byte[] key = new byte[35];
            key[0] = (byte) 0xAA;
            key[1] = (byte) 0xAA;
            System.arraycopy(sha.digest(), 0, key, 2, 32);
            key[34] = (byte) 0xFF;
            return key;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    public static byte[] hex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /**
     * Sits between the shadow GATT and the app's callback: the device sees each operation at once,
     * the app gets the callback CALLBACK_MS later, and nothing after close().
     */
    private final class Link extends BluetoothGattCallback {
        final BluetoothGattCallback app;

        Link(BluetoothGattCallback app) {
            this.app = app;
        }

        private void later(BluetoothGatt gatt, Runnable callback) {
            mAir.postDelayed(() -> {
                if (!shadowOf(gatt).isClosed()) {
                    callback.run();
                }
            }, CALLBACK_MS);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                if (!mPowered || gatt != mGatt || shadowOf(gatt).isClosed()) {
                    // Nobody answers: the shadow's link stays down and the app's timeout runs.
                    ReflectionHelpers.setField(shadowOf(gatt), "isConnected", false);
                    return;
                }
                mConnected = true;
                stopAdvertising();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED && gatt == mGatt && mConnected) {
                linkDown();
                if (status == 0) {
                    advertise();
                }
            }
            later(gatt, () -> app.onConnectionStateChange(gatt, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            later(gatt, () -> app.onServicesDiscovered(gatt, status));
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            int agreed = Math.min(mtu, MAX_MTU);
            later(gatt, () -> app.onMtuChanged(gatt, agreed, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            byte[] value = descriptor.getValue();
            if (gatt == mGatt && mConnected && descriptor.getCharacteristic() == mNotify && CCCD.equals(descriptor.getUuid())) {
                boolean on = value != null && value.length > 0 && (value[0] & 1) != 0;
                if (on && !mNotifying && mAnswerHandshake) {
                    mHandler.postDelayed(() -> {
                        byte[] challenge = new byte[10];
                        challenge[0] = (byte) 0xBB;
                        challenge[1] = (byte) 0xB6;
                        System.arraycopy(mChallenge, 0, challenge, 2, 8);
                        sendFrame(challenge);
                    }, CHALLENGE_MS);
                }
                mNotifying = on;
            }
            later(gatt, () -> app.onDescriptorWrite(gatt, descriptor, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue() == null ? new byte[0] : characteristic.getValue().clone();
            if (gatt == mGatt && mConnected && characteristic == mWrite) {
                mHandler.postDelayed(() -> onWrite(value), CALLBACK_MS);
            }
            later(gatt, () -> app.onCharacteristicWrite(gatt, characteristic, status));
        }
    }
}

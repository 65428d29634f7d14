/*
 * Robolectric tests of how BleManager2 connects to the BloodPressureMeter and Thermometer objects
 * installed into the test app. Each test enables the adapter, queues addresses with connectDevice,
 * lets time pass, and checks connection state, GATT closing and the callbacks the manager or the
 * app reports. Two tests unregister app.helper so the library's own behaviour shows, one swaps in
 * a shadow that yields no GATT for one address, and the last drives MyBluetoothGattCallback
 * directly with a proxy listener.
 */
package com.vellenia.blelibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.vellenia.blelibrary.core.BleManager2;
import com.vellenia.blelibrary.core.callbak.BleCallbackHelper;
import com.vellenia.blelibrary.base.impl.BaseDevice;
import com.vellenia.dgkwl.AppTestBase;
import com.vellenia.dgkwl.application.BleApplication;
import com.vellenia.dgkwl.device.ThermometerDevice;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import standin.device.BloodPressureMeter;
import standin.device.Thermometer;

/**
 * Connecting through the library: the 15 s handshake check of BaseDevice, the connect queue, the
 * reuse of a disconnected GATT, and the old callback's wait for bonding.
 */
public class DeviceStandInConnectTest extends AppTestBase {

    @Test
    public void deviceWithoutHandshakeIsDroppedAfter15sOneThatAnswersStays() {
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        // Collects each disconnect report as "mac status" for exact comparison.
        List<String> drops = new ArrayList<>();
        BleManager2.getInstance(app).registerCallback(new BleCallbackHelper() {
            @Override
            public void disconnectedCallback(String mac, int status) {
                drops.add(mac + " " + status);
            }
        });
        BloodPressureMeter silent = new BloodPressureMeter("C0:00:00:00:00:03");
        // This meter never answers the handshake, so only the 15 s check can end its connection.
        silent.setAnswerHandshake(false);
        silent.install(app);
        BleManager2.getInstance(app).connectDevice(silent.getAddress());
        // At 14 s the check has not fired yet, so the meter is still connected and no drop is
        // reported.
        idleFor(14000);
        assertTrue(silent.isConnected());
        assertTrue(drops.isEmpty());
        idleFor(2000);
        // -998 from the check, then the close it causes reports -997.
        assertEquals("[C0:00:00:00:00:03 -998, C0:00:00:00:00:03 -997]", drops.toString());
        assertFalse(silent.isConnected());
        // The dropped device's GATT ends closed.
        assertTrue(shadowOf(silent.getGatt()).isClosed());

        BloodPressureMeter meter = new BloodPressureMeter("C0:00:00:00:00:01");
        meter.install(app);
        BleManager2.getInstance(app).connectDevice(meter.getAddress());
        // 16 s covers the point where the silent meter was dropped, yet an answered handshake
        // keeps this one connected.
        idleFor(16000);
        assertTrue(meter.isHandshakeDone());
        assertTrue(meter.isConnected());
        assertFalse(shadowOf(meter.getGatt()).isClosed());
        // The list still holds only the silent meter's two reports.
        assertEquals(2, drops.size());
    }

    @Test
    public void deviceWithoutANameConnectsAsTheThermometer() {
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        List<BaseDevice> connected = new ArrayList<>();
        app.setConnectedBack(new BleApplication.ConnectedBack() {
            @Override
            public void ConnectionSucceed(BaseDevice device, boolean isType) {
                connected.add(device);
            }

            @Override
            public void getScanDevice(BluetoothDevice bluetoothDevice) {
            }
        });
        Thermometer thermometer = new Thermometer("C0:00:00:00:00:04");
        thermometer.install(app);
        // Clearing the shadow device's name leaves the app to pick the device type without one.
        shadowOf(thermometer.getDevice()).setName(null);
        BleManager2.getInstance(app).connectDevice(thermometer.getAddress());
        idleFor(3000);
        // Exactly one ConnectionSucceed report arrives within 3 s.
        assertEquals(1, connected.size());
        assertTrue(connected.get(0) instanceof ThermometerDevice);
    }

    @Test
    public void queueGoesOnOnlyWhenTheAttemptInProgressEnds() {
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        BleManager2 manager = BleManager2.getInstance(app);
        // The library alone: the app closes every device when one drops.
        manager.unRegisterCallback(app.helper);
        BloodPressureMeter a = new BloodPressureMeter("C0:00:00:00:00:01");
        a.install(app);
        // a is connected first, so its later drop happens while another attempt is underway.
        manager.connectDevice(a.getAddress());
        idleFor(500);
        assertTrue(a.isConnected());
        List<String> log = new ArrayList<>();
        manager.registerCallback(new BleCallbackHelper() {
            @Override
            public void connectingCallback(String mac) {
                // substring(15) of an address such as C0:00:00:00:00:02 keeps its last two
                // characters, 02.
                log.add("connecting " + mac.substring(15));
            }

            @Override
            public void connectCompleteCallback(BluetoothGatt gatt) {
                log.add("complete " + gatt.getDevice().getAddress().substring(15));
            }
        });
        new BloodPressureMeter("C0:00:00:00:00:02").install(app);
        new BloodPressureMeter("C0:00:00:00:00:03").install(app);
        // 02 starts at once, and 03 has to wait in the queue for 02's attempt to end.
        manager.connectDevice("C0:00:00:00:00:02");
        manager.connectDevice("C0:00:00:00:00:03");
        // The connected device drops while 02 is connecting and 03 waits.
        a.disconnect();
        idleFor(20);
        // The drop of a did not start 03, because the queue moves only when 02's attempt ends.
        assertEquals("[connecting 02]", log.toString());
        idleFor(1000);
        // 03 starts when 02 has its services, just before 02 is reported complete.
        assertEquals("[connecting 02, connecting 03, complete 02, complete 03]", log.toString());
    }

    /** A phone whose stack gives no GATT for one address. */
    @Implements(BluetoothDevice.class)
    public static class NoGattDevice extends ShadowBluetoothDevice {
        /**
         * Calls for this address get null from connectGatt, and every other address keeps the
         * normal shadow behaviour.
         */
        static final String REFUSED = "C0:00:00:00:00:09";
        @RealObject
        private BluetoothDevice real;

        @Implementation
        @Override
        protected BluetoothGatt connectGatt(Context context, boolean autoConnect, BluetoothGattCallback callback, int transport) {
            return REFUSED.equals(real.getAddress()) ? null : super.connectGatt(context, autoConnect, callback, transport);
        }
    }

    @Test
    @Config(shadows = NoGattDevice.class)
    public void addressWithoutGattDoesNotStallTheQueue() {
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        BloodPressureMeter meter = new BloodPressureMeter("C0:00:00:00:00:01");
        meter.install(app);
        // The refused address is queued first, so the meter connects only if the null GATT ends
        // that attempt and the queue goes on.
        BleManager2.getInstance(app).connectDevice(NoGattDevice.REFUSED);
        BleManager2.getInstance(app).connectDevice(meter.getAddress());
        idleFor(500);
        assertTrue(meter.isConnected());
    }

    @Test
    public void closeAllThenConnectAgainMakesANewGatt() {
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        BleManager2 manager = BleManager2.getInstance(app);
        // The library alone: the GATT a drop leaves for reuse stays in its list.
        manager.unRegisterCallback(app.helper);
        BloodPressureMeter meter = new BloodPressureMeter("C0:00:00:00:00:01");
        meter.install(app);
        manager.connectDevice(meter.getAddress());
        idleFor(500);
        meter.disconnect();
        idleFor(100);
        // closeAll closes that kept GATT, so the next connect cannot reuse it.
        manager.closeAll();
        manager.connectDevice(meter.getAddress());
        idleFor(500);
        assertTrue(meter.isConnected());
        // The meter's current GATT is open, so connectDevice made a new one rather than reusing
        // the closed one.
        assertFalse(shadowOf(meter.getGatt()).isClosed());
    }

    @Test
    public void oldCallbackDiscoversServicesOnceBondingEnds() {
        BluetoothDevice device = app.getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice("C0:00:00:00:00:01");
        List<String> calls = new ArrayList<>();
        // A dynamic proxy records the name of every listener method called, in order, and returns
        // null.
        MyBluetoothGattCallback.MyGattCallback listener = (MyBluetoothGattCallback.MyGattCallback) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{MyBluetoothGattCallback.MyGattCallback.class},
                (proxy, method, args) -> {
                    calls.add(method.getName());
                    return null;
                });
        MyBluetoothGattCallback callback = new MyBluetoothGattCallback(app, listener);
        BluetoothGatt gatt = device.connectGatt(app, false, callback);
        // A primary service is made discoverable, so a discovery after bonding has something to
        // find.
        shadowOf(gatt).addDiscoverableService(new BluetoothGattService(
                UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY));
        // The device is bonding when the connection is reported, so the callback must hold back
        // service discovery.
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDING);
        callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        idleFor(1500);
        // After 1.5 s of bonding, no listener method has been called at all.
        assertTrue(calls.isEmpty());
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        idleFor(1000);
        // Once the device is bonded, the success call and the state change each reach the listener
        // once, in that order.
        assertEquals("[connectedSuccessCallBack, onConnectionStateChange]", calls.toString());
    }
}

package com.vellenia.blelibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothManager;

import com.vellenia.blelibrary.core.BleManager2;
import com.vellenia.blelibrary.core.callbak.BleCallbackHelper;
import com.vellenia.blelibrary.base.impl.BaseDevice;
import com.vellenia.dgkwl.AppTestBase;
import com.vellenia.dgkwl.application.BleApplication;
import com.vellenia.dgkwl.device.ThermometerDevice;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import standin.device.BloodPressureMeter;
import standin.device.Thermometer;

/** The 15 s handshake check of BaseDevice: a device that never sends the challenge is dropped. */
public class DeviceStandInConnectTest extends AppTestBase {

    @Test
    public void deviceWithoutHandshakeIsDroppedAfter15sOneThatAnswersStays() {
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        List<String> drops = new ArrayList<>();
        BleManager2.getInstance(app).registerCallback(new BleCallbackHelper() {
            @Override
            public void disconnectedCallback(String mac, int status) {
                drops.add(mac + " " + status);
            }
        });
        BloodPressureMeter silent = new BloodPressureMeter("C0:00:00:00:00:03");
        silent.setAnswerHandshake(false);
        silent.install(app);
        BleManager2.getInstance(app).connectDevice(silent.getAddress());
        idleFor(14000);
        assertTrue(silent.isConnected());
        assertTrue(drops.isEmpty());
        idleFor(2000);
        // -998 from the check, then the close it causes reports -997.
        assertEquals("[C0:00:00:00:00:03 -998, C0:00:00:00:00:03 -997]", drops.toString());
        assertFalse(silent.isConnected());
        assertTrue(shadowOf(silent.getGatt()).isClosed());

        BloodPressureMeter meter = new BloodPressureMeter("C0:00:00:00:00:01");
        meter.install(app);
        BleManager2.getInstance(app).connectDevice(meter.getAddress());
        idleFor(16000);
        assertTrue(meter.isHandshakeDone());
        assertTrue(meter.isConnected());
        assertFalse(shadowOf(meter.getGatt()).isClosed());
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
            public void getScanDevice(android.bluetooth.BluetoothDevice bluetoothDevice) {
            }
        });
        Thermometer thermometer = new Thermometer("C0:00:00:00:00:04");
        thermometer.install(app);
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice(thermometer.getAddress())).setName(null);
        BleManager2.getInstance(app).connectDevice(thermometer.getAddress());
        idleFor(3000);
        assertEquals(1, connected.size());
        assertTrue(connected.get(0) instanceof ThermometerDevice);
    }
}

package com.vellenia.blelibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothManager;

import com.vellenia.blelibrary.core.BleManager2;
import com.vellenia.blelibrary.core.callbak.BleCallbackHelper;
import com.vellenia.dgkwl.AppTestBase;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import standin.device.BloodPressureMeter;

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
}

package com.vellenia.blelibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.os.Looper;

import com.vellenia.blelibrary.base.impl.BaseDevice;
import com.vellenia.blelibrary.core.BleManager2;
import com.vellenia.dgkwl.AppTestBase;
import com.vellenia.dgkwl.application.BleApplication;
import com.vellenia.dgkwl.device.MeasureDevice;

import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.device.BloodPressureMeter;

/**
 * BleManager2 scans the blood-pressure meter stand-in, connects, passes the handshake and reaches
 * ConnectionSucceed(device, true) through BleApplication; the link then outlives the 15 s check.
 */
public class DeviceStandInConnectTest extends AppTestBase {

    @Test
    public void scansConnectsAndPassesHandshake() {
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BloodPressureMeter meter = new BloodPressureMeter("C0:00:00:00:00:01");
        meter.install(app);

        List<String> events = new ArrayList<>();
        app.setConnectedBack(new BleApplication.ConnectedBack() {
            @Override
            public void ConnectionSucceed(BaseDevice device, boolean isType) {
                events.add("succeed " + isType + " " + (device instanceof MeasureDevice));
                if (isType) {
                    ((MeasureDevice) device).execute("BEB001c28A", null);
                }
            }

            @Override
            public void getScanDevice(BluetoothDevice device) {
                events.add("scan " + device.getName());
                BleManager2.getInstance(app).connectDevice(device.getAddress());
            }
        });

        assertEquals(-1, BleManager2.getInstance(app).scanDevice(true, 0, null, BloodPressureMeter.NAME));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals("[scan FSRKB_BT-001, succeed true true]", events.toString());
        assertTrue(meter.isHandshakeDone());
        // The hello command right after ConnectionSucceed, then the key answering challenge 01..08.
        assertEquals(Arrays.asList("BEB001C28A",
                "AAAA9B3B283CD60E09A494CE08E0CA4C50BEE9EF9BEA58385AB416388053AA14C073FF"), meter.getWrittenHex());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertTrue(meter.isConnected());
        assertFalse(shadowOf(meter.getGatt()).isClosed());
        assertEquals(2, events.size());
    }
}

/*
 * Robolectric tests of StringHexUtils and BleManager2. The hex test converts strings and numbers
 * both ways. The scan tests install a BloodPressureMeter and a Thermometer into the test app,
 * start a name-filtered scan and compare the device names the manager reports through a registered
 * callback. Each scan test first enables the Bluetooth adapter's shadow.
 */
package com.vellenia.blelibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;

import com.vellenia.blelibrary.core.BleManager2;
import com.vellenia.blelibrary.core.callbak.BleCallbackHelper;
import com.vellenia.blelibrary.utils.StringHexUtils;
import com.vellenia.dgkwl.AppTestBase;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import standin.device.BloodPressureMeter;
import standin.device.Thermometer;

/** Library rules the measuring screens rest on: hex frames and the scan name filter. */
public class BleLibraryRulesTest extends AppTestBase {

    @Test
    public void hexFramesAreUpperCaseOutAndAnyCaseIn() {
        // Parsing accepts a lower-case digit, as the trailing f shows, and yields one byte for
        // every two characters.
        assertArrayEquals(new byte[]{(byte) 0xDA, (byte) 0xFA, 0x64, (byte) 0x90, (byte) 0xDA, (byte) 0xAF},
                StringHexUtils.hexStr2Bytes("DAFA6490DAAf"));
        // In this round trip, lower-case input comes back upper-case.
        assertEquals("BEB001C28A", StringHexUtils.Bytes2HexString(StringHexUtils.hexStr2Bytes("BEB001c28A")));
        // Thresholds in tenths as two big-endian bytes, and the readings parsed back unsigned.
        assertEquals("0177", StringHexUtils.ten2SixteenOfTwoByte(375));
        // (int) (36.2f * 10) is 362, that is 0x016A, just as 375 is 0x0177, padded to four digits.
        assertEquals("016A", StringHexUtils.ten2SixteenOfTwoByte((int) (36.2f * 10)));
        // 0x036B = 3*256 + 107 = 875, and 0xCC reads as 204, unsigned rather than as the byte -52.
        assertEquals(875, StringHexUtils.sixteenStr2Ten("036B"));
        assertEquals(204, StringHexUtils.sixteenStr2Ten("CC"));
        // A single digit is not padded.
        assertEquals("A", StringHexUtils.ten2Sixteen(10));
    }

    @Test
    public void scanFilterMatchesWholeOrPartName() {
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        new BloodPressureMeter("C0:00:00:00:00:01").install(app);
        new Thermometer("C0:00:00:00:00:02").install(app);
        BleManager2 manager = BleManager2.getInstance(app);
        final List<String> found = namesFound(manager);

        // With false the filter matches part of a name, so only the device whose name contains
        // 3432 is reported.
        assertEquals(-1, manager.scanDevice(false, 0, null, "3432"));
        idleFor(100);
        assertEquals("[BK3432-GATT]", found.toString());
        found.clear();
        // A whole-name scan does not take a part of a name.
        manager.scanDevice(true, 0, null, "3432");
        idleFor(100);
        assertEquals("[]", found.toString());
        // Whole names for both devices report both devices.
        manager.scanDevice(true, 0, null, BloodPressureMeter.NAME, Thermometer.NAME);
        idleFor(100);
        assertEquals(2, found.size());
    }

    @Test
    public void nameScanRestartedAfter6sWithoutResultsKeepsItsFilter() {
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        BleManager2 manager = BleManager2.getInstance(app);
        final List<String> found = namesFound(manager);
        // The scan starts with no device present, so its first 6 s bring no results.
        manager.scanDevice(true, 0, null, BloodPressureMeter.NAME);
        idleFor(6100);
        // Both devices appear only after the restart, so the list holding only the meter's name
        // shows that the restarted scan kept the filter.
        new Thermometer("C0:00:00:00:00:02").install(app);
        new BloodPressureMeter("C0:00:00:00:00:01").install(app);
        idleFor(100);
        assertEquals("[" + BloodPressureMeter.NAME + "]", found.toString());
    }

    /** The names of the devices the manager's scans report, in order. */
    private static List<String> namesFound(BleManager2 manager) {
        final List<String> found = new ArrayList<>();
        // Registered on the BleManager2 singleton, the list fills as scan results arrive.
        manager.registerCallback(new BleCallbackHelper() {
            @Override
            public void scanDeviceCallBack(BluetoothDevice device, int rssi, byte[] scanRecord, ScanResult result) {
                found.add(device.getName());
            }
        });
        return found;
    }
}

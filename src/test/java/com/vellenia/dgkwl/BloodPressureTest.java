package com.vellenia.dgkwl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.vellenia.dgkwl.activity.MainActivity;
import com.vellenia.dgkwl.view.MySeekbar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

import standin.device.BloodPressureMeter;

public class BloodPressureTest extends AppTestBase {

    private BloodPressureMeter meter;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /** Logged in, the meter switched on, the screen opened and connected to the meter. */
    private String openConnected(BloodPressureMeter device) {
        long t0 = System.currentTimeMillis();
        String phone = newPhone();
        login(phone, "secret1");
        bluetoothReady();
        meter = device;
        meter.install(app);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        System.err.println("T setup " + (System.currentTimeMillis() - t0));
        waitFor(() -> text(R.id.time_text).equals(app.getString(R.string.no_records)));
        System.err.println("T list " + (System.currentTimeMillis() - t0));
        idleFor(1500);
        System.err.println("T conn " + (System.currentTimeMillis() - t0));
        assertTrue(meter.isConnected());
        assertEquals(app.getString(R.string.key_measure), seekbar().getTitleText());
        return server.members(phone).get(0).get("UID").toString();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private MySeekbar seekbar() {
        return activity.findViewById(R.id.mySeekbar);
    }

    /** Touches the centre of the ring, where its title is drawn. */
    private void tapRing() {
        MySeekbar bar = seekbar();
        float x = bar.getMeasuredWidth() / 2f;
        float y = bar.getMeasuredHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        bar.dispatchTouchEvent(down);
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void measuresAndUploadsForCurrentMember() {
        String uid = openConnected((BloodPressureMeter) new BloodPressureMeter("C0:00:00:00:00:01")
                .measurement(100, 60, 90, 120).result(120, 80, 72));
        meter.clearWrites();
        tapRing();
        idleFor(50);
        assertEquals("BEB001C036", meter.getWrittenHex().get(0));
        idleFor(350);
        assertEquals(41, seekbar().getProgress());
        idleFor(200);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        waitFor(() -> server.records(uid, "heartRate").size() == 1);
        List<Map<String, Object>> bp = server.records(uid, "bloodPressure");
        assertEquals(1, bp.size());
        System.out.println(bp + " " + server.records(uid, "heartRate"));
    }
}

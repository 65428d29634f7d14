/*
 * Tests for the thermometer MainActivity, run with a Thermometer device object installed on the
 * app and with the test server from AppTestBase. open() logs in once per test through account(),
 * can switch Bluetooth on and install a device that reports thresholds and a first reading, builds
 * the screen, and waits until the latest record time is shown. The phone, uid, device and screen
 * fields are shared by the helpers. reading() pushes a temperature, stable() makes the next
 * in-range reading count as held for a minute, and alarm(), sounding() and uploads() read the
 * warning dialog, the alarm player and the server's temperature records.
 */
package com.vellenia.dgkwl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.vellenia.dgkwl.activity.MemberActivity;
import com.vellenia.dgkwl.activity.WebViewActivity;
import com.vellenia.dgkwl.thermometer.activity.HistoryActivity;
import com.vellenia.dgkwl.thermometer.activity.MainActivity;
import com.vellenia.dgkwl.uitl.SharedPreferencesUtil;
import com.vellenia.dgkwl.view.ColorSeekBarView;
import com.zhy.http.okhttp.OkHttpUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCanvas.TextHistoryEvent;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;

import standin.device.Thermometer;

/** The thermometer screen with the BK3432-GATT stand-in and the backend stand-in. */
public class ThermometerTest extends AppTestBase {

    /**
     * JUnit makes a new instance for each test, so this is null at the start of every test until
     * account() sets it.
     */
    private String phone;
    private String uid;
    private Thermometer device;
    private MainActivity screen;

    @Before
    public void setUpSound() {
        // ShadowMediaPlayer needs media info for any data source it plays. Here each source gets a
        // 1000 ms duration and no preparation delay, so the alarm sound can start at once.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** Logs in, opens the screen (with the device on: it scans and connects) and waits for the latest record. */
    private void open(boolean withDevice) {
        // Tests that seed records call account() before open(), so the login is not repeated and
        // uid stays the member the records were added for.
        if (phone == null) {
            account();
        }
        if (withDevice) {
            bluetoothReady();
            // The device reports a high of 37.0 and a low of 35.8, as the threshold assertions
            // below show, and a first reading of 36.8 with a battery value of 875, shown as 87.5%.
            device = (Thermometer) new Thermometer("C0:00:00:00:00:02").thresholds(37.0f, 35.8f)
                    .reading(36.8f, 875).install(app);
        }
        screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Gives the scan and connection time to finish on the looper.
        idleFor(2000);
        // Any text at all, a time or "No records", means the latest record request has been
        // answered.
        waitFor(() -> text(R.id.time_text).length() > 0);
    }

    private void account() {
        phone = newPhone();
        login(phone, "secret1");
        uid = (String) server.members(phone).get(0).get("UID");
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void reading(float celsius) {
        // sendTemperature returns false if the reading was not delivered, which fails the test.
        // The battery value stays at 875.
        assertTrue(device.sendTemperature(celsius, 875));
        idleFor(50);
    }

    /** In-range readings for over a minute: stands the clock back instead of waiting. */
    private void stable() {
        // Moves the start of the in-range run 61000 ms back, past the 60000 ms of a minute, so the
        // in-range 36.5 sent next counts as stable.
        ReflectionHelpers.setField(screen, "firstStableTime", System.currentTimeMillis() - 61000);
        reading(36.5f);
    }

    private Dialog alarm() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Only the newest dialog counts, and null is returned when there is none or it has been
        // dismissed.
        return d != null && d.isShowing() ? d : null;
    }

    private boolean sounding() {
        MediaPlayer player = ReflectionHelpers.getField(screen, "mediaPlayer");
        // The player is null until an alarm has first sounded.
        return player != null && player.isPlaying();
    }

    private List<Map<String, Object>> uploads(String member) {
        return server.records(member, "temperature");
    }

    private void waitForRequests() {
        // Both running and queued calls on the shared OkHttp client must reach zero, so every
        // upload the screen started has reached the server before the records are read.
        waitFor(() -> OkHttpUtils.getOkHttpClient().dispatcher().runningCallsCount() == 0
                && OkHttpUtils.getOkHttpClient().dispatcher().queuedCallsCount() == 0);
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Rethrown as an AssertionError so an interrupted sleep fails the test without a
            // checked exception.
            throw new AssertionError(e);
        }
    }

    /** A finger on the bar at a progress value (the track runs from x = 100 to width - 50). */
    private void touch(int id, float progress) {
        View bar = screen.findViewById(id);
        // Maps progress onto the track from 100 to width - 50. For a 1150 px bar the track is 1000
        // px, so progress 25.5 gives x = 100 + 255 = 355.
        float x = 100 + progress * (bar.getWidth() - 150) / 100;
        // A single ACTION_DOWN with no UP is enough for the assertions that follow.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, x, 10, 0));
        idleFor(100);
    }

    @Test
    public void connectsShowsDeviceThresholdsLiveTemperatureAndBattery() {
        open(true);
        // The first and last commands the app wrote to the device, compared as hex strings.
        assertEquals("AAF5000000000000000000", device.getWrittenHex().get(0));
        assertEquals("AAF1010000000000000000", device.lastWrittenHex());
        // Device thresholds 35.8 / 37.0 on the bars (34..42 over 0..100) and stored.
        assertEquals(22, ((ColorSeekBarView) screen.findViewById(R.id.low_seekbar)).getProgress());
        // 35.8 gives (35.8 - 34) * 12.5 = 22.5 and 37.0 gives 37.5, and the bars show 22 and 37,
        // so the fraction is dropped.
        assertEquals(37, ((ColorSeekBarView) screen.findViewById(R.id.high_seekbar)).getProgress());
        // The device's high threshold is stored under hiValue, and 0f is read back when nothing is
        // stored.
        assertEquals(37.0f, (float) SharedPreferencesUtil.getData(app, "hiValue", 0f), 0);
        // The drawn text is also the failure message, so a mismatch shows what the bar drew.
        assertTrue(drawn(screen.findViewById(R.id.mySeekbar)), drawn(screen.findViewById(R.id.mySeekbar)).contains("36.8"));
        assertEquals("87.5%", text(R.id.menu_power_tv));
    }

    @Test
    public void thresholdBarsAreSentToTheDevice() {
        open(true);
        // 25.5 maps to 34 + 25.5 * 0.08 = 36.04 and 50.5 to 38.04, and the device receives 36.0
        // and 38.0.
        touch(R.id.low_seekbar, 25.5f);
        touch(R.id.high_seekbar, 50.5f);
        assertEquals(36.0f, device.getLow(), 0);
        assertEquals(38.0f, device.getHigh(), 0);
        assertTrue(device.getWrittenHex().contains("AAF4016800000000000000"));
        // A new high threshold set from the bar replaces the stored hiValue.
        assertEquals(38.0f, (float) SharedPreferencesUtil.getData(app, "hiValue", 0f), 0);
        // The label bubble is centred over the touched place.
        View high = screen.findViewById(R.id.high_seekbar);
        // The canvas records the text the bar draws, and the first text drawn is taken as the
        // label.
        Canvas canvas = new Canvas(Bitmap.createBitmap(high.getWidth(), 150, Bitmap.Config.ARGB_8888));
        high.draw(canvas);
        TextHistoryEvent label = shadowOf(canvas).getDrawnTextEvent(0);
        Rect bounds = new Rect();
        label.paint.getTextBounds(label.text, 0, label.text.length(), bounds);
        // The label's centre, its x plus half its text width, must lie within 2 px of the touched
        // x.
        assertEquals(100 + 50.5f * (high.getWidth() - 150) / 100, label.x + bounds.width() / 2f, 2);
    }

    @Test
    public void alarmOnlyOnceStableSoundsUntilStoppedOrNormal() {
        open(true);
        reading(37.2f);                  // above the device's 37.0 but not stable yet: silent
        assertNull(alarm());
        assertFalse(sounding());

        // The backdated 36.5 completes a stable minute, so the 37.2 that follows raises the high
        // alarm.
        stable();
        reading(37.2f);
        assertEquals(screen.getString(R.string.thermometer_hig_value),
                ((TextView) alarm().findViewById(R.id.warn_content_tv)).getText().toString());
        assertTrue(sounding());
        stable();                        // back to normal for a minute: dialog and sound end
        assertNull(alarm());
        assertFalse(sounding());

        reading(35.0f);                  // low alarm, stopped by the user
        assertTrue(sounding());
        // The stop button closes the dialog and silences the player.
        alarm().findViewById(R.id.ok_buttton1).performClick();
        assertNull(alarm());
        assertFalse(sounding());
        stable();                        // the stop holds for that excursion only
        reading(35.0f);
        assertTrue(sounding());
    }

    @Test
    public void uploadsAStableReadingOncePerMinuteAbnormalAlways() {
        open(true);
        reading(36.6f);                  // not stable: nothing sent
        // Where the current wall-clock minute stands, in milliseconds.
        long second = System.currentTimeMillis() % 60000;
        if (second > 50000) {
            // For example, at 55000 ms into a minute it sleeps 5500 ms, landing 500 ms into the
            // next minute, so the readings below share one minute.
            sleep(60500 - second);       // the readings below fall in one clock minute
        }
        stable();                        // 36.5 sent
        waitFor(() -> uploads(uid).size() == 1);
        reading(36.7f);                  // same minute: not sent
        // 37.3 is above the device's 37.0 high, so it is sent at level 1 even within the same
        // minute.
        reading(37.3f);                  // high: sent
        waitForRequests();
        List<Map<String, Object>> sent = uploads(uid);
        assertEquals(2, sent.size());
        assertEquals(36.5, ((Number) sent.get(0).get("tempValue")).doubleValue(), 0.01);
        assertEquals(0, sent.get(0).get("level"));
        assertEquals(1, sent.get(1).get("level"));
        // The display shows the latest reading, not the last upload.
        assertEquals("Temperature 37.3°C", text(R.id.wendu_value));
    }

    @Test
    public void misplacementAndDisconnectWarnAfterFiveMinutes() {
        open(true);
        reading(30.0f);
        // 299000 ms is one second short of five minutes, so an out-of-place reading of 30.0 has
        // not yet raised a warning.
        idleFor(299000);
        assertNull(alarm());
        reading(36.6f);                  // back in place: the warning is called off
        idleFor(2000);
        assertNull(alarm());
        reading(43.0f);
        // A full 300000 ms of 43.0 raises the placement warning with sound.
        idleFor(300000);
        assertEquals(screen.getString(R.string.device_potion_warn),
                ((TextView) alarm().findViewById(R.id.warn_content_tv)).getText().toString());
        assertTrue(sounding());
        alarm().findViewById(R.id.ok_buttton1).performClick();

        reading(36.6f);
        device.powerOff();
        idleFor(100);
        // The phone's Bluetooth goes off too: the app's rescans (a real half second each) stop.
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(false);
        // Five minutes without the device raises the disconnect warning.
        idleFor(300000);
        assertEquals(screen.getString(R.string.device_disconn),
                ((TextView) alarm().findViewById(R.id.warn_content_tv)).getText().toString());
        assertTrue(sounding());
    }

    @Test
    public void celsiusToFahrenheitDisplay() {
        assertEquals(97.7f, MainActivity.getCtoF(36.55f), 0);   // truncated, not rounded
        assertEquals(96.8f, MainActivity.getCtoF(36.0f), 0);    // exact tenths stay exact
        assertEquals(2.7f, MainActivity.getCtoFStup(1.5f), 0);  // a difference: no +32
        assertEquals(-5.4f, MainActivity.getCtoFStup(-3.0f), 0);

        // Switches the display to Fahrenheit, as the °F texts below show.
        SharedPreferencesUtil.saveUnit(app, false);
        account();
        // 36.8 °C is 98.24 °F, shown as 98.2. The low bar's 35.8 is 96.44 °F, shown as 96.4.
        server.addTemperature(uid, 36.8, 0, "2024-05-01 08:30:00");
        open(true);
        assertEquals("Temperature 98.2°F", text(R.id.wendu_value));
        assertTrue(drawn(screen.findViewById(R.id.low_seekbar)), drawn(screen.findViewById(R.id.low_seekbar)).contains("96.4°F"));
        assertTrue(drawn(screen.findViewById(R.id.mySeekbar)), drawn(screen.findViewById(R.id.mySeekbar)).contains("98.2"));
    }

    @Test
    public void latestTemperatureOfTheFirstMemberRefreshAndHistory() {
        account();
        server.addTemperature(uid, 36.9, 0, "2024-05-01 08:30:00");
        // No device is installed here, so the screen only loads the latest record from the server.
        screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The server's full timestamp is shown as month-day and hours-minutes.
        waitFor(() -> text(R.id.time_text).equals("05-01 08:30"));
        // The first member, the holder, is shown by the name "Me".
        assertEquals("Me", text(R.id.name_text));
        assertEquals("Temperature 36.9°C", text(R.id.wendu_value));

        server.addTemperature(uid, 37.1, 1, "2024-05-01 09:00:00");
        ((SmartRefreshLayout) screen.findViewById(R.id.refreshLayout)).autoRefresh();
        waitFor(() -> text(R.id.time_text).equals("05-01 09:00"));
        assertEquals("Temperature 37.1°C", text(R.id.wendu_value));

        screen.findViewById(R.id.blood_arrows).performClick();
        Intent history = shadowOf(screen).getNextStartedActivity();
        assertEquals(HistoryActivity.class.getName(), history.getComponent().getClassName());
        // The history screen is opened for the member currently shown.
        assertEquals(uid, history.getStringExtra("userId"));
    }

    @Test
    public void measureForAnotherMember() {
        open(true);
        // Anna is added after the screen opened and is picked up when the member list loads.
        String other = server.addMember(phone, "Anna", 30, 0);
        screen.findViewById(R.id.substitution_text).performClick();
        Intent pick = shadowOf(screen).getNextStartedActivity();
        MemberActivity members = Robolectric.buildActivity(MemberActivity.class, pick).setup().get();
        RecyclerView list = members.findViewById(R.id.recycleview);
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        idleFor(100);
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.qiehuan_rel).performClick();
        // The picker's result is handed to the screen by hand through receiveResult, using the
        // code and intent the member screen set.
        shadowOf(screen).receiveResult(pick, shadowOf(members).getResultCode(), shadowOf(members).getResultIntent());
        // Anna has no temperature records, so the screen shows "No records" for her.
        waitFor(() -> text(R.id.time_text).equals("No records"));
        assertEquals("Anna", text(R.id.name_text));
        // Back from calibration with OK (as after a unit change): Anna stays the one measured.
        screen.findViewById(R.id.menu_jiaozhun_ll).performClick();
        // Handing back RESULT_OK with no data must not switch the screen back to the holder.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK, null);
        waitForRequests();
        assertEquals("Anna", text(R.id.name_text));

        stable();
        waitFor(() -> uploads(other).size() == 1);
        // The stable reading is uploaded under Anna's id and none under the holder's.
        assertEquals(0, uploads(uid).size());
    }

    @Test
    public void drawerItems() {
        // Without a device the screen has nothing to connect to.
        open(false);
        assertTrue(text(R.id.version_tv).endsWith(" 1.0.0"));

        screen.findViewById(R.id.menu_jiaozhun_ll).performClick();   // no device: no calibration
        assertEquals("No device", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());
        int[] items = {R.id.menu_tip_ll, R.id.menu_optor_ll, R.id.menu_about_ll};
        // Paired by index with items: the tip item opens web type 4, the optor item 3 and the
        // about item 6. The -1 default makes a missing extra fail the check.
        int[] types = {4, 3, 6};
        for (int i = 0; i < items.length; i++) {
            screen.findViewById(items[i]).performClick();
            Intent web = shadowOf(screen).getNextStartedActivity();
            assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
            assertEquals(types[i], web.getIntExtra("web_type", -1));
        }
    }
}

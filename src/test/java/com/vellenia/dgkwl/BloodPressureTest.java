/*
 * Drives the blood-pressure MainActivity against a BloodPressureMeter installed into the app and
 * the shared BackendServer. openConnected scripts the meter's measurement and result, lets the
 * screen scan and connect by itself, checks the first write and then clears the write log, so each
 * test sees only the writes its own taps cause. Tests tap the ring, move the looper with idleFor
 * so the meter's frames arrive, and then read the ring's progress and title, the result dialog,
 * the records uploaded and the latest values shown. Picking and deleting members runs through
 * MemberActivity, whose result is handed back to the main screen by hand, and the drawer is
 * stepped frame by frame because nothing draws.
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
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.vellenia.dgkwl.activity.FadebackActivity;
import com.vellenia.dgkwl.activity.HistoryActivity;
import com.vellenia.dgkwl.activity.MainActivity;
import com.vellenia.dgkwl.activity.MemberActivity;
import com.vellenia.dgkwl.uitl.SharedPreferencesUtil;
import com.vellenia.dgkwl.uitl.ToastUtils;
import com.vellenia.dgkwl.view.ColorSeekBarView;
import com.vellenia.dgkwl.view.MySeekbar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.device.BloodPressureMeter;

/** The blood-pressure screen with the FSRKB_BT-001 stand-in and the backend stand-in. */
public class BloodPressureTest extends AppTestBase {

    /**
     * Every text given to the app's single toast, in order; needed because one reused toast keeps
     * only its latest text.
     */
    private final List<String> toasts = new ArrayList<>();
    private BloodPressureMeter meter;
    private MainActivity activity;
    private String phone;

    /** Logged in; the screen opened with its member list and latest values loaded. */
    private String open() {
        // phone is kept in a field because the member tests add members to the same account later.
        phone = newPhone();
        login(phone, "secret1");
        // ToastUtils reuses one toast: record every text it is given.
        ReflectionHelpers.setStaticField(ToastUtils.class, "toast", new Toast(app) {
            @Override
            public void setText(CharSequence s) {
                toasts.add(s.toString());
                super.setText(s);
            }
        });
        // The toast must be replaced before the screen is built, or its first toasts would be
        // missed.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // time_text gets text once the screen has loaded the latest values.
        waitFor(() -> !text(R.id.time_text).isEmpty());
        // The UID of the first member the server lists for the account is what records are
        // uploaded under unless another member is picked.
        return server.members(phone).get(0).get("UID").toString();
    }

    /** The same with the meter switched on: the screen scans and connects by itself. */
    private String openConnected(int high, int low, int pulse, int... steps) {
        bluetoothReady();
        meter = new BloodPressureMeter("C0:00:00:00:00:01").measurement(100, steps).result(high, low, pulse);
        // Installed before open(), so the meter is already there when the screen starts its scan.
        meter.install(app);
        String uid = open();
        // 1.5 s of looper time covers the scan and the connection.
        idleFor(1500);
        assertTrue(meter.isConnected());
        // Only the first write after connecting is checked; clearWrites then empties the log.
        assertEquals("BEB001C28A", meter.getWrittenHex().get(0));
        // The ring's title turns to key_measure once a meter is connected.
        assertEquals(app.getString(R.string.key_measure), ring().getTitleText());
        meter.clearWrites();
        return uid;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private MySeekbar ring() {
        return activity.findViewById(R.id.mySeekbar);
    }

    /** A finger on the centre of the ring, where its start/stop title is drawn. */
    private void tapRing() {
        // DOWN and UP at the same point and time, at the ring's centre, so the view sees one tap
        // on its title.
        float x = ring().getMeasuredWidth() / 2f;
        float y = ring().getMeasuredHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        ring().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        ring().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    private boolean locked() {
        for (int id : new int[]{R.id.left_text, R.id.title_text, R.id.right_text, R.id.blood_arrows,
                R.id.heart_rate_arrows, R.id.substitution_text}) {
            // All six controls must agree on being clickable, or the check fails at once; locked
            // means none can be clicked.
            assertEquals(activity.findViewById(R.id.left_text).isClickable(), activity.findViewById(id).isClickable());
        }
        return !activity.findViewById(R.id.left_text).isClickable();
    }

    /**
     * Triggers the screen's refresh as a pull would, reloading the latest values from the server.
     */
    private void refresh() {
        ((RefreshLayout) activity.findViewById(R.id.refreshLayout)).autoRefresh();
    }

    private static String dialogText(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void measuresShowsResultAndUploadsForCurrentMember() {
        String uid = openConnected(120, 80, 72, 60, 90, 120);
        // Before any measurement the value shows no_records.
        assertEquals(app.getString(R.string.no_records), text(R.id.pressure_high_value));
        tapRing();
        idleFor(50);
        // A tap writes exactly one command, and the controls lock while measuring.
        assertEquals("[BEB001C036]", meter.getWrittenHex().toString());
        assertTrue(locked());
        // By 300 ms all three steps 60, 90 and 120 have arrived, so the bar stands at 120 / 3 + 1
        // = 41.
        idleFor(300);
        // Each pressure frame sets the value and moves the bar one step past pressure / 3.
        assertEquals(41, ring().getProgress());
        idleFor(100);
        // The result frame follows the steps and opens the result dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("120", dialogText(dialog, R.id.pressure_high_value));
        assertEquals("80", dialogText(dialog, R.id.pressure_low_value));
        assertTrue(dialogText(dialog, R.id.heart_rate_value).contains("72"));
        // 120 over 80 falls in the normal band, so the bar in the dialog sits at 50.
        assertEquals(50, ((ColorSeekBarView) dialog.findViewById(R.id.heartbeat_seekbar)).getProgress());
        // Both uploads are waited for together, because each may arrive first.
        waitFor(() -> server.records(uid, "heartRate").size() == 1 && server.records(uid, "bloodPressure").size() == 1);
        Map<String, Object> bp = server.records(uid, "bloodPressure").get(0);
        assertEquals(120, bp.get("highValue"));
        assertEquals(80, bp.get("lowValue"));
        assertEquals(3, bp.get("level"));
        assertEquals(72, server.records(uid, "heartRate").get(0).get("rate"));

        // Confirming closes the dialog, unlocks the controls, empties the ring and shows the new
        // values on the screen.
        dialog.findViewById(R.id.ok_buttton1).performClick();
        waitFor(() -> text(R.id.pressure_high_value).equals("120"));
        assertFalse(dialog.isShowing());
        assertFalse(locked());
        assertEquals(0, ring().getProgress());
        assertEquals("80", text(R.id.pressure_low_value));
        assertTrue(text(R.id.heart_rate_value_time).startsWith("72"));
    }

    @Test
    public void errorFrameShowsItsMessage() {
        openConnected(120, 80, 72, 60);
        // The meter answers the next measurement with error 2, whose message is err2.
        meter.error(2);
        tapRing();
        idleFor(300);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.err2), dialogText(dialog, R.id.hint_message));
        // The error dialog uses ok_buttton, not the ok_buttton1 of the result dialog.
        dialog.findViewById(R.id.ok_buttton).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(locked());
        assertEquals(app.getString(R.string.key_measure), ring().getTitleText());
    }

    @Test
    public void stopEndsTheMeasurement() {
        String uid = openConnected(120, 80, 72, 60, 90, 120);
        tapRing();
        // After 150 ms the meter is still measuring; a second tap must write a second command and
        // stop it.
        idleFor(150);
        assertTrue(meter.isMeasuring());
        tapRing();
        idleFor(50);
        assertEquals("[BEB001C036, BEB001C168]", meter.getWrittenHex().toString());
        assertFalse(meter.isMeasuring());
        assertFalse(locked());
        assertEquals(0, ring().getProgress());
        // A further second of looper time shows no dialog and nothing uploaded, so a stopped
        // measurement gives no result.
        idleFor(1000);
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(server.records(uid, "bloodPressure").isEmpty());
    }

    @Test
    public void droppedLinkWarnsScansAndReconnects() {
        openConnected(120, 80, 72, 60);
        tapRing();
        idleFor(50);
        assertTrue(locked());
        // Dropping the link mid-measurement must warn, unlock the controls, show un_device and
        // start one scan.
        meter.powerOff();
        idleFor(100);
        // Checked in the recorded list, since later toasts may have replaced this text on the
        // shared toast.
        assertTrue(toasts.toString(), toasts.contains(app.getString(R.string.disconnect_bluetooth)));
        assertFalse(locked());
        assertEquals(app.getString(R.string.un_device), ring().getTitleText());
        BluetoothLeScanner scanner = app.getSystemService(BluetoothManager.class).getAdapter().getBluetoothLeScanner();
        assertEquals(1, shadowOf(scanner).getActiveScans().size());
        // Once the meter is back, the running scan finds it and the screen connects again and
        // writes its first command anew.
        meter.powerOn();
        idleFor(1500);
        assertTrue(meter.isConnected());
        // contains, not an index, because the log was not cleared and holds the writes from before
        // the drop.
        assertTrue(meter.getWrittenHex().contains("BEB001C28A"));
        tapRing();
        idleFor(50);
        assertEquals("BEB001C036", meter.lastWrittenHex());
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void latestValuesShowRefreshAndGradeTheLevel() {
        // The unit chosen on the thermometer side; this screen's ring has no temperature title.
        SharedPreferencesUtil.saveUnit(app, false);
        // The unit is stored only to show this screen draws fine with either choice.
        String uid = open();
        assertEquals(app.getString(R.string.no_records), text(R.id.heart_rate_value_time));
        // A reading added on the server shows only after a refresh.
        server.addBloodPressure(uid, 118, 76, 3, 66, "2024-03-05 08:30:00");
        refresh();
        waitFor(() -> text(R.id.pressure_high_value).equals("118"));
        // The time is shown as month-day hour:minute, without the year or seconds.
        assertEquals("03-05 08:30", text(R.id.time_text));
        assertEquals("76", text(R.id.pressure_low_value));
        assertTrue(text(R.id.pressure_value).contains("118 / 76"));
        // Sizes in pixels as the dimensions give them, on a dense screen.
        assertEquals(app.getResources().getDimension(R.dimen.dp_9), ((TextView) activity.findViewById(R.id.pressure_high_value)).getTextSize(), 0.01f);
        // The pulse leads the heart-rate text, and the refresh indicator must have stopped.
        assertTrue(text(R.id.heart_rate_value_time).startsWith("66"));
        assertFalse(((SwipeRefreshLayout) activity.findViewById(R.id.refreshLayout)).isRefreshing());

        // The level rule (Calculate): high, low -> bar position 16 low, 50 normal, 100 high.
        ColorSeekBarView bar = activity.findViewById(R.id.heartbeat_seekbar);
        // Each case is high, low and the bar position the level rule gives; 140/90 still counts as
        // normal, so the bounds are inclusive, while 89 or 59 gives 16 and 141 or 91 gives 100.
        int[][] cases = {{120, 80, 50}, {90, 60, 50}, {140, 90, 50}, {89, 70, 16}, {120, 59, 16},
                {141, 80, 100}, {120, 91, 100}};
        for (int i = 0; i < cases.length; i++) {
            int[] c = cases[i];
            // Each reading is one minute after the one before, 08:40 to 08:46, so every new one is
            // the latest.
            server.addBloodPressure(uid, c[0], c[1], 0, 70, "2024-03-05 08:4" + i + ":00");
            refresh();
            // Both values are waited for because several cases share the same high value.
            waitFor(() -> text(R.id.pressure_high_value).equals(c[0] + "") && text(R.id.pressure_low_value).equals(c[1] + ""));
            assertEquals(c[0] + "/" + c[1], c[2], bar.getProgress());
        }
        // Draws the whole screen into a bitmap of its own size; there is no assertion, so this
        // fails only if drawing throws.
        View screen = activity.getWindow().getDecorView();
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** The member screen the last click started, with its list of count members loaded. */
    private ActivityController<MemberActivity> memberScreen(Intent intent, int count) {
        // Built from the intent the main screen started, so it runs in the mode that intent asks
        // for.
        ActivityController<MemberActivity> members = Robolectric.buildActivity(MemberActivity.class, intent).setup();
        RecyclerView list = members.get().findViewById(R.id.recycleview);
        // Waits for the server's member list, then idles so the rows are laid out and have view
        // holders.
        waitFor(() -> list.getAdapter().getItemCount() == count);
        idleFor(100);
        return members;
    }

    private View row(ActivityController<MemberActivity> members, int position) {
        // findViewHolderForAdapterPosition returns a holder only for a row already laid out, which
        // memberScreen waited for.
        return ((RecyclerView) members.get().findViewById(R.id.recycleview)).findViewHolderForAdapterPosition(position).itemView;
    }

    private void assertHistoryOpensFor(String uid, String name) {
        // Both arrows must open the history for the same member.
        for (int arrow : new int[]{R.id.blood_arrows, R.id.heart_rate_arrows}) {
            activity.findViewById(arrow).performClick();
            Intent history = shadowOf(activity).getNextStartedActivity();
            assertEquals(HistoryActivity.class.getName(), history.getComponent().getClassName());
            assertEquals(uid, history.getStringExtra("userId"));
            assertEquals(name, history.getStringExtra("name"));
        }
    }

    /** Measure for another member: the member screen it opens, with its second row picked. */
    private ActivityController<MemberActivity> pickSecondMember() {
        // substitution_text starts the member screen for a result; the pick then goes back by
        // hand.
        activity.findViewById(R.id.substitution_text).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        ActivityController<MemberActivity> members = memberScreen(pick.intent, 2);
        row(members, 1).performClick();
        // receiveResult hands the member screen's result intent to the main screen as the system
        // would.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(members.get()).getResultIntent());
        return members;
    }

    /** A tap on the ring, then the measurement's pressure and heart rate uploaded for uid. */
    private void measureUploadedFor(String uid) {
        tapRing();
        idleFor(200);
        waitFor(() -> server.records(uid, "bloodPressure").size() == 1 && server.records(uid, "heartRate").size() == 1);
    }

    @Test
    public void measuresForAnotherMemberAndOpensTheirHistory() {
        String ownUid = openConnected(130, 85, 70);
        // Added after the screen opened, so the member screen's own load must list two members.
        String annUid = server.addMember(phone, "Ann", 30, 0);

        ActivityController<MemberActivity> members = pickSecondMember();
        // In pick mode the add button is hidden, the member screen finishes after the pick, and
        // the main screen shows the picked name.
        assertEquals(View.GONE, members.get().findViewById(R.id.add_button).getVisibility());
        assertTrue(members.get().isFinishing());
        assertEquals("Ann", text(R.id.name_text));

        measureUploadedFor(annUid);
        assertEquals(130, server.records(annUid, "bloodPressure").get(0).get("highValue"));
        // The measurement belongs only to the picked member; nothing is uploaded for the account's
        // own member.
        assertTrue(server.records(ownUid, "bloodPressure").isEmpty());
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_buttton1).performClick();
        assertHistoryOpensFor(annUid, "Ann");
    }

    @Test
    public void deletingTheChosenMemberMakesOneselfChosenForUploadAndHistory() {
        String ownUid = openConnected(130, 85, 70);
        String annUid = server.addMember(phone, "Ann", 30, 0);
        pickSecondMember();

        // right_text opens the member screen for managing rather than picking.
        activity.findViewById(R.id.right_text).performClick();
        ShadowActivity.IntentForResult manage = shadowOf(activity).getNextStartedActivityForResult();
        ActivityController<MemberActivity> members = memberScreen(manage.intent, 2);
        TextView edit = members.get().findViewById(R.id.right_text);
        // The first click on the edit text enters edit mode; selecting the second row and clicking
        // again deletes it, and the wait ends when the server holds one member.
        edit.performClick();
        idleFor(100);
        row(members, 1).findViewById(R.id.select_image).performClick();
        edit.performClick();
        waitFor(() -> server.members(phone).size() == 1);
        idleFor(100);
        // The result goes back after the delete, so the main screen learns its picked member is
        // gone.
        shadowOf(activity).receiveResult(manage.intent, Activity.RESULT_OK, shadowOf(members.get()).getResultIntent());
        // The main screen falls back to the oneself member, shown by the oneself text.
        waitFor(() -> text(R.id.name_text).equals(app.getString(R.string.oneself)));

        measureUploadedFor(ownUid);
        assertTrue(server.records(annUid, "bloodPressure").isEmpty());
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_buttton1).performClick();
        // History for the own member carries an empty name.
        assertHistoryOpensFor(ownUid, "");
    }

    @Test
    public void drawerOpensWithVersionAndFeedback() {
        open();
        // left_text opens the drawer; slide then runs the opening frames.
        activity.findViewById(R.id.left_text).performClick();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        slide(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        // The version line is the version label followed by V1.0.0.
        assertEquals(app.getString(R.string.version) + "V1.0.0", text(R.id.version_tv));
        activity.findViewById(R.id.menu_feedback_ll).performClick();
        assertEquals(FadebackActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        slide(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
    }

    /** Nothing draws here: steps the drawer's slide as frames would. */
    private void slide(DrawerLayout drawer) {
        // 40 frames of 16 ms give 640 ms of looper time, with computeScroll called each frame as
        // drawing would.
        for (int i = 0; i < 40; i++) {
            idleFor(16);
            drawer.computeScroll();
        }
    }
}

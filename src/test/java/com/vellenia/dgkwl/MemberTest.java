/*
 * Robolectric tests that drive MemberActivity against the test server from AppTestBase. Each test
 * logs in a new phone number, seeds members on the server, builds the activity with intent extras
 * and waits until the RecyclerView holds the expected rows. It then clicks views and checks row
 * texts, toasts, dialogs, the server's member list and the activity result. The list helpers lay
 * the RecyclerView out by hand so that view holders exist for position lookups. fillAddDialog
 * opens the add dialog through the add button and is shared by the add, icon, wheel and validation
 * tests. Row 0 is expected to be the account holder, with server members after it.
 */
package com.vellenia.dgkwl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.vellenia.backstage.entity.clientUserInfo;
import com.vellenia.dgkwl.activity.MemberActivity;
import com.vellenia.dgkwl.view.CycleWheelView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;

/** The family member list, add, delete and pick. */
public class MemberTest extends AppTestBase {

    /**
     * Sets the component on the caller's intent, so callers only supply extras. setup() runs
     * create through resume, so the list request has already started when this returns.
     */
    private MemberActivity open(Intent intent) {
        intent.setClass(app, MemberActivity.class);
        return Robolectric.buildActivity(MemberActivity.class, intent).setup().get();
    }

    private static RecyclerView list(Activity a) {
        RecyclerView rv = a.findViewById(R.id.recycleview);
        // Robolectric makes no real layout pass, so the list is measured and laid out by hand at
        // 1080x1920. Without this, findViewHolderForAdapterPosition finds no bound holders. Each
        // call lays out again, so rows that arrived since the last call get bound too.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        return rv;
    }

    private static View item(Activity a, int i) {
        // Throws NullPointerException if row i has no bound holder, so callers first wait with
        // waitForItems.
        return list(a).findViewHolderForAdapterPosition(i).itemView;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private void waitForItems(final Activity a, final int n) {
        // Both the adapter count and a bound holder for the last row n - 1 are required. The count
        // alone can be right before a layout has bound that row, and item() would then fail.
        waitFor(() -> list(a).getAdapter().getItemCount() == n && list(a).findViewHolderForAdapterPosition(n - 1) != null);
    }

    @Test
    public void listShowsHolderFirstThenMembersWithLastRecordOfTheScreensKind() {
        String phone = newPhone();
        login(phone, "secret1");
        String uid = server.addMember(phone, "Anna", 30, 0);
        server.addBloodPressure(uid, 120, 80, 3, 70, "2024-05-01 08:30:00");

        // Anna's only record is a blood pressure reading, and this screen shows its time, so the
        // extra set to false selects that kind of record.
        MemberActivity bp = open(new Intent().putExtra("isChang", false));
        waitForItems(bp, 2);
        assertEquals(app.getString(R.string.oneself), text(item(bp, 0), R.id.name_text));
        assertEquals(app.getString(R.string.no_records), text(item(bp, 0), R.id.time_text));
        assertEquals("Anna", text(item(bp, 1), R.id.name_text));
        assertEquals("2024-05-01 08:30:00", text(item(bp, 1), R.id.time_text));

        // With the thermometer extras the same Anna row shows no_records, because she has no
        // temperature record.
        MemberActivity thermo = open(new Intent().putExtra("isThermomerer", true).putExtra("isThermomererHis", true));
        waitForItems(thermo, 2);
        assertEquals(app.getString(R.string.no_records), text(item(thermo, 1), R.id.time_text));

        server.addMember(phone, "Bob", 50, 1);
        // Bob is added on the server after the list has loaded, so only the pull-down refresh
        // brings him in, making 3 rows.
        pullDown(bp.findViewById(R.id.refreshLayout));
        waitForItems(bp, 3);
        assertEquals("Bob", text(item(bp, 2), R.id.name_text));
    }

    @Test
    public void listRefusedShowsTheServersMessageAndStopsTheSpinner() {
        // expireSession makes the server refuse the list request, and the toast is expected to
        // carry the server's message text unchanged.
        server.expireSession(login(newPhone(), "secret1"));
        MemberActivity member = open(new Intent());
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("please log in again", ShadowToast.getTextOfLatestToast());
        // The toast can appear before the spinner is stopped, so the looper runs a little longer
        // before the refresh state is checked.
        idleFor(100);
        assertFalse(((SwipeRefreshLayout) member.findViewById(R.id.refreshLayout)).isRefreshing());
        // Not even the holder row is shown when the list is refused.
        assertEquals(0, list(member).getAdapter().getItemCount());
    }

    private void pullDown(View layout) {
        // Lets work already queued on the looper run before the gesture starts.
        idleFor(2500);
        // The layout needs a size before it can take touches, so it is laid out at 1080x1500
        // first.
        layout.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1500, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 1080, 1500);
        long t = SystemClock.uptimeMillis();
        // Down at y = 100, then 20 moves from 150 to 1100 in steps of 50, then up at 1100: a drag
        // of 1000 px, far enough to trigger a refresh. Each move's event time is t plus its y.
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 500, 100, 0));
        for (int y = 150; y <= 1100; y += 50) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 500, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 1200, MotionEvent.ACTION_UP, 500, 1100, 0));
        // Gives the refresh spinner's animation time to run before it is ended by hand below.
        idleFor(1000);
        // The spinner reports the end of its animation from a draw pass, which Robolectric never makes.
        ReflectionHelpers.callInstanceMethod(View.class, ReflectionHelpers.getField(layout, "mCircleView"), "onAnimationEnd");
    }

    @Test
    public void addMemberThenListed() {
        String phone = newPhone();
        login(phone, "secret1");
        MemberActivity member = open(new Intent());
        waitForItems(member, 1);

        Dialog dialog = fillAddDialog(member, "Bob", "13900000000");
        // On a valid name and phone, OK closes the dialog and sends the member to the server.
        dialog.findViewById(R.id.ok_buttton).performClick();
        assertFalse(dialog.isShowing());
        waitForItems(member, 2);
        assertEquals("Bob", text(item(member, 1), R.id.name_text));
        // Index 1 because the holder is the server's first member.
        assertEquals("Bob", server.members(phone).get(1).get("name"));
    }

    @Test
    public void addedMembersKeepAgeAndSexForTheirIcons() {
        login(newPhone(), "secret1");
        MemberActivity member = open(new Intent());
        waitForItems(member, 1);

        // Each case holds a name, an age text, the sex radio button to click and the icon resource
        // expected for that row. A 61-year-old man is expected to get icon_gradefa and a
        // 30-year-old woman icon_female.
        Object[][] cases = {{"Omar", "61", R.id.nan_radioButton, R.mipmap.icon_gradefa},
                {"Lina", "30", R.id.nv_radioButton, R.mipmap.icon_female}};
        for (int i = 0; i < cases.length; i++) {
            Dialog dialog = fillAddDialog(member, (String) cases[i][0], "13900000000");
            ((EditText) dialog.findViewById(R.id.age_editText)).setText((String) cases[i][1]);
            dialog.findViewById((Integer) cases[i][2]).performClick();
            dialog.findViewById(R.id.ok_buttton).performClick();
            // Each pass adds one row, so pass i waits for i + 2 rows and reads row i + 1, after
            // the holder.
            waitForItems(member, i + 2);
            ImageView head = item(member, i + 1).findViewById(R.id.head_image);
            // getCreatedFromResId shows which resource the head drawable was built from.
            assertEquals(cases[i][3], shadowOf(head.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void ageFieldOpensTheWheelWhichFillsIt() {
        login(newPhone(), "secret1");
        MemberActivity member = open(new Intent());
        Dialog add = fillAddDialog(member, "Omar", "13900000000");
        EditText age = add.findViewById(R.id.age_editText);
        // Lets the add dialog finish showing before the age field is touched.
        idleFor(100);
        long t = SystemClock.uptimeMillis();
        // A tap, not a click, on the age field: a DOWN and an UP 50 ms apart at (5, 5). The tap is
        // expected to open a second dialog.
        age.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        age.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        idleFor(100);
        Dialog ages = ShadowDialog.getLatestDialog();
        assertNotSame(add, ages);
        // A finger drags the wheel up by a few rows.
        CycleWheelView wheel = ages.findViewById(R.id.cycleWheel);
        // The drag runs up the wheel's centre line from 10 px above its bottom edge in 10 px
        // steps, stopping above y = 10.
        int x = wheel.getWidth() / 2;
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, wheel.getHeight() - 10, 0));
        for (int y = wheel.getHeight() - 20; y > 10; y -= 10) {
            wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        assertTrue(wheel.getValue() > 0);
        // The age field already holds the wheel's value before the sure button is pressed, so the
        // wheel fills the field as it turns.
        assertEquals(String.valueOf(wheel.getValue()), age.getText().toString());
        // The sure button closes only the wheel dialog and leaves the add dialog open.
        ages.findViewById(R.id.sureBt).performClick();
        assertFalse(ages.isShowing());
        assertTrue(add.isShowing());
    }

    @Test
    public void addChecksPhoneAndName() {
        String phone = newPhone();
        login(phone, "secret1");
        MemberActivity member = open(new Intent());
        waitForItems(member, 1);

        // Each case is a name, a phone number and the name of the string resource expected in the
        // toast. An empty phone gives enter_phone, a ten-digit one gives phone_err, and a name of
        // a single space gives enter_your_name even with a valid phone.
        String[][] cases = {{"Bob", "", "enter_phone"}, {"Bob", "1390000000", "phone_err"}, {" ", "13900000000", "enter_your_name"}};
        for (String[] c : cases) {
            Dialog dialog = fillAddDialog(member, c[0], c[1]);
            dialog.findViewById(R.id.ok_buttton).performClick();
            assertTrue(dialog.isShowing());
            // The expected toast is looked up by resource name through getIdentifier.
            assertEquals(app.getString(app.getResources().getIdentifier(c[2], "string", app.getPackageName())),
                    ShadowToast.getTextOfLatestToast());
            // A refused dialog stays open, so it is dismissed here, and the next case opens a new
            // one through the add button.
            dialog.dismiss();
        }
    }

    private Dialog fillAddDialog(MemberActivity member, String name, String phoneNumber) {
        member.findViewById(R.id.add_button).performClick();
        // Relies on the add button's dialog being the latest one shown, which the next line
        // checks.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.name_editText)).setText(name);
        ((EditText) dialog.findViewById(R.id.phone_editText)).setText(phoneNumber);
        return dialog;
    }

    @Test
    public void deleteTwoSelectedMembersReturnsTheNewFirst() {
        String phone = newPhone();
        login(phone, "secret1");
        server.addMember(phone, "Anna", 30, 0);
        server.addMember(phone, "Bob", 50, 1);
        server.addMember(phone, "Cid", 10, 1);
        MemberActivity member = open(new Intent().putExtra("isChang", false));
        waitForItems(member, 4);

        // right_text switches the list in and out of selection mode and, with rows selected,
        // performs the delete.
        TextView edit = member.findViewById(R.id.right_text);
        edit.performClick();
        // The holder row's select mark is hidden, so the holder cannot be picked for deletion.
        assertEquals(View.INVISIBLE, item(member, 0).findViewById(R.id.select_image).getVisibility());
        // Rows 1 and 3 are Anna and Cid, which leaves Bob, and the button label counts the two
        // picks.
        item(member, 1).findViewById(R.id.select_image).performClick();
        item(member, 3).findViewById(R.id.select_image).performClick();
        assertEquals(app.getString(R.string.delect) + "(2)", edit.getText().toString());
        edit.performClick();
        // Holder and Bob remain, so 2 rows.
        waitForItems(member, 2);

        List<Map<String, Object>> left = server.members(phone);
        assertEquals(2, left.size());
        assertEquals("Bob", left.get(1).get("name"));
        assertEquals("Bob", text(item(member, 1), R.id.name_text));
        assertEquals(app.getString(R.string.compile), edit.getText().toString());
        // After a delete the screen sets RESULT_OK with a clientUserInfo whose UID is the server's
        // first member, the holder, and whose name is an empty string.
        assertEquals(Activity.RESULT_OK, shadowOf(member).getResultCode());
        clientUserInfo first = (clientUserInfo) shadowOf(member).getResultIntent().getSerializableExtra("clientUserInfo");
        assertEquals(left.get(0).get("UID"), first.getuID());
        assertEquals("", first.getName());

        // A second delete in the same visit sends only the newly selected member.
        edit.performClick();
        // Row 1 is now Bob. Only he is deleted, leaving just the holder on the server.
        item(member, 1).findViewById(R.id.select_image).performClick();
        edit.performClick();
        waitForItems(member, 1);
        assertEquals(1, server.members(phone).size());
    }
}

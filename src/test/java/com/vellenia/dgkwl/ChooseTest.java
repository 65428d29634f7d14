/*
 * Tests the device-choice screen, whose two entries open the blood-pressure and thermometer
 * screens. An entry opens only once the session check, the Bluetooth runtime permissions and an
 * enabled adapter are in place. The tests grant or refuse permissions through Robolectric shadows
 * and answer the adapter prompt with receiveResult. They read what was started through started(),
 * which consumes one recorded start per call. setUpChoose logs in first, so every test begins with
 * a session.
 */
package com.vellenia.dgkwl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;

import com.vellenia.dgkwl.activity.ChooseActivity;
import com.vellenia.dgkwl.activity.MainActivity;
import com.vellenia.net.NetClient;
import com.vellenia.net.util.SessionUtil;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import okhttp3.OkHttpClient;

/** The device choice: session check, the Bluetooth prerequisites of IBleCheck, the two screens. */
public class ChooseTest extends AppTestBase {

    /**
     * The three runtime Bluetooth permissions, expected together and in this order in a single
     * request.
     */
    private static final String[] BLE = {"android.permission.BLUETOOTH_SCAN",
            "android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_ADVERTISE"};
    /**
     * The action Robolectric records when an activity asks the system for permissions, so the
     * prompt appears as a started intent.
     */
    private static final String REQUEST_PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";

    private ActivityController<ChooseActivity> controller;
    private ChooseActivity activity;
    private String cookie;

    @Before
    public void setUpChoose() {
        cookie = login(newPhone(), "secret1");
    }

    private void open() {
        // setup() runs create, start and resume; the controller is kept so tests can pause, resume
        // or destroy the same screen later.
        controller = Robolectric.buildActivity(ChooseActivity.class).setup();
        activity = controller.get();
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
        // Lets queued main-thread work from the click run before the test looks at what was
        // started.
        idleFor(0);
    }

    /** What this screen started next: a screen's class name, a system prompt's action, or null. */
    private String started() {
        // getNextStartedActivity removes the intent it returns, so calling again with nothing new
        // started gives null. An explicit intent yields its class name, and an implicit one, such
        // as a system prompt, yields its action.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent() != null ? intent.getComponent().getClassName()
                : intent.getAction();
    }

    private BluetoothAdapter adapter() {
        return app.getSystemService(BluetoothManager.class).getAdapter();
    }

    @Test
    public void eachEntryOpensItsScreenWhenReady() {
        bluetoothReady();
        open();
        // The session check answers; a valid session stays and the login screen is not opened.
        final OkHttpClient client = ReflectionHelpers.getStaticField(NetClient.class, "CLIENT");
        // The session check runs on the shared OkHttp client read from NetClient's static field;
        // zero running calls means it has answered.
        waitFor(() -> client.dispatcher().runningCallsCount() == 0);
        assertTrue(SessionUtil.hasCookie());
        // Peeking at the application rather than the activity shows that nothing at all, the login
        // screen included, was started.
        assertNull(shadowOf(app).peekNextStartedActivity());

        tap(R.id.xueyaji_ll);
        assertEquals(MainActivity.class.getName(), started());
        tap(R.id.tiwenji_ll);
        assertEquals(com.vellenia.dgkwl.thermometer.activity.MainActivity.class.getName(), started());
    }

    @Test
    public void missingPermissionIsRequestedThenTheScreenOpens() {
        shadowOf(adapter()).setEnabled(true);
        open();
        tap(R.id.xueyaji_ll);
        // The adapter is on but no permission is granted, so the tap asks for all three at once.
        assertEquals(Arrays.asList(BLE), Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        assertEquals(REQUEST_PERMISSIONS, started());
        // Only the prompt was started, not the screen.
        assertNull(started());

        shadowOf(app).grantPermissions(BLE);
        // Pausing and resuming stands for returning from the prompt; the screen checks again on
        // resume and now opens.
        controller.pause().resume();
        idleFor(0);
        assertEquals(MainActivity.class.getName(), started());
    }

    @Test
    public void refusedPermissionStopsAndIsRememberedAcrossRestarts() {
        shadowOf(adapter()).setEnabled(true);
        open();
        tap(R.id.tiwenji_ll);
        assertEquals(REQUEST_PERMISSIONS, started());
        // Resuming with the permissions still missing counts as a refusal: a toast appears and no
        // screen opens.
        controller.pause().resume();
        idleFor(0);
        assertEquals(app.getString(R.string.permissions_text), ShadowToast.getTextOfLatestToast());
        assertNull(started());

        // A new screen (as after a restart) does not ask the system again: the denial is on record.
        controller.pause().stop().destroy();
        // Cleared so the toast checked below must come from the new screen.
        ShadowToast.reset();
        open();
        tap(R.id.tiwenji_ll);
        assertNull(started());
        assertEquals(app.getString(R.string.permissions_text), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void adapterOffAsksToEnableAndARefusalStops() {
        bluetoothReady();
        shadowOf(adapter()).setEnabled(false);
        open();
        tap(R.id.xueyaji_ll);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, started());
        shadowOf(adapter()).setEnabled(true);
        // The adapter is switched on before the result arrives, so RESULT_OK goes on to open the
        // screen.
        shadowOf(activity).receiveResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), Activity.RESULT_OK, null);
        assertEquals(MainActivity.class.getName(), started());

        shadowOf(adapter()).setEnabled(false);
        tap(R.id.tiwenji_ll);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, started());
        shadowOf(activity).receiveResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), Activity.RESULT_CANCELED, null);
        assertNull(started());
        // Refused once: later taps neither ask again nor open a screen.
        tap(R.id.tiwenji_ll);
        assertNull(started());
    }
}

/*
 * Holds the set-up every app test class runs before each test: one BackendServer, started the
 * first time and named by the backend.url system property, and a reset of the static state the app
 * and its libraries keep, since Robolectric reuses the loaded classes between tests. Subclasses
 * then call login to create an account and store its session the way the app reads it, waitFor to
 * pump the main looper until a network answer has landed, and idleFor to move the looper's clock.
 * In setUpApp the singletons are cleared first, so the BleManager2.getInstance call at the end
 * builds a fresh manager and registers the application's helper on it.
 */
package com.vellenia.dgkwl;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import com.vellenia.blelibrary.IBleCheck;
import com.vellenia.blelibrary.base.impl.BaseDevice;
import com.vellenia.blelibrary.bleReceiver.BluetoothListenerReceiver;
import com.vellenia.blelibrary.core.BleManager2;
import com.vellenia.blelibrary.core.DeviceConnectedBus2;
import com.vellenia.blelibrary.core.util.BleManagerUtil;
import com.vellenia.dgkwl.application.BleApplication;
import com.vellenia.dgkwl.device.ThermometerDevice;
import com.vellenia.dgkwl.uitl.SharedPreferencesUtil;
import com.vellenia.dgkwl.uitl.SharedPreferencesUtil2;
import com.vellenia.dgkwl.uitl.StringUtil;
import com.vellenia.dgkwl.uitl.ToastUtils;
import com.vellenia.net.util.SessionUtil;
import com.vellenia.util.dialog.DialogPermissionUtil;
import com.vellenia.util.dialog.DialogPyUtil;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import standin.backend.BackendServer;

/**
 * Shared set-up of the app tests: the backend stand-in (one per class loader) behind the
 * "backend.url" setting, a clean start of the singletons the app keeps, and helpers to wait for
 * network answers and to log in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * Static so it outlives a single test; it is created and started only while still null, and
     * then shared by all later tests.
     */
    protected static BackendServer server;
    /**
     * Counts up across every test in the class loader, so no two calls to newPhone give the same
     * number there.
     */
    private static final AtomicInteger PHONES = new AtomicInteger();

    protected BleApplication app;

    @Before
    public void setUpApp() throws IOException {
        if (server == null) {
            server = new BackendServer();
            server.start(0);
        }
        // Set on every test, not only on creation, because AuthTest.answerWith points backend.url
        // at another server and this puts it back.
        System.setProperty("backend.url", server.getBaseUrl());
        app = (BleApplication) RuntimeEnvironment.getApplication();
        // Every static below outlives one test; clearing the managers, scan times, callback and
        // device sets, the toast, the cached dialogs and the prompt counters keeps one test's
        // devices, toasts or cancelled prompts from leaking into the next.
        ReflectionHelpers.setStaticField(BleManager2.class, "mBleManager", null);
        ReflectionHelpers.setStaticField(BleManager2.class, "lastscaningStateTime", 0L);
        ReflectionHelpers.setStaticField(DeviceConnectedBus2.class, "deviceConnectedBus", null);
        ReflectionHelpers.<List<?>>getStaticField(BleManagerUtil.class, "scanTimes").clear();
        ReflectionHelpers.setStaticField(SharedPreferencesUtil2.class, "sharedPreferences", null);
        ReflectionHelpers.setStaticField(SharedPreferencesUtil.class, "IS_C", null);
        ReflectionHelpers.setStaticField(ToastUtils.class, "toast", null);
        ThermometerDevice.jiaozhun = 0;
        ReflectionHelpers.<Set<?>>getStaticField(BluetoothListenerReceiver.class, "callbacks").clear();
        ReflectionHelpers.<Set<?>>getStaticField(BaseDevice.class, "mIDeviceInfoUpdatedSet").clear();
        ReflectionHelpers.<Map<?, ?>>getStaticField(BaseDevice.class, "blacklistMap").clear();
        ReflectionHelpers.setStaticField(IBleCheck.Util.class, "bleReqCanceled", false);
        ReflectionHelpers.setStaticField(IBleCheck.Util.class, "openLocaltionCancelNum", 0);
        ReflectionHelpers.setStaticField(DialogPyUtil.class, "loadingDialog", null);
        ReflectionHelpers.setStaticField(DialogPermissionUtil.class, "loadingDialog", null);
        // Comes after the reset, so getInstance creates a new manager instead of returning the one
        // the last test used, and the application's helper gets its callbacks.
        BleManager2.getInstance(app).registerCallback(app.helper);
    }

    /** Bluetooth on, GPS on and the permissions the app asks for granted, as on a ready phone. */
    protected void bluetoothReady() {
        // Sets the shadowed adapter, GPS provider and granted permissions, so the app's Bluetooth
        // checks pass without showing a prompt.
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app).grantPermissions("android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT",
                "android.permission.BLUETOOTH_ADVERTISE", "android.permission.ACCESS_COARSE_LOCATION",
                "android.permission.ACCESS_FINE_LOCATION");
    }

    /** A phone number no other test has used. */
    protected static String newPhone() {
        // The prefix 138 and eight zero-padded digits: the first call gives 13800000001, eleven
        // digits in all.
        return String.format("138%08d", PHONES.incrementAndGet());
    }

    /** Creates an account on the stand-in and stores its session as the login screen does. */
    protected String login(String phone, String password) {
        // The server stores the password as StringUtil.encode gives it, and the id it hands back
        // becomes a JSESSIONID cookie.
        String cookie = "JSESSIONID=" + server.addAccount(phone, StringUtil.encode(password));
        // The cookie goes both to preferences under headerStr and to SessionUtil, and the phone is
        // stored as well; the log-out and delete tests check these same keys.
        SharedPreferencesUtil2.putString(app, "headerStr", cookie);
        SessionUtil.saveSession(cookie);
        SharedPreferencesUtil2.putString(app, "phone", phone);
        return cookie;
    }

    /** Runs the main looper, with real time passing for the HTTP threads, until the condition holds. */
    protected void waitFor(BooleanSupplier condition) {
        // Ten seconds of wall-clock time, not looper time, because the answers come from real HTTP
        // threads that a Robolectric clock does not drive.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            // Each pass runs the work those threads have posted to the main thread, then sleeps 10
            // ms so they can move on.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One more idle after the condition holds, so work posted together with the answer, such
        // as a toast or a screen start, has run before the caller checks it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts a view draws (values and labels that are drawn, not TextViews). */
    protected static String drawn(View view) {
        // A 400 by 400 bitmap only gives the view somewhere to draw; Robolectric's canvas records
        // every text drawn.
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        StringBuilder sb = new StringBuilder();
        // Texts are joined in drawing order with a '|' after each, so a view drawing 36.5 and then
        // °C gives "36.5|°C|".
        for (int i = 0; i < shadowOf(canvas).getTextHistoryCount(); i++) {
            sb.append(shadowOf(canvas).getDrawnTextEvent(i).text).append('|');
        }
        return sb.toString();
    }

    protected void idleFor(long ms) {
        // Moves the main looper's clock by ms and runs what falls due, with no real waiting;
        // suited to timers such as the code countdown, not to HTTP answers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}

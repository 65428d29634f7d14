// Start of the app for a person at a terminal (README): not a test. It starts the backend stand-in,
// launches the app in Robolectric from its manifest launcher under BleApplication, follows the
// screens it opens and prints the texts of the screen it reached. -Dstart.device=bp|thermo also
// logs in a new account on the stand-in and opens that measuring screen with its device stand-in.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.vellenia.dgkwl.R;
import com.vellenia.dgkwl.uitl.StringUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import standin.backend.BackendServer;
import standin.device.BloodPressureMeter;
import standin.device.StandInDevice;
import standin.device.Thermometer;

/**
 * Runs under Robolectric, so the main looper advances only when idle() is called; follow gives
 * each screen it opens 500 ms of looper time before it takes the next started intent.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        BackendServer server = new BackendServer();
        System.setProperty("backend.url", server.start(0));
        System.out.println("backend: " + System.getProperty("backend.url"));
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app).grantPermissions("android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT",
                "android.permission.BLUETOOTH_ADVERTISE", "android.permission.ACCESS_COARSE_LOCATION",
                "android.permission.ACCESS_FINE_LOCATION");

        Activity screen = follow(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        String device = System.getProperty("start.device", "");
        if (!device.isEmpty() && screen.findViewById(R.id.login_button) != null) {
            String phone = "13800000000";
            String password = "123456";
            System.out.println("account on the stand-in: " + phone + " / " + password);
            server.addAccount(phone, StringUtil.encode(password));
            ((EditText) screen.findViewById(R.id.account_number_editText)).setText(phone);
            ((EditText) screen.findViewById(R.id.password_editText)).setText(password);
            screen.findViewById(R.id.login_button).performClick();
            Intent next = waitForStart(screen);
            Activity choose = follow(next);
            StandInDevice standIn;
            if ("thermo".equals(device)) {
                standIn = new Thermometer("C0:00:00:00:00:02").reading(36.8f, 875).thresholds(37.5f, 36.2f);
                standIn.install(app);
                choose.findViewById(R.id.tiwenji_ll).performClick();
            } else {
                standIn = new BloodPressureMeter("C0:00:00:00:00:01").measurement(200, 20, 60, 100).result(120, 80, 72);
                standIn.install(app);
                choose.findViewById(R.id.xueyaji_ll).performClick();
            }
            screen = follow(shadowOf(choose).getNextStartedActivity());
            for (int i = 0; i < 30; i++) {
                idle(100);
                Thread.sleep(50);
            }
            System.out.println("device stand-in " + standIn.getDevice().getName() + " connected: "
                    + standIn.isConnected() + ", handshake done: " + standIn.isHandshakeDone());
        }
        print(screen);
    }

    /** Starts the activity of the intent and every screen it opens at once; returns the last one. */
    private Activity follow(Intent intent) throws Exception {
        Activity activity = null;
        while (intent != null) {
            activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
            idle(500);
            intent = shadowOf(activity).getNextStartedActivity();
        }
        return activity;
    }

    private Intent waitForStart(Activity activity) throws InterruptedException {
        // Tries up to 200 times with 25 ms of real sleep each, about 5 s in all, before it throws.
        for (int i = 0; i < 200; i++) {
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            idle(0);
            Thread.sleep(25);
        }
        throw new IllegalStateException("the screen opened nothing");
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void print(Activity activity) {
        System.out.println("screen: " + activity.getClass().getName());
        texts(activity.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog:");
            texts(dialog.getWindow().getDecorView());
        }
    }

    private static void texts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            // When the text is empty, the hint is printed in brackets instead.
            String text = tv.getText().length() > 0 ? tv.getText().toString()
                    : tv.getHint() != null ? "[" + tv.getHint() + "]" : "";
            if (!text.trim().isEmpty()) {
                System.out.println("  " + text.replace('\n', ' '));
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}

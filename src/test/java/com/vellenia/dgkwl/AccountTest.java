/*
 * Drives the account actions of both main screens and the app's exit paths against the
 * BackendServer kept by AppTestBase: logging out and deleting the account from either drawer, a
 * session the server has expired, when the usage log is sent, and the crash log left by an
 * uncaught exception. Each test logs in through the base class, builds a screen with Robolectric,
 * clicks a view, then checks the stored preferences, the SessionUtil cookie, the server's records
 * and the next started activity. sessionAlive asks the server directly, apart from the app's
 * client, while settle waits on that client so a request never sent can be told apart from one
 * still in flight.
 */
package com.vellenia.dgkwl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.vellenia.dgkwl.activity.ChooseActivity;
import com.vellenia.dgkwl.activity.LoginActivity;
import com.vellenia.dgkwl.activity.MainActivity;
import com.vellenia.dgkwl.activity.WelcomeActivity;
import com.vellenia.dgkwl.uitl.SharedPreferencesUtil2;
import com.vellenia.net.NetClient;
import com.vellenia.net.util.SessionUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import okhttp3.OkHttpClient;

/** Log out, delete the account, session expiry, usage log and crash handler. */
public class AccountTest extends AppTestBase {

    /**
     * Both main activities, the app's own and the thermometer one; each drawer test runs its whole
     * body once per entry, with a fresh phone so the two passes share no account.
     */
    private static final Class<?>[] MAIN_SCREENS = {MainActivity.class,
            com.vellenia.dgkwl.thermometer.activity.MainActivity.class};

    /** Whether the stand-in still knows the session, asked over plain HTTP. */
    private boolean sessionAlive(String cookie) {
        try {
            // Goes around the app's NetClient, so the answer depends only on the cookie given and
            // not on what the app has stored; a reply holding status 200 counts as alive, any
            // other reply as gone.
            HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + "/sjtyApi/app/inspectToken").openConnection();
            c.setRequestProperty("Cookie", cookie);
            try (InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("\"status\":200");
            }
        } catch (IOException e) {
            // An I/O failure fails the test instead of reading as a dead session, so a waitFor on
            // this cannot pass just because the server did not answer.
            throw new AssertionError(e);
        }
    }

    /** The login screen the app opened next, showing its form. */
    private LoginActivity loginScreenOpened() {
        // getNextStartedActivity takes the intent off the application's queue, so a second call
        // would see the one after it; the login screen is then built from that very intent, with
        // any extras the caller put in it.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        // Not finishing means the login screen stayed to show its form; with a remembered session
        // it finishes at once and moves on, as AuthTest shows.
        assertFalse(login.isFinishing());
        return login;
    }

    /** Waits until every request the net library sent is answered. */
    private void settle() {
        // CLIENT is a private static field read by reflection; its dispatcher counts calls still
        // running on OkHttp's own threads, which idling the main looper in waitFor does not cover.
        OkHttpClient client = ReflectionHelpers.getStaticField(NetClient.class, "CLIENT");
        waitFor(() -> client.dispatcher().runningCallsCount() == 0);
    }

    @Test
    public void logOutFromEitherDrawer() {
        for (Class<?> screen : MAIN_SCREENS) {
            String phone = newPhone();
            String cookie = login(phone, "secret1");
            Activity main = Robolectric.buildActivity(screen.asSubclass(Activity.class)).setup().get();
            main.findViewById(R.id.menu_logout_ll).performClick();

            // Logging out must close the main screen, drop the cookie and put the stored phone
            // number into the login form.
            assertTrue(main.isFinishing());
            assertFalse(SessionUtil.hasCookie());
            LoginActivity login = loginScreenOpened();
            assertEquals(phone, ((EditText) login.findViewById(R.id.account_number_editText)).getText().toString());
            // Only for the app's MainActivity is the server side checked: the loop waits until the
            // server no longer accepts the old cookie.
            if (screen == MainActivity.class) {
                waitFor(() -> !sessionAlive(cookie));
            }
        }
    }

    @Test
    public void deleteAccountFromEitherDrawer() {
        for (Class<?> screen : MAIN_SCREENS) {
            String phone = newPhone();
            login(phone, "secret1");
            // login() stores the phone but no password, so one is put in by hand here to show that
            // deleting the account clears both.
            SharedPreferencesUtil2.putString(app, "password", "secret1");
            Activity main = Robolectric.buildActivity(screen.asSubclass(Activity.class)).setup().get();
            main.findViewById(R.id.cancellation_btn).performClick();
            // The cookie going away marks that the delete has been answered, so the checks below
            // on the server and the preferences do not race the request.
            waitFor(() -> !SessionUtil.hasCookie());

            assertFalse(server.hasAccount(phone));
            assertEquals("", SharedPreferencesUtil2.getString(app, "phone"));
            assertEquals("", SharedPreferencesUtil2.getString(app, "password"));
            LoginActivity login = loginScreenOpened();
            ((EditText) login.findViewById(R.id.account_number_editText)).setText(phone);
            ((EditText) login.findViewById(R.id.password_editText)).setText("secret1");
            // Logging in again with the old phone and password must be refused by the server,
            // which shows the account is gone and not merely signed out.
            login.findViewById(R.id.login_button).performClick();
            waitFor(() -> "wrong account or password".equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(SessionUtil.hasCookie());
        }
    }

    @Test
    public void expiredSessionOpensTheLoginScreen() {
        bluetoothReady();
        // The app still holds a cookie the server no longer accepts; building ChooseActivity must
        // then lead to a dropped cookie and the login screen.
        server.expireSession(login(newPhone(), "secret1"));
        Robolectric.buildActivity(ChooseActivity.class).setup();
        // peekNextStartedActivity leaves the intent queued, so loginScreenOpened below can still
        // take it.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertFalse(SessionUtil.hasCookie());
        loginScreenOpened();
    }

    @Test
    public void noUsageLogBeforeConsent() {
        bluetoothReady();
        login(newPhone(), "secret1");
        // The count is read first and settle lets any request the screen may have started finish,
        // so an unchanged count means nothing was sent rather than that it had not yet arrived.
        int before = server.useLogCount();
        Robolectric.buildActivity(ChooseActivity.class).setup().destroy();
        settle();
        assertEquals(before, server.useLogCount());
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void usageLogGoesWhenTheLastScreenClosedIsNotLogin() {
        bluetoothReady();
        int before = server.useLogCount();
        ActivityController<WelcomeActivity> welcome = Robolectric.buildActivity(WelcomeActivity.class).setup();
        // Accepts the dialog WelcomeActivity shows, then builds the login screen from the intent
        // the welcome screen started.
        ShadowDialog.getLatestDialog().findViewById(R.id.okBt).performClick();
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class,
                shadowOf(welcome.get()).getNextStartedActivity()).setup();
        // Closing the welcome screen and then the login screen, with login as the last one closed,
        // must send no usage log.
        welcome.destroy();
        login.destroy();
        settle();
        assertEquals(before, server.useLogCount());

        // With a session stored, closing ChooseActivity as the last screen must send exactly one
        // log: waitFor sees it arrive, then settle and the final check make sure no second one
        // follows.
        login(newPhone(), "secret1");
        Robolectric.buildActivity(ChooseActivity.class).setup().destroy();
        waitFor(() -> server.useLogCount() == before + 1);
        settle();
        assertEquals(before + 1, server.useLogCount());
    }

    @Test
    public void uncaughtExceptionGoesThroughTheCrashHandler() throws Exception {
        // The exception is never caught inside the thread; join returns once the thread has died,
        // and the check below relies on the handler having written crash.log in the app's files
        // directory by then.
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("boom in a worker");
        });
        thread.start();
        thread.join();
        String log = new String(Files.readAllBytes(new File(app.getFilesDir(), "crash.log").toPath()), StandardCharsets.UTF_8);
        assertTrue(log.contains("boom in a worker"));
    }
}

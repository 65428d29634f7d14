/*
 * Tests sign-in, sign-up and password reset end to end through the login, register and forget
 * screens, typing into their fields, clicking their buttons and following the intents they start.
 * Most tests use the shared BackendServer, reading the verification code it issued with lastCode
 * and checking which accounts it holds. answerWith instead points backend.url at a local
 * HttpServer that gives one fixed reply to every request, to test how the screens report replies
 * they cannot use. The reply text is shared between the test thread and that server's thread, and
 * the base class sets backend.url back before each test.
 */
package com.vellenia.dgkwl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;
import com.vellenia.dgkwl.activity.ChooseActivity;
import com.vellenia.dgkwl.activity.ForgetActivity;
import com.vellenia.dgkwl.activity.LoginActivity;
import com.vellenia.dgkwl.activity.RegisterActivity;
import com.vellenia.dgkwl.activity.WebViewActivity;
import com.vellenia.dgkwl.uitl.SharedPreferencesUtil2;
import com.vellenia.dgkwl.uitl.StringUtil;
import com.vellenia.dgkwl.view.CountDownTextView;
import com.vellenia.net.util.SessionUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** Log in, register and reset the password from the login screen, against the backend stand-in. */
public class AuthTest extends AppTestBase {

    /** A server that answers every request with {@link #body}, and sets no cookie. */
    private static HttpServer fixed;
    /**
     * volatile so the server's handler thread sees the reply the test thread set last.
     */
    private static volatile String body;

    private static void answerWith(String reply) throws IOException {
        // Created once on a free loopback port and kept; later calls only swap the reply and
        // repoint backend.url, which setUpApp undoes before the next test.
        if (fixed == null) {
            fixed = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            fixed.createContext("/", exchange -> {
                // The length sent is the UTF-8 byte count, which differs from the character count
                // for any non-ASCII reply.
                byte[] b = body.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, b.length);
                exchange.getResponseBody().write(b);
                exchange.close();
            });
            fixed.start();
        }
        body = reply;
        System.setProperty("backend.url", "http://127.0.0.1:" + fixed.getAddress().getPort());
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The screen the given one opened, built as the system would. */
    private static <T extends Activity> T follow(Activity from, Class<T> type) {
        // Takes the intent off the activity's queue and builds the screen from it, so extras the
        // first screen set reach the second.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    private void requestCode(Activity a, String contact) {
        type(a, R.id.account_number_editText, contact);
        // A running countdown marks that the code request succeeded; after a failed one it stays
        // at 0, as codeRequestReportsAReplyWithoutACode shows.
        click(a, R.id.auth_code_text);
        final CountDownTextView countDown = a.findViewById(R.id.auth_code_text);
        waitFor(() -> countDown.getCountDownMillis() > 0);
    }

    private void logIn(LoginActivity login, String contact, String password) {
        type(login, R.id.account_number_editText, contact);
        type(login, R.id.password_editText, password);
        click(login, R.id.login_button);
    }

    private void assertLogsIn(LoginActivity login, String contact, String password) {
        logIn(login, contact, password);
        // The next screen is peeked first so waiting does not consume it; the line after then
        // takes it to check its class.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(ChooseActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    private void assertRefused(LoginActivity login, String contact, String password) {
        // Read before the attempt, so the test can show a refused login leaves the stored cookie
        // exactly as it was.
        String header = SharedPreferencesUtil2.getString(app, "headerStr");
        logIn(login, contact, password);
        waitFor(() -> "wrong account or password".equals(toast()));   // the server's message
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(SessionUtil.hasCookie());
        assertEquals(header, SharedPreferencesUtil2.getString(app, "headerStr"));
    }

    @Test
    public void registerWithCodeThenLogIn() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The login screen built here stays alive and is used again at the end, after
        // registration.
        click(login, R.id.register_text);
        RegisterActivity register = follow(login, RegisterActivity.class);
        String phone = newPhone();
        requestCode(register, phone);
        CountDownTextView countDown = register.findViewById(R.id.auth_code_text);
        // While the countdown runs the button takes no clicks; 31 s of looper time carries it past
        // the end, after which it is clickable again and shows the resend text.
        assertFalse(countDown.isClickable());
        idleFor(31000);
        assertTrue(countDown.isClickable());
        assertEquals(register.getString(R.string.resend), countDown.getText().toString());
        // A second request shows a new code can be asked for; lastCode then gives the latest one,
        // which the form must use.
        requestCode(register, phone);
        type(register, R.id.auth_code_editText, server.lastCode(phone));
        type(register, R.id.password_editText, "secret1");
        click(register, R.id.submit_button);
        waitFor(register::isFinishing);
        assertEquals(register.getString(R.string.register_succeefully), toast());
        assertTrue(server.hasAccount(phone));
        // Registering leaves no password in preferences.
        assertEquals("", SharedPreferencesUtil2.getString(app, "password"));

        assertLogsIn(login, phone, "secret1");
    }

    @Test
    public void resetPasswordThenLogInWithTheNewOne() {
        String phone = newPhone();
        // The account is made straight on the server with the old password encoded, so only the
        // reset screen can change it.
        server.addAccount(phone, StringUtil.encode("oldpass"));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.forget_text);
        ForgetActivity forget = follow(login, ForgetActivity.class);
        requestCode(forget, phone);
        type(forget, R.id.auth_code_editText, server.lastCode(phone));
        type(forget, R.id.password_editText, "newpass");
        click(forget, R.id.submit_button);
        waitFor(forget::isFinishing);
        assertEquals(forget.getString(R.string.pwd_update_secc), toast());
        assertEquals("", SharedPreferencesUtil2.getString(app, "password"));

        // The old password must now be refused and the new one accepted, in that order on the same
        // screen.
        assertRefused(login, phone, "oldpass");
        assertLogsIn(login, phone, "newpass");
    }

    @Test
    public void resetAndLoginReportAReplyThatIsNotJson() throws IOException {
        String phone = newPhone();
        server.addAccount(phone, StringUtil.encode("oldpass"));
        ForgetActivity forget = Robolectric.buildActivity(ForgetActivity.class).setup().get();
        requestCode(forget, phone);
        type(forget, R.id.auth_code_editText, server.lastCode(phone));
        type(forget, R.id.password_editText, "newpass");
        // The code was fetched from the BackendServer; only the submit goes to the fixed server,
        // whose HTML body is not JSON.
        answerWith("<html>Service unavailable</html>");
        click(forget, R.id.submit_button);
        // The screen shows its error toast and stays open instead of finishing.
        waitFor(() -> "操作异常，请重试".equals(toast()));
        assertFalse(forget.isFinishing());

        // backend.url still names the fixed server, so the login also gets the HTML reply and must
        // start no screen.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        logIn(login, phone, "oldpass");
        waitFor(() -> "登录失败，请重试".equals(toast()));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    /** A code request that gives no session cookie reports an error, and the countdown stays off. */
    @Test
    public void codeRequestReportsAReplyWithoutACode() throws IOException {
        ForgetActivity forget = Robolectric.buildActivity(ForgetActivity.class).setup().get();
        type(forget, R.id.account_number_editText, newPhone());
        CountDownTextView countDown = forget.findViewById(R.id.auth_code_text);
        // Three replies, each paired with the toast it must give: a body that is not JSON, a JSON
        // failure whose status is shown as 500, and a status 200 that sets no cookie.
        String[][] replies = {{"<html>Service unavailable</html>", "操作异常，请重试"},
                {"{\"status\":500,\"message\":\"busy\"}", "500"}, {"{\"status\":200}", "操作异常，请重试"}};
        for (String[] reply : replies) {
            answerWith(reply[0]);
            click(forget, R.id.auth_code_text);
            waitFor(() -> reply[1].equals(toast()));
            // After every reply the countdown must still be at 0, so the button stays usable.
            assertEquals(0, countDown.getCountDownMillis());
        }
    }

    @Test
    public void logInRemembersTheSessionAndTheNextStartSkipsTheForm() {
        String phone = newPhone();
        server.addAccount(phone, StringUtil.encode("secret1"));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Ticking remember_password is what makes the password get stored.
        click(login, R.id.remember_password);
        assertLogsIn(login, phone, "secret1");
        assertTrue(SessionUtil.hasCookie());
        assertEquals(SessionUtil.getCookie(), SharedPreferencesUtil2.getString(app, "headerStr"));
        assertEquals("secret1", SharedPreferencesUtil2.getString(app, "password"));

        // With the session stored, a fresh login screen finishes at once and starts ChooseActivity
        // without showing its form.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(again.isFinishing());
        assertEquals(ChooseActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loginNeedsAPasswordAndANetwork() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // An empty password is refused before the network is looked at.
        logIn(login, newPhone(), "");
        assertEquals(login.getString(R.string.pwd_empty_prompt), toast());
        // Removing the active network makes a full form give the network message, and no screen is
        // started.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        logIn(login, newPhone(), "secret1");
        assertEquals(login.getString(R.string.network_unavailable), toast());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    /** The checks the register and reset screens make before they send anything. */
    @Test
    public void codeScreensCheckTheirInput() {
        // Both screens make the same checks in the same order: phone format, then a code, a
        // password, a password length, and last that a code was requested at all.
        for (Class<? extends Activity> type : new Class[]{RegisterActivity.class, ForgetActivity.class}) {
            Activity a = Robolectric.buildActivity(type).setup().get();
            String phone = newPhone();
            type(a, R.id.account_number_editText, "12345");
            click(a, R.id.auth_code_text);
            assertEquals(a.getString(R.string.phone_number_incorrect), toast());
            click(a, R.id.submit_button);
            assertEquals(a.getString(R.string.phone_number_incorrect), toast());
            type(a, R.id.account_number_editText, phone);
            click(a, R.id.submit_button);
            assertEquals(a.getString(R.string.verification_empty), toast());
            type(a, R.id.auth_code_editText, "123456");
            click(a, R.id.submit_button);
            assertEquals(a.getString(R.string.pwd_empty_prompt), toast());
            // Five characters are refused as too short and the six below pass that check.
            type(a, R.id.password_editText, "12345");
            click(a, R.id.submit_button);
            assertEquals(a.getString(R.string.pwd_minlenght_prompt), toast());
            type(a, R.id.password_editText, "123456");
            click(a, R.id.submit_button);
            assertEquals(a.getString(R.string.verification_code_first), toast());
            // A null lastCode shows no code request reached the server through all these clicks.
            assertNull(server.lastCode(phone));
            assertFalse(a.isFinishing());
        }
    }

    @Test
    public void registerRefusesAWrongCodeAndAcceptsAnEmail() {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // An address built from a fresh number, so no earlier test has used it, and code requests
        // must accept it as the contact.
        String mail = newPhone() + "@mail.example";
        requestCode(register, mail);
        // Prefixing x makes the code wrong while it still holds the real digits.
        type(register, R.id.auth_code_editText, "x" + server.lastCode(mail));
        type(register, R.id.password_editText, "secret1");
        click(register, R.id.submit_button);
        // The server's refusal is shown as a toast and no account is created.
        waitFor(() -> "wrong verification code".equals(toast()));
        assertFalse(register.isFinishing());
        assertFalse(server.hasAccount(mail));
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void chineseLocaleNeedsTheAgreement() {
        for (Class<? extends Activity> type : new Class[]{LoginActivity.class, RegisterActivity.class}) {
            Activity a = Robolectric.buildActivity(type).setup().get();
            // The two screens have different submit buttons, so the id is chosen per screen.
            int submit = type == LoginActivity.class ? R.id.login_button : R.id.submit_button;
            type(a, R.id.account_number_editText, newPhone());
            // Under zh-rCN the form first asks for a choice on the agreement; after un_agg_cb it
            // gives a different refusal.
            click(a, submit);
            assertEquals(a.getString(R.string.need_selecte_agg_user), toast());
            click(a, R.id.un_agg_cb);
            click(a, submit);
            assertEquals(a.getString(R.string.need_agg_user), toast());
            // yinsi_tv opens a WebViewActivity with web_type 2.
            click(a, R.id.yinsi_tv);
            Intent page = shadowOf(a).getNextStartedActivity();
            assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
            assertEquals(2, page.getIntExtra("web_type", 0));
            // Only after agg_cb does the form reach its own checks.
            click(a, R.id.agg_cb);
            click(a, submit);
            // Which check comes first then differs: login wants the password, register the code.
            assertEquals(a.getString(type == LoginActivity.class ? R.string.pwd_empty_prompt : R.string.verification_empty), toast());
        }
    }
}

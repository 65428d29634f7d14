/*
 * Launches the app the way the launcher does, through the package's launch intent, and checks the
 * consent flow. On a zh-rCN locale a dialog must be answered before anything starts. Accepting
 * starts LoginActivity and finishes the welcome screen, while declining only finishes it. On
 * en-rUS no dialog appears and login starts at once.
 */
package com.vellenia.dgkwl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import com.vellenia.dgkwl.activity.LoginActivity;
import com.vellenia.dgkwl.activity.WelcomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The app launched from its launcher entry: consent dialog on a Chinese locale, then the login screen. */
public class WelcomeTest extends AppTestBase {

    private Activity launch() throws ClassNotFoundException {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The manifest's launcher entry must be WelcomeActivity; the class is then loaded by name
        // from the intent, so the test builds exactly what the launcher would.
        assertEquals(WelcomeActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        return controller.setup().get();
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void acceptingConsentReachesLogin() throws Exception {
        bluetoothReady();
        Activity welcome = launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Nothing is started until the dialog is answered.
        assertNull(shadowOf(welcome).getNextStartedActivity());

        dialog.findViewById(R.id.okBt).performClick();

        assertEquals(LoginActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
        assertTrue(welcome.isFinishing());
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void decliningConsentClosesTheApp() throws Exception {
        bluetoothReady();
        Activity welcome = launch();
        ShadowDialog.getLatestDialog().findViewById(R.id.notUseBt).performClick();

        assertTrue(welcome.isFinishing());
        // Declining starts no activity, so finishing the welcome screen ends the app.
        assertNull(shadowOf(welcome).getNextStartedActivity());
    }

    @Test
    @Config(qualifiers = "en-rUS")
    public void otherLocaleShowsNoDialog() throws Exception {
        bluetoothReady();
        Activity welcome = launch();

        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(LoginActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
    }
}

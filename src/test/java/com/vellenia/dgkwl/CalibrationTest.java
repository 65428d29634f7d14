/*
 * Drives the calibration screen under Robolectric. Each device test logs in, connects the
 * thermometer screen to an installed Thermometer, opens calibration through the drawer and pushes
 * a reading so the current value shows. The tests then move the offset wheel, switch units or
 * leave the screen. They check the offset stored under "jiaozhun", the toasts, the result code and
 * what the thermometer screen draws afterwards. The fields are set by openCalibration and read
 * later, so that helper must run first in any test that uses them.
 */
package com.vellenia.dgkwl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.contrarywind.view.WheelView;
import com.vellenia.dgkwl.thermometer.activity.CalibrationActivity;
import com.vellenia.dgkwl.thermometer.activity.MainActivity;
import com.vellenia.dgkwl.uitl.SharedPreferencesUtil;
import com.vellenia.dgkwl.uitl.SharedPreferencesUtil2;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import standin.device.Thermometer;

/** CalibrationActivity opened from the thermometer screen's drawer. */
public class CalibrationTest extends AppTestBase {

    /**
     * Set by openCalibration so a test can push further readings after calibrating.
     */
    private Thermometer device;
    /**
     * The thermometer screen, kept so later readings and returned results can be checked against
     * what it draws.
     */
    private MainActivity screen;
    /**
     * The drawer's intent; it is also the request a test answers with receiveResult on the
     * thermometer screen.
     */
    private Intent opened;

    /** The thermometer screen connected to the stand-in, then the drawer's calibration item. */
    private CalibrationActivity openCalibration() {
        // Login and Bluetooth readiness come first because the thermometer screen connects on
        // setup; idleFor(2000) gives that connection time before the drawer is used.
        login(newPhone(), "secret1");
        bluetoothReady();
        device = (Thermometer) new Thermometer("C0:00:00:00:00:03").reading(36.8f, 900).install(app);
        screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleFor(2000);
        screen.findViewById(R.id.menu_jiaozhun_ll).performClick();
        // Building calibration from the captured intent gives it the extras the drawer sent, as a
        // real launch would.
        opened = shadowOf(screen).getNextStartedActivity();
        CalibrationActivity calibration = Robolectric.buildActivity(CalibrationActivity.class, opened).setup().get();
        // Sent once calibration is set up so its current-reading field has a value; the first test
        // expects 36.8°C from it.
        device.sendTemperature(36.8f, 900);
        idleFor(50);
        return calibration;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The user's scroll coming to rest on an item (the picker reports it as a user change). */
    private static void scrollTo(WheelView wheel, int index) {
        ReflectionHelpers.callInstanceMethod(NumberPicker.class, wheel, "setValueInternal",
                ClassParameter.from(int.class, index), ClassParameter.from(boolean.class, true));
    }

    @Test
    public void calibratePlusHalfThenReadingsIncludeIt() {
        CalibrationActivity calibration = openCalibration();
        assertEquals("36.8°C", text(calibration, R.id.curr_thermometer_tv));
        calibration.findViewById(R.id.cali_thermometer_tv).performClick();
        assertEquals(View.VISIBLE, calibration.findViewById(R.id.wheelview_rl).getVisibility());
        WheelView wheel = calibration.findViewById(R.id.wheelview);
        // There are 61 entries starting at -3.0 with index 30 selected, so the steps are 0.1 °C
        // around a zero offset. Index 35 is therefore -3.0 + 35 × 0.1 = 0.5.
        assertEquals(61, wheel.getDisplayedValues().length);
        assertEquals("-3.0", wheel.getDisplayedValues()[0]);
        assertEquals(30, wheel.getValue());

        scrollTo(wheel, 35);
        assertEquals("0.5 °C", text(calibration, R.id.cali_thermometer_tv));
        calibration.findViewById(R.id.jiaozhun_btn).performClick();
        assertEquals("Calibration done", ShadowToast.getTextOfLatestToast());
        assertTrue(calibration.isFinishing());
        assertEquals(0.5f, SharedPreferencesUtil2.getFloat(app, "jiaozhun", 0f), 0);

        // With 0.5 stored, the next reading of 36.8 must show on the seekbar as 37.3.
        device.sendTemperature(36.8f, 900);
        idleFor(50);
        assertTrue(drawn(screen.findViewById(R.id.mySeekbar)), drawn(screen.findViewById(R.id.mySeekbar)).contains("37.3"));
    }

    @Test
    public void fahrenheitWheelAndTextsThenResultOk() {
        CalibrationActivity calibration = openCalibration();
        // A false unit means Fahrenheit, and the wheel labels are rescaled by 1.8, so -3.0 becomes
        // -5.4.
        calibration.findViewById(R.id.unit_f).performClick();
        assertFalse(SharedPreferencesUtil.getUnit(app));
        WheelView wheel = calibration.findViewById(R.id.wheelview);
        assertEquals("-5.4", wheel.getDisplayedValues()[0]);
        assertEquals("0.0 °F", text(calibration, R.id.cali_thermometer_tv));
        device.sendTemperature(36.8f, 900);
        idleFor(50);
        // 36.8 °C × 1.8 + 32 = 98.24, shown with one decimal.
        assertEquals("98.2°F", text(calibration, R.id.curr_thermometer_tv));
        // Index 35 is still the 0.5 °C offset, shown as 0.5 × 1.8 = 0.9 °F.
        scrollTo(wheel, 35);
        assertEquals("0.9 °F", text(calibration, R.id.cali_thermometer_tv));

        calibration.findViewById(R.id.left_text).performClick();   // back: the offset is not applied
        assertEquals(Activity.RESULT_OK, shadowOf(calibration).getResultCode());
        assertEquals(0f, SharedPreferencesUtil2.getFloat(app, "jiaozhun", 0f), 0);
        // Answering the drawer's request with RESULT_OK makes the thermometer screen redraw its
        // scale in the new unit.
        shadowOf(screen).receiveResult(opened, Activity.RESULT_OK, null);
        assertTrue(drawn(screen.findViewById(R.id.low_seekbar)), drawn(screen.findViewById(R.id.low_seekbar)).contains("°F"));
    }

    @Test
    public void withoutDeviceTheScreenSaysSoAndCloses() {
        // Built without the drawer's intent and with no device installed.
        CalibrationActivity calibration = Robolectric.buildActivity(CalibrationActivity.class).setup().get();
        assertEquals("No device", ShadowToast.getTextOfLatestToast());
        assertTrue(calibration.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(calibration).getResultCode());
    }
}

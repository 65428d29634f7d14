package com.vellenia.dgkwl;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.vellenia.dgkwl.thermometer.activity.MainActivity;
import com.vellenia.dgkwl.view.ColorSeekBarView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import standin.device.Thermometer;

public class ThermometerTest extends AppTestBase {

    private Thermometer device;
    private MainActivity screen;

    private void openConnected() {
        login(newPhone(), "secret1");
        bluetoothReady();
        device = (Thermometer) new Thermometer("C0:00:00:00:00:02").thresholds(37.0f, 35.8f)
                .reading(36.8f, 875).install(app);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        screen = c.get();
        idleFor(2000);
    }

    @Test
    public void explore() {
        openConnected();
        System.out.println("writes " + device.getWrittenHex());
        System.out.println("power " + ((TextView) screen.findViewById(R.id.menu_power_tv)).getText());
        System.out.println("bars " + ((ColorSeekBarView) screen.findViewById(R.id.low_seekbar)).getProgress()
                + " " + ((ColorSeekBarView) screen.findViewById(R.id.high_seekbar)).getProgress());
        android.graphics.Canvas cv = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(400, 400, android.graphics.Bitmap.Config.ARGB_8888));
        screen.findViewById(R.id.mySeekbar).draw(cv);
        System.out.println("DESC " + shadowOf(cv).getDescription());
        cv = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(400, 400, android.graphics.Bitmap.Config.ARGB_8888));
        screen.findViewById(R.id.low_seekbar).draw(cv);
        System.out.println("DESC2 " + shadowOf(cv).getDescription());
        System.out.println("w " + screen.findViewById(R.id.low_seekbar).getWidth());
        screen.findViewById(R.id.menu_jiaozhun_ll).performClick();
        android.content.Intent i = shadowOf(screen).getNextStartedActivity();
        System.out.println("started " + i);
        com.vellenia.dgkwl.thermometer.activity.CalibrationActivity cal = Robolectric.buildActivity(com.vellenia.dgkwl.thermometer.activity.CalibrationActivity.class, i).setup().get();
        cal.findViewById(R.id.cali_thermometer_tv).performClick();
        com.contrarywind.view.WheelView w = cal.findViewById(R.id.wheelview);
        System.out.println("wheel " + w.getValue() + " " + java.util.Arrays.toString(w.getDisplayedValues()));
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(android.widget.NumberPicker.class, w, "setValueInternal",
             org.robolectric.util.ReflectionHelpers.ClassParameter.from(int.class, 35), org.robolectric.util.ReflectionHelpers.ClassParameter.from(boolean.class, true));
        System.out.println("cal " + ((TextView) cal.findViewById(R.id.cali_thermometer_tv)).getText());
        cal.findViewById(R.id.jiaozhun_btn).performClick();
        System.out.println("finishing " + cal.isFinishing());
        device.sendTemperature(36.8f, 870);
        idleFor(100);
        cv = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(400, 400, android.graphics.Bitmap.Config.ARGB_8888));
        screen.findViewById(R.id.mySeekbar).draw(cv);
        System.out.println("DESC3 " + shadowOf(cv).getDescription());
    }
}

/*
 * Tests the blood-pressure and thermometer history screens against records added on the server.
 * Blood-pressure history covers the last seven days in two charts, and the test checks their
 * points, circle colours, date labels and drawn output. Thermometer history covers one
 * Monday-to-Monday week at a time, with the highest and lowest values, a warning count, the axis
 * range and the unit. The helpers read chart data back and poll with waitFor, because records
 * arrive asynchronously and charts are filled only after that. The last test picks a second member
 * from the member list on both history screens.
 */
package com.vellenia.dgkwl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.vellenia.dgkwl.activity.HistoryActivity;
import com.vellenia.dgkwl.activity.MainActivity;
import com.vellenia.dgkwl.activity.MemberActivity;
import com.vellenia.dgkwl.uitl.SharedPreferencesUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;

import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** The blood-pressure and temperature history screens. */
public class HistoryTest extends AppTestBase {
    /**
     * Format of the record times; characters 5 to 10 are MM-dd and characters 5 to 16 run to the
     * minute.
     */
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /**
     * Circle colour expected for the lowest-level reading.
     */
    private static final int GREY = Color.parseColor("#AFAFAF");

    private static String daysAgo(int days) {
        return LocalDateTime.now().minusDays(days).format(TIME);
    }

    /**
     * Y values of a data set in entry order, so a whole line can be compared at once.
     */
    private static float[] ys(ILineDataSet set) {
        float[] y = new float[set.getEntryCount()];
        for (int i = 0; i < y.length; i++) {
            y[i] = set.getEntryForIndex(i).getY();
        }
        return y;
    }

    /**
     * The text the X axis prints under entry x, through the chart's own formatter.
     */
    private static String label(LineChart chart, int x) {
        return chart.getXAxis().getValueFormatter().getFormattedValue(x);
    }

    /** Lays the chart out and draws it as the screen would, once its X animation is over. */
    private ShadowLegacyCanvas draw(LineChart chart) {
        // An unmeasured chart has zero size and draws nothing, so it first gets a fixed 1000 × 600
        // px layout.
        chart.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        chart.layout(0, 0, 1000, 600);
        // Lets the X animation finish; otherwise lines and labels would be drawn only partly.
        idleFor(3000);
        Canvas canvas = new Canvas(Bitmap.createBitmap(1000, 600, Bitmap.Config.ARGB_8888));
        chart.draw(canvas);
        // The legacy canvas shadow records drawn paths and texts rather than pixels.
        return Shadow.extract(canvas);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void bloodPressureHistoryShowsLastSevenDaysWithLevelColours() {
        String phone = newPhone();
        login(phone, "secret1");
        // The first member of a new account is its owner, and the records are added under the
        // owner's UID.
        String uid = (String) server.members(phone).get(0).get("UID");
        // This record is nine days back, outside the seven days shown, so only the three later
        // records may appear.
        server.addBloodPressure(uid, 150, 95, 6, 99, daysAgo(9));
        String[] times = {daysAgo(3), daysAgo(2), daysAgo(1)};
        server.addBloodPressure(uid, 95, 60, 1, 61, times[0]);
        server.addBloodPressure(uid, 120, 80, 3, 72, times[1]);
        server.addBloodPressure(uid, 160, 100, 6, 88, times[2]);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waiting for the latest systolic value on the main screen ensures the records are served
        // before the history screen opens.
        waitFor(() -> text(main, R.id.pressure_high_value).equals("160"));
        main.findViewById(R.id.blood_arrows).performClick();

        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        LineChart pressure = history.findViewById(R.id.chart2);
        LineChart heart = history.findViewById(R.id.chart1);
        waitFor(() -> pressure.getData() != null && heart.getData() != null);
        assertEquals("(" + app.getString(R.string.oneself) + ")", text(history, R.id.left_text));
        // Set 0 is systolic and set 1 diastolic, both in time order.
        assertEquals(2, pressure.getData().getDataSetCount());
        ILineDataSet high = pressure.getData().getDataSetByIndex(0);
        assertArrayEquals(new float[]{95, 120, 160}, ys(high), 0f);
        assertArrayEquals(new float[]{60, 80, 100}, ys(pressure.getData().getDataSetByIndex(1)), 0f);
        // The third values 1, 3 and 6 of the three records must give grey, green and red circles.
        assertEquals(GREY, high.getCircleColor(0));
        assertEquals(Color.GREEN, high.getCircleColor(1));
        assertEquals(Color.RED, high.getCircleColor(2));
        assertArrayEquals(new float[]{61, 72, 88}, ys(heart.getData().getDataSetByIndex(0)), 0f);
        for (int i = 0; i < 3; i++) {
            // Labels are the MM-dd part of each record time, on both charts.
            assertEquals(times[i].substring(5, 10), label(pressure, i));
            assertEquals(times[i].substring(5, 10), label(heart, i));
        }
        ShadowLegacyCanvas drawn = draw(pressure);
        // One path is drawn per line, systolic and diastolic.
        assertEquals(2, drawn.getPathPaintHistoryCount());
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < drawn.getTextHistoryCount(); i++) {
            texts.add(drawn.getDrawnTextEvent(i).text);
        }
        for (String t : times) {
            assertTrue(texts.contains(t.substring(5, 10)));
        }
    }

    @Test
    public void bloodPressureHistoryWithoutRecordsKeepsEmptyCharts() {
        String phone = newPhone();
        login(phone, "secret1");
        // A new member has no records.
        String uid = server.addMember(phone, "Anna", 30, 0);
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class,
                new Intent(app, HistoryActivity.class).putExtra("userId", uid).putExtra("name", "Anna")).setup().get();
        LineChart pressure = history.findViewById(R.id.chart2);
        // With no data to wait for, an axis maximum of 140 shows that the empty response was
        // handled.
        waitFor(() -> pressure.getAxisLeft().getAxisMaximum() == 140);
        assertEquals("(Anna)", text(history, R.id.left_text));
        assertNull(pressure.getData());
        assertNull(((LineChart) history.findViewById(R.id.chart1)).getData());
    }

    // ---- temperature ----

    private static LocalDateTime monday(int weeks) {
        // Start of the current week's Monday, shifted by the given number of weeks.
        // LocalDate.with(MONDAY) stays inside the Monday-to-Sunday week, so a Sunday maps back six
        // days.
        return LocalDate.now().with(DayOfWeek.MONDAY).plusWeeks(weeks).atStartOfDay();
    }

    private com.vellenia.dgkwl.thermometer.activity.HistoryActivity thermoHistory(String uid, String name) {
        Intent intent = new Intent(app, com.vellenia.dgkwl.thermometer.activity.HistoryActivity.class)
                .putExtra("userId", uid).putExtra("name", name);
        return Robolectric.buildActivity(com.vellenia.dgkwl.thermometer.activity.HistoryActivity.class, intent).setup().get();
    }

    private static LineChart weekChart(Activity a) {
        // The chart is the first child of its container, and the screen may swap in a new chart,
        // so it is looked up again each time.
        return (LineChart) ((LinearLayout) a.findViewById(R.id.chart1_ll)).getChildAt(0);
    }

    /** Waits for the week's chart to hold these values. */
    private void waitForWeek(Activity a, float... values) {
        // Polled until set 0 holds exactly these values in this order, which also shows the right
        // week was loaded.
        waitFor(() -> weekChart(a).getData() != null
                && Arrays.equals(values, ys(weekChart(a).getData().getDataSetByIndex(0))));
    }

    @Test
    public void temperatureWeekShowsHighestLowestAndWarningsInTheChosenUnit() {
        String phone = newPhone();
        login(phone, "secret1");
        String uid = server.addMember(phone, "Anna", 30, 0);
        // Three records fall in this week and one in the week before, which must not count. Only
        // the two with a non-zero third value, 1 and -1, are expected as warnings.
        server.addTemperature(uid, 36.5, 0, monday(0).plusHours(8).format(TIME));
        server.addTemperature(uid, 38.6, 1, monday(0).plusDays(2).plusHours(9).format(TIME));
        server.addTemperature(uid, 35.2, -1, monday(0).plusDays(4).plusHours(10).format(TIME));
        server.addTemperature(uid, 39.9, 1, monday(-1).plusHours(8).format(TIME));

        com.vellenia.dgkwl.thermometer.activity.HistoryActivity c = thermoHistory(uid, "Anna");
        waitForWeek(c, 36.5f, 38.6f, 35.2f);
        assertEquals("(Anna)", text(c, R.id.left_text));
        assertEquals("38.6°C", text(c, R.id.his_hight_tv));
        assertEquals("35.2°C", text(c, R.id.his_low_tv));
        assertEquals("2 times", text(c, R.id.warn_times_tv));
        // The label of entry 1 is the month, day, hour and minute of the second record.
        assertEquals(monday(0).plusDays(2).plusHours(9).format(TIME).substring(5, 16), label(weekChart(c), 1));
        // Celsius charts run from 33 to 42.
        assertEquals(42f, weekChart(c).getAxisLeft().getAxisMaximum(), 0f);
        assertEquals(33f, weekChart(c).getAxisLeft().getAxisMinimum(), 0f);

        // false selects Fahrenheit, and the new screen reads the saved unit on setup.
        SharedPreferencesUtil.saveUnit(app, false);
        com.vellenia.dgkwl.thermometer.activity.HistoryActivity f = thermoHistory(uid, "Anna");
        waitForWeek(f, toF(36.5f), toF(38.6f), toF(35.2f));
        assertEquals(toF(38.6f) + "°F", text(f, R.id.his_hight_tv));
        assertEquals(toF(35.2f) + "°F", text(f, R.id.his_low_tv));
        // The same range in Fahrenheit is 91 to 108.
        assertEquals(108f, weekChart(f).getAxisLeft().getAxisMaximum(), 0f);
        assertEquals(91f, weekChart(f).getAxisLeft().getAxisMinimum(), 0f);
    }

    private static float toF(float c) {
        // Uses the app's own conversion so the expected texts match its rounding.
        return com.vellenia.dgkwl.thermometer.activity.MainActivity.getCtoF(c);
    }

    @Test
    public void weekButtonsAskForMondayToMondayWeeksAndAnEmptyWeekShowsDashes() {
        String phone = newPhone();
        login(phone, "secret1");
        String uid = server.addMember(phone, "Anna", 30, 0);
        // For weeks -1, 0 and 1 there is one reading 30 minutes after that week's Monday and one
        // 30 minutes before the next Monday. Each week therefore holds exactly two readings, 36 +
        // w and 37 + w, placed near both edges of the Monday-to-Monday span.
        for (int w = -1; w <= 1; w++) {
            server.addTemperature(uid, 36.0 + w, 0, monday(w).plusMinutes(30).format(TIME));
            server.addTemperature(uid, 37.0 + w, 0, monday(w + 1).minusMinutes(30).format(TIME));
        }
        // With a null name, the title falls back to the owner label.
        com.vellenia.dgkwl.thermometer.activity.HistoryActivity h = thermoHistory(uid, null);
        waitForWeek(h, 36f, 37f);
        assertEquals("(" + app.getString(R.string.oneself) + ")", text(h, R.id.left_text));
        h.findViewById(R.id.last_week).performClick();
        waitForWeek(h, 35f, 36f);
        h.findViewById(R.id.this_week).performClick();
        waitForWeek(h, 36f, 37f);
        h.findViewById(R.id.next_week).performClick();
        waitForWeek(h, 37f, 38f);

        LineChart before = weekChart(h);
        // Week +2 has no records, so the screen must show dashes, zero warnings and a new chart
        // without data.
        h.findViewById(R.id.next_week).performClick();
        waitFor(() -> text(h, R.id.his_hight_tv).startsWith("--"));
        assertEquals("-- °C", text(h, R.id.his_low_tv));
        assertEquals("0 times", text(h, R.id.warn_times_tv));
        assertNotSame(before, weekChart(h));
        assertNull(weekChart(h).getData());
    }

    @Test
    public void weekStartsOnMondayAlsoFromSunday() throws Exception {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        // A mid-week day and the week's last day must map to the same Monday as the Monday itself.
        for (String day : new String[]{"2024-05-13", "2024-05-16", "2024-05-19"}) {
            Date monday = com.vellenia.dgkwl.thermometer.activity.HistoryActivity.getThisWeekMonday(f.parse(day));
            assertEquals(day, "2024-05-13", f.format(monday));
        }
    }

    // ---- check others ----

    private void pickSecondMember(Activity history, String uid) {
        // The right-hand title item opens the member list.
        history.findViewById(R.id.right_text).performClick();
        MemberActivity member = Robolectric.buildActivity(MemberActivity.class,
                shadowOf(history).getNextStartedActivity()).setup().get();
        RecyclerView list = member.findViewById(R.id.recycleview);
        // A RecyclerView creates rows only when laid out, and the members arrive asynchronously,
        // so layout repeats inside the wait until row 1 exists.
        waitFor(() -> {
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1920);
            return list.findViewHolderForAdapterPosition(1) != null;
        });
        // Row 1 is the member added after the owner at row 0; picking it must reopen the same
        // history class with that member's ID and name.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent next = shadowOf(member).getNextStartedActivity();
        assertEquals(history.getClass().getName(), next.getComponent().getClassName());
        assertEquals(uid, next.getStringExtra("userId"));
        assertEquals("Anna", next.getStringExtra("name"));
    }

    @Test
    public void checkOthersOpensTheMemberListAndAPickedMembersHistory() {
        String phone = newPhone();
        login(phone, "secret1");
        String anna = server.addMember(phone, "Anna", 30, 0);
        String self = (String) server.members(phone).get(0).get("UID");
        // Blood-pressure history is checked first, then thermometer history with an empty name.
        pickSecondMember(Robolectric.buildActivity(HistoryActivity.class,
                new Intent(app, HistoryActivity.class).putExtra("userId", self)).setup().get(), anna);
        pickSecondMember(thermoHistory(self, ""), anna);
    }
}

/*
 * Shows one person's blood pressure and heart rate history as two line charts. onCreate reads the
 * stored session header, sets up the title bar and charts, then calls GetNetData.GetOverallData
 * for the user id passed in the intent. The result arrives at the handler as message 8 carrying a
 * Map. The handler turns its bloodPressures and heartRates parts into typed lists with Gson,
 * builds chart entries and short date labels from each record, and hands them to ChartUtil. An
 * empty list instead leaves its chart with a fixed 0 to 140 axis.
 */
package com.vellenia.dgkwl.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.vellenia.backstage.GetNetData;
import com.vellenia.backstage.entity.BloodPressure;
import com.vellenia.backstage.entity.HeartRate;
import com.vellenia.blelibrary.utils.CalendarUtil;
import com.vellenia.dgkwl.R;
import com.vellenia.dgkwl.uitl.ChartUtil;
import com.vellenia.dgkwl.uitl.SharedPreferencesUtil2;
import com.vellenia.dgkwl.view.BannerHelp;
import com.youth.banner.Banner;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class HistoryActivity extends Activity implements View.OnClickListener {
    private ImageView headImage;
    private TextView leftText;
    private TextView titleText;
    private TextView rightText;
    private Banner banner;
    private GetNetData getNetData = null;
    /**
     * Read from the "headerStr" preference, which ForgetActivity writes as "JSESSIONID=" followed
     * by the session value.
     */
    private String header;
    private LineChart heartRateLineChart;
    private LineChart bloodPressureLineChart;
    /**
     * Chart points are appended to these lists, one per record, with x equal to the record's
     * index; no code in this class clears them.
     */
    private List<Entry> heartRateValues = new ArrayList<>();
    private List<Entry> bloodPressureValues = new ArrayList<>();
    private List<Entry> lowTensionValues = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        header = SharedPreferencesUtil2.getString(this, "headerStr");
        getNetData = new GetNetData(this);
        init();
        initView();
        Intent intent = getIntent();
        if (intent != null) {
            String userId = intent.getStringExtra("userId");

            getNetData.GetOverallData(header, userId, handler);
            String name = intent.getStringExtra("name");
            // This runs after initView, so the bracketed name replaces the blank text set there.
            // An absent or empty name shows the "oneself" string instead.
            if (name == null || name.equals("")) {
                leftText.setText("(" + getResources().getString(R.string.oneself) + ")");
            } else {
                leftText.setText("(" + name + ")");
            }
        }
    }

    private void init() {
        leftText = findViewById(R.id.left_text);
        titleText = findViewById(R.id.title_text);
        rightText = findViewById(R.id.right_text);
        banner = findViewById(R.id.banner);
        BannerHelp.setBanner(banner, this);
        headImage = findViewById(R.id.head_image);
        headImage.setVisibility(View.VISIBLE);
        heartRateLineChart = findViewById(R.id.chart1);
        bloodPressureLineChart = findViewById(R.id.chart2);
    }

    private void initView() {
        Drawable drawable = getResources().getDrawable(R.mipmap.back);
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        leftText.setText(" ");
        // initView runs after init, so the head image ends up invisible even though init made it
        // visible.
        headImage.setVisibility(View.INVISIBLE);
        leftText.setCompoundDrawables(drawable, null, null, null);
        titleText.setText(getResources().getString(R.string.record));
        rightText.setText(getResources().getString(R.string.check_others));
        leftText.setOnClickListener(this);
        titleText.setOnClickListener(this);
        rightText.setOnClickListener(this);
        ChartUtil.initChart(this, heartRateLineChart);
        ChartUtil.initChart(this, bloodPressureLineChart);
    }

    public String[] SetBloodPressureData(List<Integer> colors, List<BloodPressure> list, int dateLength) {
        // Fills colors in place and appends one high and one low entry per record. colors must
        // already hold at least list.size() items, because set(i) replaces an item rather than
        // adding one.
        String[] date = new String[list.size()];

        for (int i = 0; i < list.size(); i++) {
            Entry highTensionEntry = new Entry();
            highTensionEntry.setX(i);
            Entry lowTensionEntry = new Entry();
            lowTensionEntry.setX(i);
            BloodPressure bloodPressure = list.get(i);
            // Level 1 or below is grey, 2 to 4 green, and 5 to 6 red. A level above 6 matches no
            // branch and keeps the colour already in the list, which the handler presets to grey.
            // For example, levels 0, 3, 6 and 9 give grey, green, red and grey.
            if (bloodPressure.getLevel() <= 1) {
                colors.set(i, Color.parseColor("#AFAFAF"));
            } else if (bloodPressure.getLevel() >= 2 && bloodPressure.getLevel() <= 4) {
                colors.set(i, Color.GREEN);
            } else if (bloodPressure.getLevel() > 4 && bloodPressure.getLevel() <= 6) {
                colors.set(i, Color.RED);
            }
            highTensionEntry.setY(bloodPressure.getHighValue());
            lowTensionEntry.setY(bloodPressure.getLowValue());
            bloodPressureValues.add(highTensionEntry);
            lowTensionValues.add(lowTensionEntry);
            // Keeps the characters at indexes 5 to 9 of the creation time; for a dash-separated
            // timestamp with a four-digit year that is the month and day. A string shorter than 10
            // characters throws.
            date[i] = bloodPressure.getCreateTime().substring(5, 10);
        }
        return date;
    }

    public String[] SetHeartRateData(List<HeartRate> list, int dateLength) {
        // Same pattern as SetBloodPressureData, but with a single series and no colours.
        String[] date = new String[list.size()];
        for (int i = 0; i < list.size(); i++) {
            Entry heartRateEntry = new Entry();
            heartRateEntry.setX(i);
            HeartRate heartRate = list.get(i);
            heartRateEntry.setY(heartRate.getRate());
            heartRateValues.add(heartRateEntry);
            date[i] = heartRate.getCreateTime().substring(5, 10);
        }
        return date;
    }

    /**
     * Created during construction on the main thread, so the chart updates here run on the UI
     * thread. Only message 8 is handled, and any other what value is ignored.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 8:
                    Gson gson = new Gson();
                    Map map = (Map) msg.obj;

                    // Each part of the Map is written back to JSON and read again with a
                    // TypeToken, so Gson builds typed BloodPressure and HeartRate objects instead
                    // of nested maps.
                    String bloodPressureJson = gson.toJson(map.get("bloodPressures"));//血压
                    String heartRateJson = gson.toJson(map.get("heartRates"));//心率
                    List<BloodPressure> listBloodPressure = gson.fromJson(bloodPressureJson, new TypeToken<List<BloodPressure>>() {
                    }.getType());
                    List<HeartRate> listHeartRate = gson.fromJson(heartRateJson, new TypeToken<List<HeartRate>>() {
                    }.getType());
                    String[] bloodPressureDate = null;
                    String[] heartRateDate = null;
                    if (listBloodPressure.size() > 3) {
                    }
                    if (listBloodPressure.size() > 0) {
                        bloodPressureDate =   new String[listBloodPressure.size()];
                        // One grey colour is preset per record so that SetBloodPressureData can
                        // replace them by index.
                        List<Integer> mColor = new ArrayList<>();
                        for (int i = 0; i < bloodPressureDate.length; i++) {
                            mColor.add(Color.parseColor("#AFAFAF"));
                        }
                        bloodPressureDate =   SetBloodPressureData(mColor,listBloodPressure,7);
                        ChartUtil.notifyDataSetChanged(bloodPressureLineChart, bloodPressureValues, lowTensionValues, mColor,bloodPressureDate, HistoryActivity.this);
                    } else {

                        // With no records the axis is fixed at 0 to 140 with 8 forced labels,
                        // which gives steps of 140 / 7 = 20: 0, 20, up to 140.
                        bloodPressureLineChart.getAxisLeft().setAxisMaximum(140);
                        bloodPressureLineChart.getAxisLeft().setAxisMinimum(0);
                        bloodPressureLineChart.getAxisLeft().setLabelCount(8, true);
                    }

                    if (listHeartRate.size() != 0) {
                        heartRateDate =   SetHeartRateData(listHeartRate, 7);
                        // The heart rate chart has no second series and no per-point colours, so
                        // null is passed for both.
                        ChartUtil.notifyDataSetChanged(heartRateLineChart, heartRateValues, null, null,heartRateDate, HistoryActivity.this);
                    } else {
                        heartRateLineChart.getAxisLeft().setAxisMaximum(140);
                        heartRateLineChart.getAxisLeft().setAxisMinimum(0);
                        heartRateLineChart.getAxisLeft().setLabelCount(8, true);
                    }
                    break;

            }

        }
    };

    /**
     * Index i gets CalendarUtil.getDateBefore with an offset of dateLength - 1 - i, so with a
     * length of 7 the last slot gets offset 0 and the first gets offset 6.
     */
    private String[] DateArray(int dateLength) {
        String[] date = new String[dateLength];
        for (int i = dateLength - 1; i >= 0; i--) {
            date[i] = CalendarUtil.getDateBefore(new Date(), (dateLength - 1) - i);
        }
        return date;
    }

    /**
     * Linear search that returns the first matching index, or -1 when no element equals str; a
     * null element would throw.
     */
    public int getIndex(String[] date, String str) {
        for (int i = 0; i < date.length; i++) {
            if (date[i].equals(str)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_text:
                finish();
                break;
            case R.id.title_text:

                break;
            case R.id.right_text:
                Intent intent = new Intent(this, MemberActivity.class);
                intent.putExtra("isChang", true);
                startActivity(intent);
                break;
        }
    }

}

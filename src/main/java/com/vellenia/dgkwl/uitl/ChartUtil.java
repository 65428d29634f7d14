/*
 * Configures MPAndroidChart line charts and fills them with one or two lines of entries. A chart
 * is set up once through the initChart overloads, all of which end in the five-argument version.
 * notifyDataSetChanged then installs a date-based x-axis formatter and hands the entries to
 * setChartData for one line or setTowChartData for two. Both setters build new data sets on first
 * use; once the chart holds data, they only swap values and circle colours into the existing sets.
 * xValuesProcess builds x-axis label arrays for the day and week mode codes.
 */
package com.vellenia.dgkwl.uitl;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Matrix;

import androidx.core.content.ContextCompat;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.vellenia.dgkwl.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ChartUtil {

    /**
     * Mode codes compared against fDatas in xValuesProcess; dayValue defaults to 0. None is final,
     * so reassigning one changes which code selects each mode.
     */
    public static int dayValue;
    public static int weekValue = 1;
    public static int monthValue = 2;

    /**
     * 初始化折线图
     */
    public static LineChart initChart(Context context, LineChart lineChart) {
        // With no bounds, the five-argument version uses six labels and an axis minimum of 3.
        return initChart(context, lineChart, null, null);
    }
    /**
     * isfloat is passed as false, so bounds given here get half-unit label spacing.
     */
    public static LineChart initChart(Context context, LineChart lineChart, Float yHigh, Float yLow) {
        return initChart(context, lineChart, yHigh, yLow, false);
    }

    /**
     * 初始化折线图
     */
    public static LineChart initChart(Context context, LineChart lineChart, Float yHigh, Float yLow, boolean isfloat) {
        // Later calls in this method override several of these early settings. Y scaling ends
        // disabled, x-axis text ends at size 8, first/last clipping avoidance ends off and the
        // background ends white, so a change must go to the last call for each property.
        lineChart.setScaleEnabled(true);
        lineChart.setTouchEnabled(true);
        lineChart.setScaleXEnabled(true);
        lineChart.setScaleYEnabled(true);
        lineChart.setVisibleXRangeMinimum(6);

        // Given bounds need yLow as well as yHigh non-null, since yLow is unboxed below.
        if (yHigh == null) {
            lineChart.getAxisLeft().setLabelCount(6);
            lineChart.getAxisLeft().setAxisMinimum(3);
        } else {
            if (!isfloat) {
                // One label per half unit: bounds 42 and 35 give 7 / 0.5 = 14 labels, and the
                // isfloat branch gives 7. The cast truncates, so a range of 7.3 here also gives
                // 14.
                lineChart.getAxisLeft().setLabelCount((int) ((yHigh - yLow) / 0.5));
            } else {
                lineChart.getAxisLeft().setLabelCount((int) (yHigh - yLow));
            }
            lineChart.getAxisLeft().setAxisMinimum(yLow);
            lineChart.getAxisLeft().setAxisMaximum(yHigh);
            // The label count doubles as the minimum visible y-range, so 14 labels keep at least
            // 14 y-units in view.
            lineChart.setVisibleYRangeMinimum(lineChart.getAxisLeft().getLabelCount(), lineChart.getAxisLeft().getAxisDependency());
        }

        lineChart.getXAxis().setTextSize(6);
        lineChart.setBackgroundColor(Color.parseColor("#00000000"));//设置透明
        MyMarkerView mv = new MyMarkerView(context, R.layout.content_marker_view);
        // The marker's float flag follows whether bounds were given, not isfloat.
        if (yHigh != null) {
            mv.setIsFloat(true);
        }
        lineChart.setMarker(mv); // Set the marker to the chart
        // Offsets are left, top, right and bottom in pixels, replacing the library's automatic
        // offset calculation.
        lineChart.setViewPortOffsets(90, 50, 50, 50);//折线图距离四周的距离
        lineChart.getLegend().setEnabled(false);

        Description description = new Description();
        description.setEnabled(false);
        lineChart.setDescription(description);
        lineChart.getDescription().setEnabled(false);

        lineChart.setNoDataText(context.getString(R.string.no_records));

        lineChart.setDrawGridBackground(false);//是否显示表格颜色
        lineChart.setScaleEnabled(true);   //启动图表缩放事件
        lineChart.setScaleXEnabled(true);
        lineChart.setScaleYEnabled(false);
        lineChart.setBackgroundColor(Color.parseColor("#ffffff"));//设置背景
        lineChart.setGridBackgroundColor(Color.parseColor("#ffffff"));

        Legend mLegend = lineChart.getLegend();
        mLegend.setEnabled(false);

        XAxis xAxis = lineChart.getXAxis();
        xAxis.setDrawAxisLine(true);
        xAxis.setDrawGridLines(true);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTextSize(15);
        xAxis.setAvoidFirstLastClipping(true);
        // This formatter only delegates to the default; notifyDataSetChanged later replaces it
        // with a date formatter.
        xAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                return super.getFormattedValue(value);
            }
        });
        xAxis.setAxisLineColor(Color.parseColor("#DFDFDF"));
        xAxis.setGridColor(Color.parseColor("#DFDFDF"));
        xAxis.setGranularity(1f);// 设置最小的间隔，防止出现重复的
        YAxis leftAxis = lineChart.getAxisLeft();
        leftAxis.setEnabled(true);
        leftAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);//label 外侧
        leftAxis.setTextSize(8);
        xAxis.setTextSize(8);
        leftAxis.setGridColor(Color.parseColor("#DFDFDF"));
        leftAxis.setAxisLineColor(Color.parseColor("#DFDFDF"));
        leftAxis.setDrawAxisLine(true);
        leftAxis.setDrawGridLines(true);
        xAxis.setDrawLabels(true);  //  显示刻度值
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);//X轴设置显示位置在底部
        xAxis.setAvoidFirstLastClipping(false);

        leftAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                // Whole numbers drop their decimals; 36.5 prints as 36.5, and 36.33 as 36.3 after
                // truncating to one decimal.
                if ((value * 10) % 10 == 0) {
                    return "" + ((int) (value));
                } else {
                    return "" + ((int) (value * 10)) / 10f;
                }
            }
        });
        YAxis rightAxis = lineChart.getAxisRight();
        rightAxis.setEnabled(false);//右边的Y轴不启用
        rightAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);//label 外侧
        rightAxis.setTextSize(16);
        rightAxis.setGridColor(Color.parseColor("#DFDFDF"));
        rightAxis.setAxisLineColor(Color.parseColor("#DFDFDF"));
        // Uses the same one-decimal truncation as the left axis.
        rightAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                if ((value * 10) % 10 == 0) {
                    return "" + ((int) (value));
                } else {
                    return "" + ((int) (value * 10)) / 10f;
                }
            }
        });

        // An identity matrix replaces the viewport's touch matrix, clearing any zoom or pan left
        // from earlier use of this chart.
        Matrix mMatrix = new Matrix();
        mMatrix.postScale(1f, 1f);
        lineChart.getViewPortHandler().refresh(mMatrix, lineChart, false);
        lineChart.animateX(2000);

        lineChart.setLogEnabled(false);//设置打印日志
        lineChart.invalidate();
        return lineChart;
    }

    /**
     * 设置折线图数据
     */
    public static void setChartData(LineChart lineChart, List<Entry> yVals, String color, Activity activity) {
        // One circle colour per entry, matched to yVals by index: y at or above 90 is red and
        // anything lower is grey, so 95 is red and 36.5 grey.
        List<Integer> color_list = new ArrayList<>();
        for (Entry e : yVals){
            if (e.getY() >= 90){
                color_list.add(Color.RED);
            }else {
                color_list.add(Color.parseColor("#AFAFAF"));
            }
        }
        // When the chart already has data only the first set's values and circle colours are
        // swapped in; its colour and style stay as they were, so the color argument is ignored.
        if (lineChart.getData() != null &&
                lineChart.getData().getDataSetCount() > 0) {
            LineDataSet set1 = (LineDataSet) lineChart.getData().getDataSetByIndex(0);
            set1.setValues(yVals);
            set1.setCircleColors(color_list);
            lineChart.getData().notifyDataChanged();
            lineChart.notifyDataSetChanged();
        } else {
            LineDataSet set = new LineDataSet(yVals, "");
            // parseColor accepts strings such as "#RRGGBB" and throws IllegalArgumentException for
            // an unparsable one.
            set.setColor(Color.parseColor(color));//线的颜色
            set.setMode(LineDataSet.Mode.LINEAR);
            set.setDrawCircles(true);
            set.setDrawValues(false);
            set.setHighlightEnabled(true);
            set.setDrawFilled(true);
            set.setFillDrawable(ContextCompat.getDrawable(activity, R.drawable.fade_set));
            set.setHighLightColor(Color.parseColor("#00000000"));   //点击交叉线颜色
            set.setLineWidth(0.5f);  //线宽
            set.setDrawCircleHole(true);
            set.setCircleSize(3f);   //圆点的大小
            set.setCircleColors(color_list);    //圆点颜色
            LineData data = new LineData(set);
            lineChart.setData(data);
            // Runs after setData and limits the view to between 3 and 6 x-units, replacing
            // initChart's minimum of 6; further entries are reached by scrolling.
            lineChart.setVisibleXRangeMinimum(3);
            lineChart.setVisibleXRangeMaximum(6);
            lineChart.invalidate();
        }
    }

    /**
     * 设置双折线图数据
     */
    public static void setTowChartData(LineChart lineChart, List<Entry> yVals,List<Entry> yVals1, List<Integer> clist) {
        ArrayList<ILineDataSet> lineDataSets = new ArrayList<>();
        if (lineChart.getData() != null &&
                lineChart.getData().getDataSetCount() > 0) {
            // On refresh both lines get their new values and circle colours.
            LineDataSet set1 = (LineDataSet) lineChart.getData().getDataSetByIndex(0);
            set1.setValues(yVals);
            set1.setCircleColors(clist);
            // The existing data must already hold a second set, as the else branch builds. Both
            // lines take the same clist, indexed by entry position within each line.
            LineDataSet set2 = (LineDataSet) lineChart.getData().getDataSetByIndex(1);
            set2.setValues(yVals1);
            set2.setCircleColors(clist);
            lineChart.getData().notifyDataChanged();
            lineChart.notifyDataSetChanged();
        } else {
            // First build: line one is #00A7FF and line two #6AD5FF. Both are styled by
            // setLineDataStyle and, unlike setChartData, have no fill.
            LineDataSet set = new LineDataSet(yVals, "");
            set.setColor(Color.parseColor("#00A7FF"));//线的颜色
            setLineDataStyle(set);
            LineDataSet set1 = new LineDataSet(yVals1, "");
            setLineDataStyle(set1);
            set1.setColor(Color.parseColor("#6AD5FF"));//线的颜色
            set.setCircleColors(clist);    //圆点颜色
            set1.setCircleColors(clist);
            lineDataSets.add(set);
            lineDataSets.add(set1);
            LineData data = new LineData(lineDataSets);
            lineChart.setData(data);
            lineChart.setVisibleXRangeMinimum(3);
            lineChart.setVisibleXRangeMaximum(6);
            lineChart.invalidate();
        }
    }

    /**
     * Matches the style setChartData gives a new set, except for colour and fill.
     */
    private static void setLineDataStyle(LineDataSet set){
        set.setMode(LineDataSet.Mode.LINEAR);
        set.setDrawCircles(true);
        set.setDrawValues(false);
        set.setHighlightEnabled(true);
        set.setLineWidth(0.5f);  //线宽
        set.setDrawCircleHole(true);
        set.setHighLightColor(Color.parseColor("#00000000"));   //点击交叉线颜色
        set.setCircleSize(3f);   //圆点的大小
    }

    public static void notifyDataSetChanged(LineChart binding_mChart, List<Entry> maxList, List<Entry> minList, List<Integer> clist,final String[] date, Activity activity){
        // Integer x values index date. Non-integer, negative or out-of-range x gives an empty
        // label. An entry with at least three dash-separated parts shows its second and third
        // parts, so YYYY-MM-DD shows as MM/DD; any other entry shows whole.
        binding_mChart.getXAxis().setValueFormatter(new ValueFormatter() {//x轴显示对应日期
            @Override
            public String getFormattedValue(float value) {
                if ((value > (int) value) || (int) value >= date.length || (int) value < 0) {
                    return "";
                }else {
                    if (date[(int) value].split("-").length >= 3) return date[(int) value].split("-")[1] + "/" + date[(int) value].split("-")[2];
                    else return date[(int) value];
                }
            }
        });
        binding_mChart.invalidate();
        // A non-null minList selects two lines with maxList first; otherwise maxList alone is
        // drawn in #E4A780, and activity supplies the fill drawable.
        if (minList != null){
            setTowChartData(binding_mChart, maxList, minList, clist);
        }else {
            setChartData(binding_mChart, maxList, "#E4A780", activity);
        }

    }

    private static String[] xValuesProcess(int fDatas, String[] Xvaules) {
        if (fDatas == dayValue) {
            // Day mode: index 6 holds the current time and each earlier index is 3 hours before
            // the next, so index 0 is 18 hours before now.
            String[] dateXvaule = new String[7];
            long time = System.currentTimeMillis();
            for (int i = 6; i >= 0; i--) {
                dateXvaule[i] = TimeUtils.dateToString(time, TimeUtils.dateFormat_day);
                time -= 3 * 60 * 60 * 1000;
            }
            return dateXvaule;
        } else if (fDatas == weekValue) {
            // Calendar's DAY_OF_WEEK runs 1 to 7, so Xvaules needs seven entries, and stepping
            // back with 1 wrapping to 7 puts today at index 6. If DAY_OF_WEEK is 4, indices 6 down
            // to 0 get Xvaules[3], [2], [1], [0], [6], [5], [4].
            String[] dateXvaule = new String[7];
            Calendar c = Calendar.getInstance();
            int fweekDay = c.get(Calendar.DAY_OF_WEEK);
            for (int i = 6; i >= 0; i--) {
                dateXvaule[i] = Xvaules[fweekDay - 1];
                if (fweekDay == 1) {
                    fweekDay = 7;
                } else {
                    fweekDay -= 1;
                }
            }
            return dateXvaule;
        } else if (fDatas == monthValue) {
            String[] dateXvaule = new String[Xvaules.length];
            return dateXvaule;
        } else {
            // A code matching none of the three modes yields an empty array.
            return new String[0];
        }
    }

}

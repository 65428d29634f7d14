// Stand-in for the MPAndroidChart 3.1 library (not served by any registry): only the members this app calls.
package com.github.mikephil.charting.components;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.ValueFormatter;

public abstract class AxisBase extends ComponentBase {
    /**
     * The default here prints String.valueOf, so 10 shows as 10.0, unlike the library's default
     * axis formatter, which picks a count of decimals itself.
     */
    private ValueFormatter mValueFormatter = new ValueFormatter() {
    };
    private int mGridColor = Color.GRAY;
    private int mAxisLineColor = Color.GRAY;
    private boolean mDrawAxisLine = true;
    private boolean mDrawGridLines = true;
    private boolean mDrawLabels = true;
    private int mLabelCount = 6;
    private boolean mForceLabels;
    private float mGranularity = 1f;
    private boolean mGranularityEnabled;
    private boolean mCustomAxisMin;
    private boolean mCustomAxisMax;
    protected float mAxisMinimum;
    protected float mAxisMaximum;

    /** Kept within 2 to 25; the labels fall on round steps. */
    public void setLabelCount(int count) {
        setLabelCount(count, false);
    }

    /** force: exactly count labels evenly from the minimum to the maximum. */
    public void setLabelCount(int count, boolean force) {
        mLabelCount = Math.max(2, Math.min(25, count));
        mForceLabels = force;
    }

    public int getLabelCount() {
        return mLabelCount;
    }

    public void setAxisMinimum(float min) {
        mCustomAxisMin = true;
        mAxisMinimum = min;
    }

    public void setAxisMaximum(float max) {
        mCustomAxisMax = true;
        mAxisMaximum = max;
    }

    public float getAxisMinimum() {
        return mAxisMinimum;
    }

    public float getAxisMaximum() {
        return mAxisMaximum;
    }

    public float getAxisRange() {
        return Math.abs(mAxisMaximum - mAxisMinimum);
    }

    /** Smallest step between two labels. */
    public void setGranularity(float granularity) {
        mGranularity = granularity;
        mGranularityEnabled = true;
    }

    public void setGridColor(int color) {
        mGridColor = color;
    }

    public int getGridColor() {
        return mGridColor;
    }

    public void setAxisLineColor(int color) {
        mAxisLineColor = color;
    }

    public int getAxisLineColor() {
        return mAxisLineColor;
    }

    public void setDrawAxisLine(boolean enabled) {
        mDrawAxisLine = enabled;
    }

    public boolean isDrawAxisLineEnabled() {
        return mDrawAxisLine;
    }

    public void setDrawGridLines(boolean enabled) {
        mDrawGridLines = enabled;
    }

    public boolean isDrawGridLinesEnabled() {
        return mDrawGridLines;
    }

    public void setDrawLabels(boolean enabled) {
        mDrawLabels = enabled;
    }

    public boolean isDrawLabelsEnabled() {
        return mDrawLabels;
    }

    /**
     * A null formatter is stored as given, where the library falls back to its default formatter.
     */
    public void setValueFormatter(ValueFormatter formatter) {
        mValueFormatter = formatter;
    }

    public ValueFormatter getValueFormatter() {
        return mValueFormatter;
    }

    /** Sets the range from the data unless a bound was given; a flat range is widened by 1 each way. */
    public void calculate(float dataMin, float dataMax, float spaceFraction) {
        float min = mCustomAxisMin ? mAxisMinimum : dataMin;
        float max = mCustomAxisMax ? mAxisMaximum : dataMax;
        if (max == min) {
            max += 1f;
            min -= 1f;
        }
        float space = Math.abs(max - min) * spaceFraction;
        // A custom bound stays as set even when a flat range was widened, whereas the library
        // widens it too; padding here is spaceFraction of the range, an argument the library's
        // calculate does not take.
        mAxisMinimum = mCustomAxisMin ? mAxisMinimum : min - space;
        mAxisMaximum = mCustomAxisMax ? mAxisMaximum : max + space;
    }

    /** Label values within min..max, in the library's way (round steps, or forced even steps). */
    public float[] computeLabels(float min, float max) {
        // The library computes these values in its axis renderer and keeps them on the axis; here
        // they are only returned to the caller.
        double range = Math.abs(max - min);
        if (range <= 0 || Double.isInfinite(range)) {
            return new float[0];
        }
        if (mForceLabels) {
            float[] values = new float[mLabelCount];
            for (int i = 0; i < mLabelCount; i++) {
                values[i] = (float) (min + i * range / (mLabelCount - 1));
            }
            return values;
        }
        double interval = roundToNextSignificant(range / mLabelCount);
        if (mGranularityEnabled && interval < mGranularity) {
            interval = mGranularity;
        }
        double magnitude = roundToNextSignificant(Math.pow(10, Math.floor(Math.log10(interval))));
        if ((int) (interval / magnitude) > 5) {
            interval = 10 * magnitude;
        }
        double first = Math.ceil(min / interval) * interval;
        double last = Math.nextUp(Math.floor(max / interval) * interval);
        int n = 0;
        for (double f = first; f <= last; f += interval) {
            n++;
        }
        float[] values = new float[n];
        for (int i = 0; i < n; i++) {
            double v = first + i * interval;
            values[i] = (float) (v == 0 ? 0 : v);
        }
        return values;
    }

    private static double roundToNextSignificant(double number) {
        double magnitude = Math.pow(10, 1 - (int) Math.ceil(Math.log10(Math.abs(number))));
        return Math.round(number * magnitude) / magnitude;
    }
}

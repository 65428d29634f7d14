/*
 * Wraps NumberPicker so its value is an index into a label list. setLabels sets the range
 * 0..size-1 and shows the labels, and the change listener maps each new index back to its label.
 * The cycle flag is kept in a field because changing the range resets wrapping.
 */
package com.vellenia.dgkwl.view;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.NumberPicker;

import java.util.ArrayList;
import java.util.List;

/**
 * Label wheel of the age dialog, handed on to the platform's NumberPicker (always three rows shown;
 * the divider colour is the platform's).
 */
public class CycleWheelView extends NumberPicker {
    private final List<String> mLabels = new ArrayList<>();
    private boolean mCycleEnable;
    private WheelItemSelectedListener mListener;

    public CycleWheelView(Context context) {
        this(context, null);
    }

    public CycleWheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Blocks focus on the inner text field, so a tap scrolls the wheel instead of opening the
        // keyboard.
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        setOnValueChangedListener(new OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                if (mListener != null) {
                    // newVal is a valid index because the minimum is always 0 and the maximum is
                    // size - 1.
                    mListener.onItemSelected(newVal, mLabels.get(newVal));
                }
            }
        });
    }

    public void setLabels(List<String> labels) {
        mLabels.clear();
        mLabels.addAll(labels);
        // Clears the old labels first, so the picker never reads the old array while the range
        // grows to fit a longer list.
        setDisplayedValues(null);
        setMinValue(0);
        setMaxValue(Math.max(0, mLabels.size() - 1));
        setDisplayedValues(mLabels.isEmpty() ? null : mLabels.toArray(new String[0]));
        // Reapplied because setMinValue and setMaxValue recompute wrapping themselves.
        setWrapSelectorWheel(mCycleEnable);
    }

    public void setLabelSelectColor(int color) {
        // Below Android 10 NumberPicker has no public text colour setter, so the call is skipped
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            setTextColor(color);
        }
    }

    public void setCycleEnable(boolean enable) {
        mCycleEnable = enable;
        setWrapSelectorWheel(enable);
    }

    public void setSelection(int selection) {
        // NumberPicker.setValue does not call the change listener, so a selection made in code is
        // not reported; an out-of-range value is clamped, or wrapped when wrapping is on.
        setValue(selection);
    }

    /** Size must be odd and at least 3. */
    public void setWheelSize(int wheelSize) throws CycleWheelViewException {
        // Example: 5 passes, while 4 and 1 throw.
        if (wheelSize < 3 || wheelSize % 2 != 1) {
            throw new CycleWheelViewException("Wheel Size Error , Must Be 3,5,7,9...");
        }
    }

    /** Below 1 the outer labels fade out. */
    public void setAlphaGradual(float alphaGradual) {
        // Any value below 1, such as 0.6, turns fading on; only the comparison with 1 matters.
        setVerticalFadingEdgeEnabled(alphaGradual < 1f);
    }

    public void setDivider(int dividerColor, int dividerWidth) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            setSelectionDividerHeight(dividerWidth);
        }
    }

    public void setSolid(int unselectedSolidColor, int selectedSolidColor) {
        setBackgroundColor(unselectedSolidColor);
    }

    public void setOnWheelItemSelectedListener(WheelItemSelectedListener listener) {
        mListener = listener;
    }

    public interface WheelItemSelectedListener {
        void onItemSelected(int position, String label);
    }

    public static class CycleWheelViewException extends Exception {
        public CycleWheelViewException(String detailMessage) {
            super(detailMessage);
        }
    }
}

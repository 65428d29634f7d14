// Stand-in for the MPAndroidChart 3.1 library (not served by any registry): only the members this app calls.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
    private boolean mAvoidFirstLastClipping;

    public enum XAxisPosition {
        BOTTOM
    }

    /** Labels are always drawn below the chart. */
    public void setPosition(XAxisPosition position) {
    }

    /** Keeps the outermost labels inside the drawing area. */
    public void setAvoidFirstLastClipping(boolean enabled) {
        mAvoidFirstLastClipping = enabled;
    }

    public boolean isAvoidFirstLastClippingEnabled() {
        return mAvoidFirstLastClipping;
    }
}

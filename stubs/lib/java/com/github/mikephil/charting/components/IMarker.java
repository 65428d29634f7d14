// Stand-in for the MPAndroidChart 3.1 library (not served by any registry): only the members this app calls.
package com.github.mikephil.charting.components;

import android.graphics.Canvas;

import com.github.mikephil.charting.data.Entry;

public interface IMarker {

    /** Called with the highlighted entry before each draw. */
    void refreshContent(Entry e);

    /** Draws the marker for the point at posX, posY (pixels). */
    void draw(Canvas canvas, float posX, float posY);
}

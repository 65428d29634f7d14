// Stand-in for the MPAndroidChart 3.1 library (not served by any registry): only the members this app calls.
package com.github.mikephil.charting.data;

public class Entry {
    private float mX;
    private float mY;

    public float getX() {
        return mX;
    }

    public void setX(float x) {
        mX = x;
    }

    public float getY() {
        return mY;
    }

    public void setY(float y) {
        mY = y;
    }
}

// Stand-in for the MPAndroidChart 3.1 library (not served by any registry): only the members this app calls.
package com.github.mikephil.charting.utils;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.View;

/** The drawing area and the X zoom (scale, 1 = whole range) and pan (pixels, 0 or less). */
public class ViewPortHandler {
    private final RectF mContentRect = new RectF();
    private float mScaleX = 1f;
    private float mTransX;
    private float mMinScaleX = 1f;
    private float mMaxScaleX = Float.MAX_VALUE;

    /** Takes the X scale and translation of newMatrix, within the limits, and hands them back in it. */
    public Matrix refresh(Matrix newMatrix, View chart, boolean invalidate) {
        float[] values = new float[9];
        newMatrix.getValues(values);
        set(values[Matrix.MSCALE_X], values[Matrix.MTRANS_X]);
        if (invalidate) {
            chart.invalidate();
        }
        newMatrix.setScale(mScaleX, 1f);
        newMatrix.postTranslate(mTransX, 0f);
        return newMatrix;
    }

    public void set(float scaleX, float transX) {
        mScaleX = Math.max(mMinScaleX, Math.min(mMaxScaleX, scaleX));
        mTransX = Math.max(-mContentRect.width() * (mScaleX - 1f), Math.min(0f, transX));
    }

    /** Zooms by factor around focusX (pixels from the left of the content). */
    public void zoom(float factor, float focusX) {
        float scale = Math.max(mMinScaleX, Math.min(mMaxScaleX, mScaleX * factor));
        set(scale, focusX - (focusX - mTransX) * scale / mScaleX);
    }

    public void translate(float dx) {
        set(mScaleX, mTransX + dx);
    }

    public void setScaleXLimits(float min, float max) {
        mMinScaleX = min;
        mMaxScaleX = Math.max(min, max);
        set(mScaleX, mTransX);
    }

    public void setContentRect(float left, float top, float right, float bottom) {
        mContentRect.set(left, top, Math.max(left, right), Math.max(top, bottom));
        set(mScaleX, mTransX);
    }

    public RectF getContentRect() {
        return mContentRect;
    }

    public float getScaleX() {
        return mScaleX;
    }

    public float getTransX() {
        return mTransX;
    }
}

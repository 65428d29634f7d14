// Stand-in for the MPAndroidChart 3.1 library (not served by any registry): only the members this app
// calls. Draws the data sets as lines on a Canvas within the axis ranges, with grid, formatted labels,
// circles, fill, an X animation, X pinch-zoom and drag, and a tap highlight with the marker.
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.IMarker;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class LineChart extends View {
    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    private final YAxis mAxisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    private final Legend mLegend = new Legend();
    private Description mDescription = new Description();
    private final ViewPortHandler mViewPortHandler = new ViewPortHandler();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    private final GestureDetector mGestureDetector;
    private final ScaleGestureDetector mScaleDetector;
    private final float mTextOffset = Utils.convertDpToPixel(5f);
    private LineData mData;
    private IMarker mMarker;
    private String mNoDataText = "No chart data available.";
    private boolean mTouchEnabled = true;
    private boolean mScaleXEnabled = true;
    private float mVisibleXRangeMinimum;
    private float mVisibleXRangeMaximum;
    private float[] mOffsets;
    private float mPhaseX = 1f;
    private Entry mHighlight;
    private ILineDataSet mHighlightSet;

    public LineChart(Context context) {
        this(context, null);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (!mScaleDetector.isInProgress()) {
                    mViewPortHandler.translate(-distanceX);
                    invalidate();
                }
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                highlightAt(e.getX(), e.getY());
                return true;
            }
        });
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                mViewPortHandler.zoom(detector.getScaleFactor(), detector.getFocusX() - mViewPortHandler.getContentRect().left);
                invalidate();
                return true;
            }
        });
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public Description getDescription() {
        return mDescription;
    }

    public void setDescription(Description description) {
        mDescription = description;
    }

    public ViewPortHandler getViewPortHandler() {
        return mViewPortHandler;
    }

    public LineData getData() {
        return mData;
    }

    public void setData(LineData data) {
        mData = data;
        notifyDataSetChanged();
    }

    /** Recomputes the axis ranges and zoom limits from the data and redraws. */
    public void notifyDataSetChanged() {
        mHighlight = null;
        if (mData == null) {
            return;
        }
        if (mData.getEntryCount() > 0) {
            mXAxis.calculate(mData.getXMin(), mData.getXMax(), 0f);
            mAxisLeft.calculate(mData.getYMin(), mData.getYMax(), 0.1f);
            mAxisRight.calculate(mData.getYMin(), mData.getYMax(), 0.1f);
        }
        applyScaleLimits();
        // This stub redraws here, whereas MPAndroidChart's notifyDataSetChanged does not
        // invalidate, so callers there call invalidate() afterwards.
        invalidate();
    }

    public void setTouchEnabled(boolean enabled) {
        mTouchEnabled = enabled;
    }

    /**
     * This stub sets only the X flag; in MPAndroidChart this call switches both X and Y scaling.
     */
    public void setScaleEnabled(boolean enabled) {
        mScaleXEnabled = enabled;
    }

    public void setScaleXEnabled(boolean enabled) {
        mScaleXEnabled = enabled;
    }

    /** Only X zoom is offered (this app turns Y zoom off). */
    public void setScaleYEnabled(boolean enabled) {
    }

    /** Y is never zoomed, so its whole axis range is always shown. */
    public void setVisibleYRangeMinimum(float minYRange, YAxis.AxisDependency axis) {
    }

    /** The narrowest X span zooming may show. */
    public void setVisibleXRangeMinimum(float minXRange) {
        mVisibleXRangeMinimum = minXRange;
        applyScaleLimits();
    }

    /** The widest X span shown at once; a longer range is dragged sideways. */
    public void setVisibleXRangeMaximum(float maxXRange) {
        mVisibleXRangeMaximum = maxXRange;
        applyScaleLimits();
    }

    private void applyScaleLimits() {
        float range = mXAxis.getAxisRange();
        float min = mVisibleXRangeMaximum > 0 && range > 0 ? range / mVisibleXRangeMaximum : 1f;
        float max = mVisibleXRangeMinimum > 0 && range > 0 ? range / mVisibleXRangeMinimum : Float.MAX_VALUE;
        mViewPortHandler.setScaleXLimits(Math.max(1f, min), Math.max(1f, max));
    }

    public void setMarker(IMarker marker) {
        mMarker = marker;
    }

    /** Fixed distances in pixels from the view's edges to the drawing area. */
    public void setViewPortOffsets(float left, float top, float right, float bottom) {
        mOffsets = new float[]{left, top, right, bottom};
        updateContentRect();
        invalidate();
    }

    public void setNoDataText(String text) {
        mNoDataText = text;
    }

    /** The app turns the grid background off; none is drawn. */
    public void setDrawGridBackground(boolean enabled) {
    }

    /**
     * This stub ignores the colour; MPAndroidChart stores it for the grid background.
     */
    public void setGridBackgroundColor(int color) {
    }

    /**
     * This stub ignores the flag; MPAndroidChart writes debug output to the log when it is on.
     */
    public void setLogEnabled(boolean enabled) {
    }

    /** Reveals the lines from left to right over durationMillis. */
    public void animateX(int durationMillis) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(durationMillis);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mPhaseX = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateContentRect();
    }

    private void updateContentRect() {
        float dp = Utils.convertDpToPixel(1f);
        float[] o = mOffsets != null ? mOffsets : new float[]{40 * dp, 10 * dp, 10 * dp, 20 * dp};
        mViewPortHandler.setContentRect(o[0], o[1], getWidth() - o[2], getHeight() - o[3]);
    }

    private float xPx(float x) {
        RectF c = mViewPortHandler.getContentRect();
        return c.left + mViewPortHandler.getTransX()
                + (x - mXAxis.getAxisMinimum()) / mXAxis.getAxisRange() * c.width() * mViewPortHandler.getScaleX();
    }

    private float xValue(float px) {
        RectF c = mViewPortHandler.getContentRect();
        return mXAxis.getAxisMinimum() + (px - c.left - mViewPortHandler.getTransX())
                / (c.width() * mViewPortHandler.getScaleX()) * mXAxis.getAxisRange();
    }

    private float yPx(YAxis axis, float y) {
        RectF c = mViewPortHandler.getContentRect();
        return c.bottom - (y - axis.getAxisMinimum()) / axis.getAxisRange() * c.height();
    }

    private int lastDrawn(ILineDataSet set) {
        return Math.round((set.getEntryCount() - 1) * mPhaseX);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mPaint.setStyle(Paint.Style.FILL);
        if (mData == null || mData.getEntryCount() == 0) {
            if (!TextUtils.isEmpty(mNoDataText)) {
                mPaint.setColor(Color.rgb(247, 189, 51));
                mPaint.setTextSize(Utils.convertDpToPixel(12f));
                mPaint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(mNoDataText, getWidth() / 2f, getHeight() / 2f, mPaint);
            }
            return;
        }
        RectF c = mViewPortHandler.getContentRect();
        mPaint.setStrokeWidth(Utils.convertDpToPixel(1f));
        drawYAxis(canvas, mAxisLeft, true);
        drawYAxis(canvas, mAxisRight, false);
        drawXAxis(canvas);
        int saveId = canvas.save();
        canvas.clipRect(c);
        for (int i = 0; i < mData.getDataSetCount(); i++) {
            drawLine(canvas, mData.getDataSetByIndex(i));
        }
        canvas.restoreToCount(saveId);
        for (int i = 0; i < mData.getDataSetCount(); i++) {
            drawPoints(canvas, mData.getDataSetByIndex(i));
        }
        // This stub keeps the legend and description for their getters but draws neither;
        // MPAndroidChart draws each when it is enabled.
        drawHighlight(canvas);
    }

    private void drawYAxis(Canvas canvas, YAxis axis, boolean left) {
        if (!axis.isEnabled()) {
            return;
        }
        RectF c = mViewPortHandler.getContentRect();
        mPaint.setTextSize(axis.getTextSize());
        mPaint.setTextAlign(left ? Paint.Align.RIGHT : Paint.Align.LEFT);
        float textX = left ? c.left - mTextOffset : c.right + mTextOffset;
        for (float v : axis.computeLabels(axis.getAxisMinimum(), axis.getAxisMaximum())) {
            float y = yPx(axis, v);
            if (axis.isDrawGridLinesEnabled()) {
                mPaint.setColor(axis.getGridColor());
                canvas.drawLine(c.left, y, c.right, y, mPaint);
            }
            if (axis.isDrawLabelsEnabled()) {
                mPaint.setColor(axis.getTextColor());
                canvas.drawText(axis.getValueFormatter().getFormattedValue(v), textX, y + axis.getTextSize() / 2.5f, mPaint);
            }
        }
        if (axis.isDrawAxisLineEnabled()) {
            mPaint.setColor(axis.getAxisLineColor());
            float x = left ? c.left : c.right;
            canvas.drawLine(x, c.top, x, c.bottom, mPaint);
        }
    }

    private void drawXAxis(Canvas canvas) {
        if (!mXAxis.isEnabled()) {
            return;
        }
        RectF c = mViewPortHandler.getContentRect();
        mPaint.setTextSize(mXAxis.getTextSize());
        mPaint.setTextAlign(Paint.Align.CENTER);
        for (float v : mXAxis.computeLabels(xValue(c.left), xValue(c.right))) {
            float x = xPx(v);
            if (mXAxis.isDrawGridLinesEnabled()) {
                mPaint.setColor(mXAxis.getGridColor());
                canvas.drawLine(x, c.top, x, c.bottom, mPaint);
            }
            if (mXAxis.isDrawLabelsEnabled()) {
                String text = mXAxis.getValueFormatter().getFormattedValue(v);
                if (mXAxis.isAvoidFirstLastClippingEnabled()) {
                    float half = mPaint.measureText(text) / 2f;
                    x = Math.max(c.left + half, Math.min(c.right - half, x));
                }
                mPaint.setColor(mXAxis.getTextColor());
                canvas.drawText(text, x, c.bottom + mTextOffset + mXAxis.getTextSize(), mPaint);
            }
        }
        if (mXAxis.isDrawAxisLineEnabled()) {
            mPaint.setColor(mXAxis.getAxisLineColor());
            canvas.drawLine(c.left, c.bottom, c.right, c.bottom, mPaint);
        }
    }

    private void drawLine(Canvas canvas, ILineDataSet set) {
        int last = lastDrawn(set);
        if (last < 0) {
            return;
        }
        mPath.reset();
        for (int i = 0; i <= last; i++) {
            Entry e = set.getEntryForIndex(i);
            if (i == 0) {
                // This stub places every data set against the left axis; MPAndroidChart maps each
                // set through the axis its AxisDependency names.
                mPath.moveTo(xPx(e.getX()), yPx(mAxisLeft, e.getY()));
            } else {
                mPath.lineTo(xPx(e.getX()), yPx(mAxisLeft, e.getY()));
            }
        }
        RectF c = mViewPortHandler.getContentRect();
        if (set.isDrawFilledEnabled()) {
            Path fill = new Path(mPath);
            fill.lineTo(xPx(set.getEntryForIndex(last).getX()), c.bottom);
            fill.lineTo(xPx(set.getEntryForIndex(0).getX()), c.bottom);
            fill.close();
            int saveId = canvas.save();
            canvas.clipPath(fill);
            // This stub draws only the fill drawable; MPAndroidChart uses the data set's fill
            // colour and alpha when no drawable is set.
            Drawable drawable = set.getFillDrawable();
            drawable.setBounds((int) c.left, (int) c.top, (int) c.right, (int) c.bottom);
            drawable.draw(canvas);
            canvas.restoreToCount(saveId);
        }
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(set.getColor());
        mPaint.setStrokeWidth(set.getLineWidth());
        canvas.drawPath(mPath, mPaint);
        mPaint.setStyle(Paint.Style.FILL);
    }

    private void drawPoints(Canvas canvas, ILineDataSet set) {
        RectF c = mViewPortHandler.getContentRect();
        float r = set.getCircleRadius();
        for (int i = 0; i <= lastDrawn(set); i++) {
            Entry e = set.getEntryForIndex(i);
            float x = xPx(e.getX());
            float y = yPx(mAxisLeft, e.getY());
            if (x < c.left - 1 || x > c.right + 1) {
                continue;
            }
            if (set.isDrawCirclesEnabled()) {
                mPaint.setColor(set.getCircleColor(i));
                canvas.drawCircle(x, y, r, mPaint);
                if (set.isDrawCircleHoleEnabled()) {
                    // In this stub the hole is always white and half the circle radius;
                    // MPAndroidChart takes the hole's colour and radius from the data set.
                    mPaint.setColor(Color.WHITE);
                    canvas.drawCircle(x, y, r / 2f, mPaint);
                }
            }
        }
    }

    private void drawHighlight(Canvas canvas) {
        RectF c = mViewPortHandler.getContentRect();
        if (mHighlight == null || xPx(mHighlight.getX()) < c.left - 1 || xPx(mHighlight.getX()) > c.right + 1) {
            return;
        }
        float x = xPx(mHighlight.getX());
        float y = yPx(mAxisLeft, mHighlight.getY());
        mPaint.setColor(mHighlightSet.getHighLightColor());
        mPaint.setStrokeWidth(Utils.convertDpToPixel(0.5f));
        canvas.drawLine(x, c.top, x, c.bottom, mPaint);
        canvas.drawLine(c.left, y, c.right, y, mPaint);
        if (mMarker != null) {
            mMarker.refreshContent(mHighlight);
            mMarker.draw(canvas, x, y);
        }
    }

    /** Selects the entry nearest in x (then in y) to a tap; tapping it again clears it. */
    private void highlightAt(float px, float py) {
        Entry best = null;
        ILineDataSet bestSet = null;
        float bestDx = Float.MAX_VALUE;
        float bestDy = Float.MAX_VALUE;
        for (int s = 0; s < mData.getDataSetCount(); s++) {
            ILineDataSet set = mData.getDataSetByIndex(s);
            for (int i = 0; set.isHighlightEnabled() && i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                float dx = Math.abs(xPx(e.getX()) - px);
                float dy = Math.abs(yPx(mAxisLeft, e.getY()) - py);
                if (dx < bestDx - 0.5f || (dx <= bestDx + 0.5f && dy < bestDy)) {
                    best = e;
                    bestSet = set;
                    bestDx = dx;
                    bestDy = dy;
                }
            }
        }
        mHighlight = best == mHighlight ? null : best;
        mHighlightSet = bestSet;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mTouchEnabled || mData == null) {
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && mViewPortHandler.getScaleX() > 1f
                && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        if (mScaleXEnabled) {
            mScaleDetector.onTouchEvent(event);
        }
        mGestureDetector.onTouchEvent(event);
        return true;
    }
}

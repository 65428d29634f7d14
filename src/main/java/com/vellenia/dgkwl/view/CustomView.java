/*
 * Draws a red waveform and reveals it from left to right. start() animates drawingX from 0 to the
 * view width over 3 s. Every frame paints a light grey rectangle from drawingX to the right edge
 * over the path, hiding the part not yet revealed. The path is built once, on the first draw, from
 * values computed in onMeasure, and is reused afterwards.
 */
package com.vellenia.dgkwl.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class CustomView extends View {


    public CustomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint1.setColor(Color.RED);
        paint1.setStyle(Paint.Style.STROKE);
        paint1.setAntiAlias(true);
        paint1.setStrokeWidth(5);

        paint2 = new Paint();
        paint2.setColor(Color.parseColor("#F4F4F4"));
        paint2.setStyle(Paint.Style.FILL);
        paint2.setAntiAlias(true);
        paint2.setStrokeWidth(5);

        screenWidth = context.getResources().getDisplayMetrics().widthPixels;

        dis = context.getResources().getDisplayMetrics().density*1;



    }

    private Path mPath;
    private boolean draw = false;
    private int test = 0;
    private int viewWidth;
    private int viewHeight;
    private int lineHeight;
    private int cycle;
    private Paint paint1 = new Paint();
    private Paint paint2 ;
    private int screenWidth;
    private int drawingX=0;
    private float dis;




    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewHeight = this.getMeasuredHeight();
        viewWidth = this.getMeasuredWidth();
        lineHeight = viewHeight / 2;
        // Integer division, so a width of 1080 gives a cycle of 90.
        cycle = viewWidth/12;
    }
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Points are spaced 0.01 px apart, so one loop adds thousands of segments. Building the
        // path once and caching it in mPath keeps later frames cheap.
        if (mPath==null){
            mPath=new Path();
            double px=0;
            mPath.moveTo((float) (0 + test), lineHeight);
            // Each pass advances px by cycle + cycle/4 + cycle/2 + cycle/4 + cycle = 3 * cycle.
            // Twelve passes therefore span 36 * cycle, about three view widths, and the canvas
            // clips what lies past the right edge.
            for (int i = 0; i < 12; i++) {
                px = px + cycle;
                mPath.lineTo((float) px+test, lineHeight);
                float firstQuarter = (float) cycle / 4;//第一个1/4周期
                for (float a = 0.1f; a <= firstQuarter; a = a + 0.01f) {
                    // y grows downward, so this half-sine dips below the centre line by up to
                    // lineHeight/2.
                    mPath.lineTo((float) (px + a + test), (float) (lineHeight + (lineHeight/2 * Math.sin((a * Math.PI) / firstQuarter))));
                }
                px = px + firstQuarter;
                float secondQuarter = (float) cycle / 2;//第2个半周期
                for (float b = 0; b <= secondQuarter; b = b + 0.01f) {
                    // This is a full sine over half a cycle with amplitude lineHeight. It rises to
                    // the top edge (y = 0), then falls to the bottom edge (y = viewHeight).
                    mPath.lineTo((float) (px + b + test), (float) (lineHeight + (-lineHeight * Math.sin((b * 2 * Math.PI) / secondQuarter))));
                }
                px = px + secondQuarter;
                float thirdQuarter = (float) cycle / 4;//第3个1/4周期
                for (float c = 0.1f; c <= thirdQuarter; c = c + 0.01f) {
                    mPath.lineTo((float) (px + c + test), (float) (lineHeight + (-lineHeight/2 * Math.sin((c * Math.PI) / thirdQuarter))));
                }
                px = px + thirdQuarter;
                mPath.lineTo((float) px+test, lineHeight);
                px = px + cycle;
                mPath.lineTo((float) px+test, lineHeight);

            }
            canvas.drawPath(mPath, paint1);
        }else {
            canvas.drawPath(mPath, paint1);
        }
        // drawingX starts at 0, so the whole path stays covered until start() runs.
        canvas.drawRect(new Rect(drawingX,0,viewWidth,viewHeight),paint2);
    }


    public void start(){
        // The animation uses viewWidth as it is at call time. Before measurement it is 0, and
        // nothing gets revealed.
        ValueAnimator animator = ValueAnimator.ofInt(0,viewWidth);
        animator.setDuration(3000);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int x = (Integer) valueAnimator.getAnimatedValue();
                drawingX=x;
                // postInvalidate schedules the redraw on the UI thread, where onDraw reads the new
                // drawingX.
                postInvalidate();
            }
        });
        animator.start();;
    }
}

/*
 * A horizontal gradient bar that the user drags to choose a value from 34.0 to 42.0 in 0.1 steps,
 * with a nine-patch bubble above the finger showing the label. onMeasure fixes the height and
 * derives averag, the pixel width of one progress step. onTouchEvent maps x to progress 0–100,
 * then to the value, and rebuilds the label. onDraw places the bubble with the same mapping.
 * setProgress lets callers set the position and label directly, and a TouchCallback receives each
 * new value.
 */
package com.vellenia.dgkwl.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.vellenia.dgkwl.R;
import com.vellenia.dgkwl.thermometer.activity.MainActivity;
import com.vellenia.dgkwl.uitl.SharedPreferencesUtil;

import java.text.DecimalFormat;

public class ColorSeekBarView extends View {
    /**
     * onDraw passes null positions to LinearGradient, so these colours are spread evenly across
     * the full view width.
     */
    private int[] colors = {Color.parseColor("#72ADEC"), Color.parseColor("#A2DA6E"), Color.parseColor("#F5E84C"),
            Color.parseColor("#F6564E")};
    private float[] positions = {.2f, .2f, .2f,.3f};
    private Paint mPaint;
    /**
     * Step index from 0 to 100 along the track. The bubble centre is drawn at progress * averag +
     * 2 * leftRight.
     */
    private int progress = 0;
    private float value = 0;
    private int mHeight;
    private int mWidht;
    private Bitmap mBitmap;
    private NinePatch ninePatch;
    private TouchCallback callback;
    private float averag;
    public ColorSeekBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void setTouchCallback(TouchCallback callback) {
        this.callback = callback;
    }

    public int[] getColors() {
        return colors;
    }

    public void setColors(int[] colors) {
        this.colors = colors;
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress, String string) {
        this.progress = progress;
        this.string = string;
        invalidate();
    }

    private void init() {
        mPaint = new Paint();
        mPaint.setTextSize(40);
        mBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.gg);
        // The bitmap's nine-patch chunk lets the bubble stretch to the text width without
        // distorting its corners.
        ninePatch = new NinePatch(mBitmap, mBitmap.getNinePatchChunk(), null);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        mHeight = this.getMeasuredHeight();
        mWidht = this.getMeasuredWidth();
        DecimalFormat df = new DecimalFormat( "#.00" );
        // Pixels per progress step. The track spans x = 2*leftRight to mWidht - leftRight, a width
        // of mWidht - 3*leftRight, split into 100 steps: a width of 1050 gives 900/100 = 9, and
        // 1000 gives 850/100 = 8.5.
        averag = (mWidht-leftRight*3)/100f;
        // The height is forced to 150 whatever the parent asks. The bar spans y from
        // txt.height()+20 to txt.height()+60, and the bubble sits above it.
        setMeasuredDimension(mWidht, 150);
    }
    /**
     * Margin unit: the bar is drawn from leftRight to mWidht - leftRight, but the touch track
     * starts at 2 * leftRight.
     */
    private int leftRight = 50;
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Log.d(getClass().getName(),"onTouchEvent: " + event.getX());
        // Touches outside the track are consumed but change nothing.
        if (event.getX()< leftRight *2 || event.getX() > mWidht- leftRight) return true;
        if (callback != null) {
            // For example, with a width of 1050 and x = 550: (550 - 100) * 100 / 900 = 50.
            int progresst = (int)((event.getX()-leftRight*2)*100/(mWidht- leftRight *3));
            Log.d(getClass().getName(),"onTouchEvent progresst: " + progresst);
            if (progresst != progress) {
                progress = progresst;
                // Progress 50 gives 40.0, which truncates to 40, so 4.0 + 34 = 38.0. Progress 51
                // gives 40.8, which truncates to 40, so still 38.0. The value != v check below
                // therefore skips redundant callbacks and redraws.
                float v = progress*8f/10;
                v = (int)v;
                v = v/10+34;
                if (value != v){
                    value = v;
                    // The label shows getCtoF(value) when the unit flag is false, otherwise the
                    // value itself. The callback always gets the unconverted value.
                    if(!SharedPreferencesUtil.getUnit(getContext())){
                         string = MainActivity.getCtoF(value)+" "+MainActivity.getUnit(getContext());
                    }else {
                        string = value + " "+MainActivity.getUnit(getContext());
                    }

                    callback.back(value);
                    invalidate();
                }
            }
        }
        return true;
    }

    /**
     * Text drawn in the bubble. While it is empty, onDraw skips the bubble entirely.
     */
    private String string = "";
    private Paint paint =  new Paint();
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Rect txt = new Rect();
        paint.setTextSize(40);
        // Text bounds are measured on every draw. The bubble is the text width plus 20 wide and
        // the text height plus 20 tall.
        paint.getTextBounds(string,0,string.length(),txt);
        LinearGradient linearGradient = new LinearGradient(0, 0, mWidht - 0, 0, colors, null, Shader.TileMode.REPEAT);
        mPaint.setShader(linearGradient);
        mPaint.setStrokeWidth(50);
        canvas.drawRoundRect(new RectF(leftRight, txt.height() +20, mWidht - leftRight, txt.height() +20+ 40),25f,25f, mPaint);
        if (progress >= 0 && !"".equals(string)) {
            // The bubble is centred on the same x that onTouchEvent mapped to this progress, so it
            // follows the finger.
            RectF rectF = new RectF(progress * averag - 10-txt.width()/2 + leftRight * 2, 0, progress * averag + 10+txt.width()/2 + leftRight * 2, txt.height()+20);
            ninePatch.draw(canvas,rectF);
            paint.setColor(Color.parseColor("#666666"));
            paint.setStyle(Paint.Style.FILL);
            paint.setStrokeWidth(2);
            canvas.drawText(string, progress * averag-txt.width()/2 + leftRight * 2,
                    txt.height(), paint);
        }
    }

    /**
     * Scales to exactly newWidth by newHeight with filtering. For example, 100x50 to 200x200 uses
     * scales of 2 and 4.
     */
    private Bitmap getNewBitmap(Bitmap bitmap, int newWidth, int newHeight) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Matrix matrix = new Matrix();
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        matrix.postScale(scaleWidth, scaleHeight);
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
    }

    public interface TouchCallback {
        /**
         * The argument is the 34.0–42.0 value set in onTouchEvent, not the step index.
         */
        void back(float progress);
    }
}

/*
 * Custom view that draws a progress ring: tick lines every 4 degrees, plus a thick white arc that
 * sweeps clockwise from the top as progress goes from 0 to 100. The centre title works as a
 * button: tapping it when clicks are allowed switches between start and stop text and calls the
 * matching callback, and otherwise it may request a device connection. The setters map a
 * temperature or an integer value onto progress. The value line above the centre is shown in
 * Fahrenheit when the unit setting asks for it. All sizes come from the screen width, not from the
 * layout's measure specs.
 */
package com.vellenia.dgkwl.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.vellenia.dgkwl.R;
import com.vellenia.dgkwl.thermometer.activity.MainActivity;
import com.vellenia.dgkwl.uitl.ScreenUtils;
import com.vellenia.dgkwl.uitl.SharedPreferencesUtil;
import com.vellenia.dgkwl.uitl.ToastUtils;

/**
 * 压力环
 */
public class MySeekbar extends View {

    private int mWidth, mHeight;                 //宽,高
    private Paint mPaint, mPaint2;               //画笔
    private String wenduTitle;                   //温度标题
    private String titleText;                    //白色小环中心标题
    /**
     * Radians per progress unit (2π/100), so progress 100 is a full turn; it stays 0 until
     * onMeasure runs.
     */
    private double average;                      //小线间隔角度
    private Context mContext;                    //上下文

    private int greatCircleRadius;          //外层白色圆环半径
    private int interiorRadius;         //小线内半径
    private int outsideRadius;          //小线外半径
    private OnMySeekBarClick onMySeekBarClick;   //点击接口回调

    public void setOnMySeekBarClick(OnMySeekBarClick onMySeekBarClick) {
        this.onMySeekBarClick = onMySeekBarClick;
    }

    /**
     * 压力环点击接口回调
     */
    public interface OnMySeekBarClick {
        /**
         * 开始测量
         */
        void OnStartSeekBarClick();

        /**
         * 结束测量
         */
        void OnStopSeekBarClick();

        /**
         * 连接设备
         */
        void OnConnClick();
    }

    public int getProgress() {
        return progress;
    }

    private int screenWidth;
    /**
     * No clamping: 0 resets the title to the start text and zeroes pressureValue, and any other
     * value shows the stop text.
     */
    public void setProgress(int progress) {
        this.progress = progress;
        if(progress == 0){
            titleText = mContext.getString(R.string.key_measure);
            pressureValue = 0;
        }else{
            titleText = mContext.getString(R.string.stop_measure);
        }
        invalidate();
    }


    /**
     * 获取白色环中心标题
     * @return
     */
    public String getTitleText() {
        return titleText;
    }

    /**
     * 设置白色环中心标题
     * @param titleText
     */
    public void setTitleText(String titleText) {
        this.titleText = titleText;
        invalidate();

    }

    private float pressureValue = 0;           //压力传过来的值

    /**
     * 设置压力值
     * @param pressureValue
     */
    public void setPressureValue(float pressureValue) {
        this.pressureValue = pressureValue;
        // Readings below 34 give progress 0.
        if(pressureValue < 34){
            progress=0;
        }else{
            // Maps 34..42 linearly onto 0..100; for example 38 gives 100*4/8 = 50, and 36.5 gives
            // 31.25, truncated to 31. Values above 42 go past 100, for example 43 gives 112.
            progress=(int)(100*(pressureValue-34)/(42-34));
        }
        invalidate();
    }

    /**
     * 设置整数压力值
     * @param value
     */
    public void setPressureValue(int value) {
        pressureValue = value;
        // Integer division: 150 gives 50, 7 gives 2, and 300 reaches full progress.
        progress = value / 3;
        invalidate();
    }

    /**
     * Gates the start/stop toggle; while it is false, a tap on the title takes the
     * connection/toast path instead.
     */
    public Boolean isOnClick = false;

    private int progress = 0;              //进度值
    private Rect rect = new Rect();      //白色环中心标题矩形
    private Rect valueRect = new Rect();
    private String valueTile;

    public MySeekbar(Context context) {
        this(context, null);
    }

    public MySeekbar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MySeekbar(Context context,  AttributeSet attrs,  int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        // The title starts as the start text, so the first allowed tap calls OnStartSeekBarClick.
        titleText = mContext.getString(R.string.key_measure);
        Log.e(getClass().getName(),"setValueTitle: MySeekbar init");
        valueTile = mContext.getResources().getString(R.string.stress);
        init();
    }


    /**
     * 初始化画笔
     */
    private void init() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStrokeWidth(3);
        mPaint.setColor(Color.parseColor("#50ffffff")); //半透明
        mPaint.setStyle(Paint.Style.STROKE);

        mPaint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint2.setAntiAlias(true);
        mPaint2.setStrokeJoin(Paint.Join.ROUND);
        mPaint2.setStrokeCap(Paint.Cap.ROUND);
        mPaint2.setColor(Color.parseColor("#ffffff")); //白色
        mPaint2.setStyle(Paint.Style.STROKE);
        mPaint2.setStrokeWidth(35);

        screenWidth = ScreenUtils.getScreenWidth(mContext);  //获取屏幕宽度
        // With a 1080-pixel screen: tick outer radius 270, inner radius 240, outer white ring 320.
        outsideRadius = screenWidth / 4;                     //小线半径
        interiorRadius = (screenWidth / 4 - 30);      //白环半径
        greatCircleRadius = interiorRadius +80 ;
    }
    private float progressCircleleft = 0; //白色外环左边x
    private float progressCircletop = 0;  //白色外环上边y
    private float progressCircleright = 0;//白色外环右边x
    private float progressCirclebotton = 0;//白色外环底部y
    private int X;                   //控件中心点x
    private int Y;                  //控件中心点y

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Ignores the measure specs; for a 1080 width the height is (int)(1080/1.3) = 830, so the
        // centre is (540, 415).
        mHeight =(int) (screenWidth/1.3);
        mWidth = screenWidth;
        setMeasuredDimension(mWidth, mHeight);
        X = screenWidth / 2;
        Y = mHeight / 2;
        average = Math.PI * 2 / 100f; //小线间隔角度
    }


    int touchTolerance=10;
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The hit box is rect, grown by touchTolerance pixels on each side. rect holds
                // the title bounds onDraw measured last, and it is empty before the first draw.
                if (event.getX()>X-rect.width()/2-touchTolerance && event.getX()<X+rect.width()/2+touchTolerance && event.getY() > Y-rect.height()/2-touchTolerance
                        && event.getY() < Y+rect.height()/2+touchTolerance) {     //点击范围区域在指定区域
                    if(onMySeekBarClick != null && isOnClick) {       //已设置回调且允许点击
                        // A title that matches neither string, such as the no-device text, falls
                        // through with no callback.
                        if (titleText.equals(mContext.getString(R.string.key_measure))){     //TitleText equals “开始测量”
                            onMySeekBarClick.OnStartSeekBarClick();         //开始测量
                            titleText = mContext.getString(R.string.stop_measure); //设置中央文本show"结束测量"
                            invalidate();                                   //刷新绘图
                        }else if (titleText.equals(mContext.getString(R.string.stop_measure))){ //TitleText equals “结束测量”
                            onMySeekBarClick.OnStopSeekBarClick();          //结束测量
                            titleText = mContext.getString(R.string.key_measure);   //设置中央文本show"开始测量"
                            invalidate();                                   //刷新绘图
                        }
                    } else {
                        // OnConnClick fires only when the title is the no-device text, but the
                        // toast below shows on every tap in this branch.
                        if(onMySeekBarClick != null && titleText.equals(mContext.getString(R.string.un_device))){
                            onMySeekBarClick.OnConnClick();       //连接设备
                        }
                        ToastUtils.showToast(mContext, getResources().getString(R.string.is_connected)); //提示连接状态
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                // Redraws on release only; the state changes all happen on press.
                invalidate();
                break;
        }
        // Always consumes the event, so the view keeps receiving the rest of the gesture.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        /* 绘制外层白色圆环*/
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(3);
        // These paint settings are reset at the start of each draw because later steps leave
        // mPaint filled, 10 pixels wide, with text sizes set.
        mPaint.setColor(Color.parseColor("#ffffff")); //白色
        canvas.drawCircle(X, Y, greatCircleRadius, mPaint);


        // An angle of 3π/2 gives cos 0 and sin -1, placing a 20-pixel dot at the top of the outer
        // ring, for example (540, 95).
        float px =(float)(X+(Math.cos(2 * Math.PI * 3 / 4))*greatCircleRadius);//圆圈x坐标
        float py = (float)(Y+(Math.sin(2 * Math.PI * 3 / 4))*greatCircleRadius);//图圈y坐标
        mPaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(px, py, 20,mPaint);


        /* 绘制小线圆环*/
        for (double i = 0; i <= Math.PI * 2; i += Math.PI / 45) {
            // A tick is lit while its angle is below the progress angle; progress 50 gives π,
            // which lights the right half.
            if(average*getProgress()>i)
            {
                mPaint.setColor(Color.parseColor("#ffffff")); //白色
            }
            else
            {
                mPaint.setColor(Color.parseColor("#50ffffff")); //半透明
            }
            onDrawLine(canvas, i - Math.PI / 2);
        }

        // Sweep in degrees is progress*3.6, for example 50 gives 180°, starting at -90 (the top).
        // The 35-pixel stroke on radius interiorRadius+15 overlaps the tick band.
        canvas.drawArc(new RectF(X - interiorRadius-15,Y - interiorRadius-15,X + interiorRadius+15,Y +interiorRadius+15), -90,(float) (average*getProgress()*180/Math.PI), false, mPaint2);

        mPaint.setTextSize(60);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setStrokeWidth(10);

        // onTouchEvent reads the title bounds from rect.
        mPaint.getTextBounds(titleText, 0, titleText.length(), rect);

        mPaint.setColor( Color.parseColor("#ffffff"));      //白色
        // Left edge X - width/2 and baseline Y + height/2 centre the title roughly on the view
        // centre.
        canvas.drawText(titleText, X - rect.width() / 2, Y + rect.height() / 2, mPaint);

        Log.e(getClass().getName(),"setValueTitle: onDraw "+valueTile);
        mPaint.setTextSize(40);
        // Works on a copy, so the Fahrenheit conversion never changes the stored value.
        float pressureValueTmp = pressureValue;
        // Conversion to Fahrenheit applies only when the unit setting is false and the value title
        // is the temperature label (wenduTitle, null until setValueTitle runs).
        if(!SharedPreferencesUtil.getUnit(getContext())&&valueTile.equals(wenduTitle)){
            pressureValueTmp = MainActivity.getCtoF(pressureValue);
        }
        mPaint.getTextBounds(valueTile+"："+pressureValueTmp, 0, (valueTile+"："+pressureValueTmp).length(), valueRect);


        // Drawn centred horizontally, with its baseline two text heights above the centre.
        canvas.drawText(valueTile+"："+pressureValueTmp, X - valueRect.width() / 2, Y  - valueRect.height()*2, mPaint);


    }

    public void setValueTitle(String title){
        Log.e(getClass().getName(),"setValueTitle: "+title);
        valueTile =   title;
        // Sets wenduTitle, the label compared in onDraw, so Fahrenheit conversion can apply only
        // after this is called.
        wenduTitle = getResources().getString(R.string.wendu);
    }

    /**
     * Draws one radial segment from outsideRadius in to interiorRadius; angle 0 points right and
     * -π/2 points up, since screen y grows downward.
     */
    private void onDrawLine(Canvas canvas, double angle) {
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        float startX = (float) (X + outsideRadius * cos);
        float startY = (float) (Y + outsideRadius * sin);
        float endX = (float) (X + cos * interiorRadius);
        float endY = (float) (Y + sin * interiorRadius);

        canvas.drawLine(startX, startY, endX, endY, mPaint);
    }

}

/*
 * A TextView that acts as a resend button with a countdown. start() loads the configured duration
 * and posts a Handler message that reschedules itself every second; each tick disables clicks and
 * shows the remaining seconds. When the time reaches zero, the same handler re-enables the view
 * with the resend text. reset() makes the next message re-enable the view immediately, and
 * detaching removes any pending tick.
 */
package com.vellenia.dgkwl.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.vellenia.dgkwl.R;

public class CountDownTextView extends AppCompatTextView {
    private Context mContex;
    /**
     * The string is resolved from the view's resources when the field is initialised.
     */
    private String mHintText = getResources().getString(R.string.resend);
    private long mLastMillis;
    /**
     * Defaults to 30 seconds. A new duration set with setCountDownMillis takes effect on the next
     * start().
     */
    private long mCountDownMillis = 30 * 1000;
    private long mIntervalMillis = 1 * 1000;
    private final int MSG_WHAT_START = 1000;
    private int usebleColorId = android.R.color.holo_orange_light;
    private int unusebleColorId = android.R.color.holo_blue_light;

    public CountDownTextView(Context context) {
        this(context, null);
    }

    public CountDownTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CountDownTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContex = context;
    }

    /**
     * A Handler with no Looper argument binds to the looper of the creating thread, so ticks run
     * on the thread that built the view.
     */
    private Handler mHandler = new Handler() {
        @SuppressLint("WrongConstant")
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == MSG_WHAT_START) {
                // Each tick shows the current remaining time and then subtracts. From 30000, the
                // view shows 30s down to 1s and is enabled again about 30 s after start().
                if (mLastMillis > 0) {
                    setUseble(false);
                    mLastMillis -= mIntervalMillis;
                    // Only one chain of ticks runs, because start() clears pending messages before
                    // posting.
                    mHandler.sendEmptyMessageDelayed(MSG_WHAT_START, mIntervalMillis);
                } else {
                    setUseble(true);
                }
            }
        }
    };

    @SuppressLint("ResourceAsColor")
    public void setUseble(boolean useble) {
        // Clickability and colour change only on a state transition. The countdown text is
        // refreshed on every tick.
        if (useble) {
            if (!isClickable()) {
                setClickable(useble);
                setTextColor(getResources().getColor(usebleColorId));
                setText(mHintText);
            }
        } else {
            if (isClickable()) {
                setClickable(useble);
                setTextColor(getResources().getColor(unusebleColorId));
            }
            // English locales get "After Ns". Other locales get the seconds followed by a Chinese
            // suffix and the hint text.
            if (mContex.getResources().getConfiguration().locale.getLanguage().contains("en")){
                setText("After "+mLastMillis / 1000+"s");
            }else{
                setText(mLastMillis / 1000 + "秒后" + mHintText);
            }

        }
    }

    public void setCountDownColor(int usebleColorId, int unusebleColorId) {
        this.usebleColorId = usebleColorId;
        this.unusebleColorId = unusebleColorId;
    }

    public void setCountDownMillis(long countDownMillis) {
        mCountDownMillis = countDownMillis;
    }

    /**
     * Returns the time remaining, not the configured duration.
     */
    public long getCountDownMillis() {
        return mLastMillis;
    }

    public void start() {
        mLastMillis = mCountDownMillis;
        mHandler.removeMessages(MSG_WHAT_START);
        mHandler.sendEmptyMessage(MSG_WHAT_START);
    }

    public void reset() {
        // Pending delayed ticks are not removed. They later see 0 and call setUseble(true), which
        // does nothing once the view is already clickable.
        mLastMillis = 0;
        mHandler.sendEmptyMessage(MSG_WHAT_START);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mHandler.removeMessages(MSG_WHAT_START);
    }

}

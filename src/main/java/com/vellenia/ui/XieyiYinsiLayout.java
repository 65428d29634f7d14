/*
 * Builds a horizontal row inflated from view_yinsi_layout. Clicks on its two check boxes keep them
 * mutually exclusive and report the new state through Callback, and clicks on the two link views
 * report page type 1 or 2. getStatue reads the boxes. The Callback may be unset, and every report
 * is skipped while it is null.
 */
package com.vellenia.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.vellenia.net.R;

/**
 * Consent row: an "agree" and a "decline" choice (at most one ticked) and the agreement and privacy
 * links.
 */
public class XieyiYinsiLayout extends LinearLayout {
    private static final int STATUE_NONE = 0;
    private static final int STATUE_AGREED = 1;
    private static final int STATUE_DECLINED = 2;

    private final CompoundButton mAggCb;
    private final CompoundButton mUnAggCb;
    private Callback mCallback;

    public XieyiYinsiLayout(Context context) {
        this(context, null);
    }

    public XieyiYinsiLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.view_yinsi_layout, this, true);
        mAggCb = findViewById(R.id.agg_cb);
        mUnAggCb = findViewById(R.id.un_agg_cb);
        mAggCb.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A CompoundButton toggles itself before its click listener runs, so isChecked
                // already holds the new state here.
                if (mAggCb.isChecked()) {
                    // setChecked does not fire the other box's click listener, so unticking
                    // decline this way sends no unAggSelected(false).
                    mUnAggCb.setChecked(false);
                }
                if (mCallback != null) {
                    mCallback.aggSelected(mAggCb.isChecked());
                }
            }
        });
        mUnAggCb.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mUnAggCb.isChecked()) {
                    mAggCb.setChecked(false);
                }
                if (mCallback != null) {
                    mCallback.unAggSelected(mUnAggCb.isChecked());
                }
            }
        });
        findViewById(R.id.xieyi_tv).setOnClickListener(new LinkClick(1));
        findViewById(R.id.yinsi_tv).setOnClickListener(new LinkClick(2));
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    /** 0 nothing chosen, 1 agreed, 2 declined. */
    public int getStatue() {
        // Agree is tested first, so it wins if both boxes are checked.
        if (mAggCb.isChecked()) {
            return STATUE_AGREED;
        }
        return mUnAggCb.isChecked() ? STATUE_DECLINED : STATUE_NONE;
    }

    /**
     * Binds a link view to its page type, so one listener class serves both links.
     */
    private class LinkClick implements OnClickListener {
        private final int mType;

        LinkClick(int type) {
            mType = type;
        }

        @Override
        public void onClick(View v) {
            if (mCallback != null) {
                mCallback.clickType(mType);
            }
        }
    }

    public interface Callback {
        /** 1 agreement, 2 privacy (SjtyWebView page types). */
        void clickType(int type);

        void aggSelected(boolean selected);

        void unAggSelected(boolean selected);
    }
}

// Stand-in for the youth Banner 1.4 library (not served by any registry): only the members this app
// calls, cycling the images really (every delay) and reporting the clicked position.
package com.youth.banner;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.youth.banner.listener.OnBannerListener;
import com.youth.banner.loader.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the library's ViewPager-based banner, this stub stacks one image view per image and
 * switches between them by visibility, with no swiping, indicator or titles.
 */
public class Banner extends FrameLayout {
    private final List<Object> mImageUrls = new ArrayList<>();
    private final List<ImageView> mImageViews = new ArrayList<>();
    private ImageLoader mImageLoader;
    private OnBannerListener mListener;
    private int mDelayTime = 2000;
    private int mCurrent;
    private boolean mStarted;

    private final Runnable mTask = new Runnable() {
        @Override
        public void run() {
            show(mCurrent + 1);
            schedule();
        }
    };

    public Banner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Banner setImageLoader(ImageLoader imageLoader) {
        mImageLoader = imageLoader;
        return this;
    }

    public Banner setDelayTime(int delayTime) {
        mDelayTime = delayTime;
        return this;
    }

    public Banner setOnBannerListener(OnBannerListener listener) {
        mListener = listener;
        return this;
    }

    /** Builds one image view per image (none yet is fine) and starts cycling. */
    public Banner start() {
        mStarted = true;
        removeAllViews();
        mImageViews.clear();
        for (int i = 0; i < mImageUrls.size(); i++) {
            final int position = i;
            ImageView imageView = mImageLoader.createImageView(getContext());
            imageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.OnBannerClick(position);
                    }
                }
            });
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            mImageLoader.displayImage(getContext(), mImageUrls.get(i), imageView);
            mImageViews.add(imageView);
        }
        show(0);
        schedule();
        return this;
    }

    public void update(List<?> imageUrls) {
        mImageUrls.clear();
        mImageUrls.addAll(imageUrls);
        start();
    }

    private void show(int position) {
        int count = mImageViews.size();
        // Wraps around by modulo: with 3 images, the step after index 2 shows index 0.
        mCurrent = count == 0 ? 0 : position % count;
        for (int i = 0; i < count; i++) {
            mImageViews.get(i).setVisibility(i == mCurrent ? View.VISIBLE : View.INVISIBLE);
        }
    }

    private void schedule() {
        removeCallbacks(mTask);
        if (mStarted && mImageViews.size() > 1 && isAttachedToWindow()) {
            postDelayed(mTask, mDelayTime);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        schedule();
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(mTask);
        super.onDetachedFromWindow();
    }
}

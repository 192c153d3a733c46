// Stand-in for the Triton Digital ads SDK (not served by any registry): only the members this app calls.
package com.tritondigital.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A plain banner: loadCuePoint shows a solid placeholder (with the cue point's title, if any)
 * and tells the listener on the main thread; an empty cue point gives ERROR_NO_INVENTORY.
 * Nothing is fetched.
 */
public class BannerView extends FrameLayout {

    public interface BannerListener {
        void onBannerLoaded(BannerView bannerView);

        void onBannerCleared(BannerView bannerView);

        void onBannerError(BannerView bannerView, int error);
    }

    public static final int ERROR_NO_INVENTORY = 1;
    public static final int ERROR_RELEASED = 2;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final TextView mPlaceholder;
    private BannerListener mListener;
    private boolean mReleased;

    public BannerView(Context context) {
        this(context, null);
    }

    public BannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPlaceholder = new TextView(context);
        mPlaceholder.setGravity(Gravity.CENTER);
        mPlaceholder.setTextColor(Color.WHITE);
        mPlaceholder.setBackgroundColor(Color.rgb(0x45, 0x5A, 0x64));
        mPlaceholder.setVisibility(GONE);
        addView(mPlaceholder, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public static String debugErrorToStr(int error) {
        switch (error) {
            case ERROR_NO_INVENTORY:
                return "NO_INVENTORY";
            case ERROR_RELEASED:
                return "RELEASED";
            default:
                return "UNKNOWN (" + error + ")";
        }
    }

    public void setListener(BannerListener listener) {
        mListener = listener;
    }

    /** The preferred size and a fallback size, in dp; the placeholder takes the preferred one. */
    public void setBannerSize(int width, int height, int fallbackWidth, int fallbackHeight) {
        float density = getResources().getDisplayMetrics().density;
        mPlaceholder.setLayoutParams(new LayoutParams(Math.round(width * density), Math.round(height * density),
                Gravity.CENTER));
    }

    public void loadCuePoint(Bundle cuePoint) {
        if (mReleased) {
            notifyListener(false, ERROR_RELEASED);
            return;
        }
        if (cuePoint == null || cuePoint.isEmpty()) {
            notifyListener(false, ERROR_NO_INVENTORY);
            return;
        }
        Object title = cuePoint.get("cue_title");
        mPlaceholder.setText(title != null ? title.toString() : "");
        mPlaceholder.setVisibility(VISIBLE);
        notifyListener(true, 0);
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void release() {
        mReleased = true;
        mHandler.removeCallbacksAndMessages(null);
        mListener = null;
    }

    private void notifyListener(final boolean loaded, final int error) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener == null) {
                    return;
                }
                if (loaded) {
                    mListener.onBannerLoaded(BannerView.this);
                } else {
                    mListener.onBannerError(BannerView.this, error);
                }
            }
        });
    }
}

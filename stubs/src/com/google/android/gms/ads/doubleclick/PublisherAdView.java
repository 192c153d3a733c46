// Stand-in for the Google Play services ads SDK (not served by any registry): only the members this app calls.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;

/**
 * A plain ad view: loadAd sizes it to the first ad size, shows a solid placeholder naming the ad
 * unit and tells the listener on the main thread. No ad is fetched.
 */
public class PublisherAdView extends FrameLayout {
    private static final String TAG = "PublisherAdView";

    /** Error code for a request without ad unit or size. */
    public static final int ERROR_CODE_INVALID_REQUEST = 1;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final TextView mPlaceholder;
    private AdListener mAdListener;
    private AdSize[] mAdSizes;
    private String mAdUnitId;
    private boolean mDestroyed;

    public PublisherAdView(Context context) {
        this(context, null);
    }

    public PublisherAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPlaceholder = new TextView(context);
        mPlaceholder.setGravity(Gravity.CENTER);
        mPlaceholder.setTextColor(Color.WHITE);
        mPlaceholder.setBackgroundColor(Color.rgb(0x60, 0x7D, 0x8B));
        mPlaceholder.setVisibility(GONE);
        addView(mPlaceholder, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setAdListener(AdListener adListener) {
        mAdListener = adListener;
    }

    public void setAdSizes(AdSize... adSizes) {
        mAdSizes = adSizes;
    }

    public void setAdUnitId(String adUnitId) {
        // This stub lets the unit be set again, while the Google ads SDK throws
        // IllegalStateException once it is already set.
        mAdUnitId = adUnitId;
    }

    public void loadAd(PublisherAdRequest request) {
        if (mDestroyed) {
            return;
        }
        // Here a missing unit or size is reported later through onAdFailedToLoad, while the Google
        // ads SDK throws IllegalStateException from loadAd.
        if (TextUtils.isEmpty(mAdUnitId) || mAdSizes == null || mAdSizes.length == 0) {
            Log.d(TAG, "Invalid ad request: unit " + mAdUnitId);
            notifyListener(false);
            return;
        }

        AdSize size = mAdSizes[0];
        float density = getResources().getDisplayMetrics().density;
        int width = size.getWidth() > 0 ? Math.round(size.getWidth() * density) : ViewGroup.LayoutParams.MATCH_PARENT;
        int height = size.getHeight() > 0 ? Math.round(size.getHeight() * density) : Math.round(50 * density);
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params != null) {
            params.width = width;
            params.height = height;
            setLayoutParams(params);
        } else {
            setLayoutParams(new ViewGroup.LayoutParams(width, height));
        }

        Log.d(TAG, "Ad " + mAdUnitId + " " + size + " targeting " + request.getCustomTargeting());
        mPlaceholder.setText(mAdUnitId);
        mPlaceholder.setVisibility(VISIBLE);
        notifyListener(true);
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        mDestroyed = true;
        mHandler.removeCallbacksAndMessages(null);
        mAdListener = null;
    }

    private void notifyListener(final boolean loaded) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mAdListener == null || mDestroyed) {
                    return;
                }
                if (loaded) {
                    mAdListener.onAdLoaded();
                } else {
                    mAdListener.onAdFailedToLoad(ERROR_CODE_INVALID_REQUEST);
                }
            }
        });
    }
}

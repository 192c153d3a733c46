// Stand-in for the Triton Digital ads SDK (not served by any registry): only the members this app calls.
package com.tritondigital.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * A plain full-screen ad: showAd plays nothing; on the main thread it reports the ad started and
 * then closed, or ERROR_INVALID_REQUEST when the request has no host.
 */
public class Interstitial {

    public interface InterstitialListener {
        void onInterstitialClosed(Interstitial interstitial);

        void onInterstitialError(Interstitial interstitial, int error);

        void onInterstitialStarted(Interstitial interstitial);
    }

    public static final int ERROR_INVALID_REQUEST = 1;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private InterstitialListener mListener;

    public Interstitial(Context context) {
    }

    public static String debugErrorToStr(int error) {
        switch (error) {
            case ERROR_INVALID_REQUEST:
                return "INVALID_REQUEST";
            default:
                return "UNKNOWN (" + error + ")";
        }
    }

    public void setListener(InterstitialListener listener) {
        mListener = listener;
    }

    public void showAd(AdRequestBuilder builder) {
        final String url = builder != null ? builder.build() : null;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mListener == null) {
                    return;
                }
                if (url == null) {
                    mListener.onInterstitialError(Interstitial.this, ERROR_INVALID_REQUEST);
                } else {
                    Log.d("Interstitial", "Ad request " + url);
                    mListener.onInterstitialStarted(Interstitial.this);
                    if (mListener != null) {
                        mListener.onInterstitialClosed(Interstitial.this);
                    }
                }
            }
        });
    }

    public void release() {
        mHandler.removeCallbacksAndMessages(null);
        mListener = null;
    }
}

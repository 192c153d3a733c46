/*
 * Builds the view for one BannerAd: a frame that is always returned and stays GONE until a DFP ad
 * loads into it. newInstance puts the feature in the arguments, and onCreateView reads it back
 * under the same key, picks an ad size, attaches a listener that shows or hides the frame, and
 * starts the request. _adView is shared by the lifecycle callbacks, which pass resume, pause and
 * destroy on to it. It is null when no ad was set up, so every callback checks for that first.
 */
package com.quavaren.wallaby;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.quavaren.wallaby.feature.BannerAd;

/**
 * Shows one BannerAd through the ad view of its provider. The banner stays collapsed until an ad
 * has loaded, so a failed ad leaves no empty gap.
 */
public class BannerAdFragment extends Fragment {

    private static final String TAG = BannerAdFragment.class.getSimpleName();

    /**
     * The feature travels in the arguments bundle, so it is still there when the fragment is
     * re-created; onCreateView reads it back under the same key.
     */
    public static BannerAdFragment newInstance(BannerAd feature) {
        BannerAdFragment fragment = new BannerAdFragment();
        Bundle args = new Bundle(1);
        args.putParcelable("com.quavaren.wallaby.FEATURE", feature);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Null when the feature has no DFP ad unit, and again after onDestroyView.
     */
    private PublisherAdView _adView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        BannerAd feature = getArguments().getParcelable("com.quavaren.wallaby.FEATURE");
        final FrameLayout frame = new FrameLayout(inflater.getContext());
        frame.setVisibility(View.GONE);

        // Any missing piece returns the empty GONE frame, so the container still gets a view but
        // shows nothing, and _adView stays null.
        if (feature == null || feature.getAdProvider() != BannerAd.AdProvider.DFP || feature.getAdUnit() == null) {
            Log.w(TAG, "Banner ad without a DFP ad unit is not shown");
            return frame;
        }

        _adView = new PublisherAdView(inflater.getContext());
        // AD_SIZE_300_250 maps to MEDIUM_RECTANGLE and AD_SIZE_320_320 to FLUID; any other size,
        // including null, falls through to BANNER.
        if (BannerAd.AD_SIZE_300_250.equals(feature.getAdSize())) {
            _adView.setAdSizes(AdSize.MEDIUM_RECTANGLE);
        } else if (BannerAd.AD_SIZE_320_320.equals(feature.getAdSize())) {
            _adView.setAdSizes(AdSize.FLUID);
        } else {
            _adView.setAdSizes(AdSize.BANNER);
        }
        _adView.setAdUnitId(feature.getAdUnit());
        // Both callbacks close over the local frame, so they affect only this view and not a frame
        // built later.
        _adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                frame.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                Log.w(TAG, "Banner ad failed to load: " + errorCode);
                frame.setVisibility(View.GONE);
            }
        });
        frame.addView(_adView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));
        // The request starts only after the listener and parent are in place, so an early
        // onAdLoaded still finds the frame to reveal.
        _adView.loadAd(new PublisherAdRequest.Builder().build());
        return frame;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (_adView != null) {
            _adView.resume();
        }
    }

    @Override
    public void onPause() {
        if (_adView != null) {
            _adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Clearing the field after destroy keeps onResume and onPause from reaching a destroyed
        // view, and the next onCreateView makes a fresh one.
        if (_adView != null) {
            _adView.destroy();
            _adView = null;
        }
        super.onDestroyView();
    }
}

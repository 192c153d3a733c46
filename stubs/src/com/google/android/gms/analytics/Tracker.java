// Stand-in for Google Analytics in Google Play services (not served by any registry): only the members this app calls.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Sends hits for one tracking id. Nothing leaves the device: each hit that is not dropped by the
 * app opt-out is logged and kept, with its "&tid", in SENT_FOR_TESTS.
 */
public class Tracker {
    private static final String TAG = "GAv4";

    /** Every hit sent by any tracker in this process, in order. */
    public static final List<Map<String, String>> SENT_FOR_TESTS =
            Collections.synchronizedList(new ArrayList<Map<String, String>>());

    private final GoogleAnalytics mAnalytics;
    private final String mTrackingId;

    Tracker(GoogleAnalytics analytics, String trackingId) {
        mAnalytics = analytics;
        mTrackingId = trackingId;
    }

    public void send(Map<String, String> params) {
        if (mAnalytics.getAppOptOut()) {
            return;
        }
        Map<String, String> hit = new HashMap<>(params);
        hit.put("&tid", mTrackingId);
        SENT_FOR_TESTS.add(Collections.unmodifiableMap(hit));
        Log.d(TAG, "Hit " + hit);
    }
}

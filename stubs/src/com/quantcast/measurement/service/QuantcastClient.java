// Stand-in for the Quantcast measurement SDK (not served by any registry): only the members this app calls.
package com.quantcast.measurement.service;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;

/** Counts started activities (a session lasts while any is started) and logs each event. */
public final class QuantcastClient {
    private static final String TAG = "QuantcastClient";

    private static String sApiKey;
    private static int sActiveCount;

    private QuantcastClient() {
    }

    public static synchronized void activityStart(Context context, String apiKey, String userId, String[] labels) {
        sApiKey = apiKey;
        sActiveCount++;
        if (sActiveCount == 1) {
            Log.d(TAG, "session started for " + apiKey + " labels " + Arrays.toString(labels));
        }
    }

    public static synchronized void activityStop(String[] labels) {
        if (sActiveCount > 0) {
            sActiveCount--;
            if (sActiveCount == 0) {
                Log.d(TAG, "session ended for " + sApiKey + " labels " + Arrays.toString(labels));
            }
        }
    }

    public static synchronized void logEvent(String eventName, String[] labels) {
        Log.d(TAG, "event " + eventName + " labels " + Arrays.toString(labels)
                + (sActiveCount > 0 ? "" : " (no session)"));
    }
}

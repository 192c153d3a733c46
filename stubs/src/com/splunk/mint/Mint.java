// Stand-in for the Splunk Mint crash-reporting SDK (not served by any registry): only the members this app calls.
package com.splunk.mint;

import android.content.Context;
import android.util.Log;

/** Starts a session (logged only); network monitoring is a flag. Nothing is reported anywhere. */
public final class Mint {
    private static final String TAG = "Mint";

    private static boolean sNetworkMonitoring = true;
    private static String sApiKey;

    private Mint() {
    }

    public static synchronized void disableNetworkMonitoring() {
        sNetworkMonitoring = false;
    }

    public static synchronized void initAndStartSession(Context context, String apiKey) {
        sApiKey = apiKey;
        Log.d(TAG, "session started for " + apiKey + ", network monitoring " + sNetworkMonitoring);
    }
}

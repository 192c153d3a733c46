// Stand-in for Google Analytics in Google Play services (not served by any registry): only the members this app calls.
package com.google.android.gms.analytics;

import android.content.Context;

/** The one analytics instance per process; opting out makes every tracker drop its hits. */
public final class GoogleAnalytics {
    private static GoogleAnalytics sInstance;

    private final Context mApplicationContext;
    private volatile boolean mAppOptOut;

    /** One instance per application (a new application, as in a new test, gets a fresh one). */
    public static synchronized GoogleAnalytics getInstance(Context context) {
        Context application = context.getApplicationContext();
        if (sInstance == null || sInstance.mApplicationContext != application) {
            sInstance = new GoogleAnalytics(application);
        }
        return sInstance;
    }

    private GoogleAnalytics(Context applicationContext) {
        mApplicationContext = applicationContext;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(this, trackingId);
    }

    public void setAppOptOut(boolean optOut) {
        mAppOptOut = optOut;
    }

    public boolean getAppOptOut() {
        return mAppOptOut;
    }
}

/*
 * Wraps GOOGLE_ANALYTICS settings (id and an exceptions flag) and keeps a user opt-out as a
 * SharedPreferences flag that is mirrored into the analytics library.
 */
package com.quavaren.wallaby.api;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonObject;

public class GoogleAnalytics extends Api {

    private static final String GOOGLE_ANALYTICS_OPT_OUT = "com.quavaren.wallaby.GOOGLE_ANALYTICS_OPT_OUT";

    /**
     * The stored flag is an opt-out, so a preference never written reads as enabled.
     */
    public static boolean isGoogleAnalyticsEnabled(SharedPreferences sharedPrefs) {
        return !sharedPrefs.getBoolean(GOOGLE_ANALYTICS_OPT_OUT, false);
    }

    public static void setGoogleAnalyticsEnabled(Context context, SharedPreferences sharedPrefs, boolean enabled) {
        // The preference is written with apply, which saves asynchronously, before the library's
        // app-wide opt-out is set to the same value.
        sharedPrefs.edit().putBoolean(GOOGLE_ANALYTICS_OPT_OUT, !enabled).apply();
        com.google.android.gms.analytics.GoogleAnalytics ga =
                com.google.android.gms.analytics.GoogleAnalytics.getInstance(context);
        ga.setAppOptOut(!enabled);
    }

    private final String _id;
    private final boolean _trackExceptions;

    public GoogleAnalytics(JsonObject settings) {
        super(ApiType.GOOGLE_ANALYTICS, settings);
        _id = getSettingString("id");
        // Defaults to false when the exceptions key is absent.
        _trackExceptions = getSettingsBoolean("exceptions", false);
    }

    public String getId() {
        return _id;
    }

}

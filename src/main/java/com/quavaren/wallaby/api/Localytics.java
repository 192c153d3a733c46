/*
 * Wraps LOCALYTICS settings (key and timeout) and keeps a push setting as a SharedPreferences flag
 * that is copied into the Localytics library when changed.
 */
package com.quavaren.wallaby.api;

import android.content.SharedPreferences;

import com.google.gson.JsonObject;

public class Localytics extends Api {

    private static final String LOCALYTICS_PUSH_DISABLED = "com.quavaren.wallaby.LOCALYTICS_PUSH_DISABLED";

    private final String _key;
    private final int _timeout;

    /**
     * The stored flag records "disabled", so a preference never written reads as push enabled.
     */
    public static boolean isLocalyticsPushEnabled(SharedPreferences sharedPrefs) {
        return !sharedPrefs.getBoolean(LOCALYTICS_PUSH_DISABLED, false);
    }

    public static void setLocalyticsPushEnabled(SharedPreferences sharedPrefs, boolean enabled) {
        // Saved asynchronously via apply, then passed straight to the library's notification
        // switch.
        sharedPrefs.edit().putBoolean(LOCALYTICS_PUSH_DISABLED, !enabled).apply();
        com.localytics.android.Localytics.setNotificationsDisabled(!enabled);
    }

    public Localytics(JsonObject settings) {
        super(ApiType.LOCALYTICS, settings);
        _key = getSettingString("key");
        // An absent timeout becomes 0.
        _timeout = getSettingsInt("timeout");
    }

    public String getKey() {
        return _key;
    }

    public int getTimeout() {
        return _timeout;
    }

}

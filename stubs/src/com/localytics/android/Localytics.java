// Stand-in for the Localytics SDK (not served by any registry): only the members this app calls.
package com.localytics.android;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the settings and session state the app drives and logs each call; nothing is uploaded and
 * no push or in-app message is ever shown.
 */
public final class Localytics {
    private static final String TAG = "Localytics";

    private static String sAppKey;
    private static Map<String, Object> sOptions = Collections.emptyMap();
    private static String sPushSenderId;
    private static boolean sNotificationsDisabled;
    private static MessagingListenerAdapter sMessagingListener;
    private static FragmentActivity sInAppMessageDisplayActivity;
    private static boolean sSessionOpen;

    private Localytics() {
    }

    /** Integrates with the key in the string resource "settings_localytics_app_key". */
    public static void integrate(Context context) {
        int id = context.getResources().getIdentifier("settings_localytics_app_key", "string", context.getPackageName());
        integrate(context, id != 0 ? context.getString(id) : null);
    }

    public static synchronized void integrate(Context context, String appKey) {
        sAppKey = appKey;
        Log.d(TAG, "integrate " + appKey);
    }

    public static synchronized void setOptions(Map<String, Object> options) {
        sOptions = new HashMap<>(options);
        Log.d(TAG, "options " + sOptions);
    }

    public static synchronized void registerPush(String senderId) {
        sPushSenderId = senderId;
        Log.d(TAG, "registerPush " + senderId);
    }

    public static synchronized void setNotificationsDisabled(boolean disabled) {
        sNotificationsDisabled = disabled;
        Log.d(TAG, "notifications disabled " + disabled);
    }

    public static synchronized boolean areNotificationsDisabled() {
        return sNotificationsDisabled;
    }

    public static synchronized void setMessagingListener(MessagingListenerAdapter listener) {
        sMessagingListener = listener;
    }

    public static synchronized void openSession() {
        if (!sSessionOpen) {
            sSessionOpen = true;
            Log.d(TAG, "session opened for " + sAppKey);
        }
    }

    public static synchronized void closeSession() {
        if (sSessionOpen) {
            sSessionOpen = false;
            Log.d(TAG, "session closed");
        }
    }

    public static void upload() {
        Log.d(TAG, "upload (nothing leaves the device)");
    }

    public static synchronized void setInAppMessageDisplayActivity(FragmentActivity activity) {
        sInAppMessageDisplayActivity = activity;
    }

    public static synchronized void clearInAppMessageDisplayActivity() {
        sInAppMessageDisplayActivity = null;
    }

    public static void dismissCurrentInAppMessage() {
        // No in-app message is ever shown.
    }

    public static void handlePushNotificationOpened(Intent intent) {
        // No push is ever delivered, so no intent comes from one.
    }

    public static void handleTestMode(Intent intent) {
        // There is no test mode.
    }

    public static void tagEvent(String eventName) {
        tagEvent(eventName, null);
    }

    public static synchronized void tagEvent(String eventName, Map<String, String> attributes) {
        Log.d(TAG, "event " + eventName + (attributes != null ? " " + attributes : "")
                + (sSessionOpen ? "" : " (no open session)"));
    }
}

// Stand-in for the Urban Airship SDK (not served by any registry): only the members this app calls.
package com.urbanairship.push;

import android.content.Context;
import android.content.SharedPreferences;

import com.urbanairship.push.notifications.DefaultNotificationFactory;
import com.urbanairship.push.notifications.NotificationFactory;

import java.util.UUID;

/**
 * Push settings. The user-notifications flag (default false) and the channel id (a random UUID made
 * on first start) are kept in the preferences file "airship", so they survive a restart.
 */
public class PushManager {
    public static final String PREFS = "airship";
    private static final String KEY_USER_NOTIFICATIONS_ENABLED = "user_notifications_enabled";
    private static final String KEY_CHANNEL_ID = "channel_id";

    private final SharedPreferences mPrefs;
    private NotificationFactory mNotificationFactory;

    public PushManager(Context context) {
        mPrefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        mNotificationFactory = new DefaultNotificationFactory(context);
        // The channel id is made here on the device as soon as the manager is built, whereas the
        // real Airship SDK gets it from channel registration with its servers, and it stays null
        // until that registration finishes.
        if (mPrefs.getString(KEY_CHANNEL_ID, null) == null) {
            mPrefs.edit().putString(KEY_CHANNEL_ID, UUID.randomUUID().toString()).apply();
        }
    }

    public void setUserNotificationsEnabled(boolean enabled) {
        mPrefs.edit().putBoolean(KEY_USER_NOTIFICATIONS_ENABLED, enabled).apply();
    }

    public boolean getUserNotificationsEnabled() {
        return mPrefs.getBoolean(KEY_USER_NOTIFICATIONS_ENABLED, false);
    }

    public NotificationFactory getNotificationFactory() {
        return mNotificationFactory;
    }

    public void setNotificationFactory(NotificationFactory factory) {
        mNotificationFactory = factory;
    }

    public String getChannelId() {
        return mPrefs.getString(KEY_CHANNEL_ID, null);
    }
}

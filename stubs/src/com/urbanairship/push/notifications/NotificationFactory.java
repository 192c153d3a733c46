// Stand-in for the Urban Airship SDK (not served by any registry): only the members this app calls.
package com.urbanairship.push.notifications;

import android.content.Context;

/** Holds how push notifications look. */
public abstract class NotificationFactory {
    private final Context mContext;
    private int mLargeIcon;

    public NotificationFactory(Context context) {
        mContext = context.getApplicationContext();
    }

    public Context getContext() {
        return mContext;
    }

    public NotificationFactory setLargeIcon(int largeIcon) {
        mLargeIcon = largeIcon;
        return this;
    }

    public int getLargeIcon() {
        return mLargeIcon;
    }
}

// Stand-in for the Localytics SDK (not served by any registry): only the members this app calls.
package com.localytics.android;

import android.support.v4.app.NotificationCompat;

/** Lets the app change a push notification before it is shown; by default it is left as is. */
public class MessagingListenerAdapter {

    public NotificationCompat.Builder localyticsWillShowPushNotification(NotificationCompat.Builder builder, PushCampaign campaign) {
        return builder;
    }
}

/*
 * Sets up process-wide services when the app starts and then hands them to the rest of the
 * program. onCreate passes configured URL formats to static helpers, reads the stored push
 * preference, tries to start Urban Airship, and turns on Localytics only when its app key resource
 * exists. Afterwards the push getter and setter share the "settings" preferences file and the
 * provider chosen at startup. The Volley queue and image loader are built lazily on first request,
 * with the loader reusing the queue. Advertising ID info and audio feed items are held in memory
 * for other components to set and read.
 */
package com.quavaren.wallaby;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.quavaren.media.MediaService;
import com.quavaren.volley.CacheImageLoader;
import com.quavaren.volley.QuavaRenVolley;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.util.SoundCloudUtil;
import com.quavaren.wallaby.volley.AlbumArtLinkRequest;
import com.localytics.android.Localytics;
import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushManager;
import com.urbanairship.push.notifications.DefaultNotificationFactory;
import com.urbanairship.push.notifications.NotificationFactory;

import java.util.ArrayList;

public class WallabyApplication extends MultiDexApplication implements VolleyProvider, AdvertisingIdInterface,
        PushManagerInterface {

    /**
     * Stays NONE unless building the Airship options succeeds; setPushMessagingEnabled checks it
     * to decide whether to forward a change to Airship.
     */
    private PushProvider _pushProvider = PushProvider.NONE;
    private AdvertisingIdClient.Info _advertisingIdInfo;
    private RequestQueue _requestQueue;
    private ImageLoader _imageLoader;
    private ArrayList<FeedItem> _audioRssFeedItems;

    @Override
    public void onCreate() {
        super.onCreate();
        // The outside services' URLs are settings that requests without a Context can't read.
        AlbumArtLinkRequest.setUrlFormat(getString(R.string.album_art_url));
        SoundCloudUtil.init(this);
        MediaService.setTritonUrlFormat(getString(R.string.triton_stream_url));

        // Get preferences for push messaging setting
        SharedPreferences sp = getSharedPreferences("settings", Context.MODE_PRIVATE);
        // Defaults to true, so push is on until the user turns it off; isPushMessagingEnabled
        // reads the same key with the same default.
        final boolean isPushEnabled = sp.getBoolean("com.quavaren.wallaby.PUSH_MESSAGING_ENABLED", true);

        // getIdentifier returns 0 when no string resource of that name exists, and the check after
        // the Airship setup uses that to skip Localytics.
        int localyticsResId = getResources().getIdentifier("settings_localytics_app_key", "string", getPackageName());
        // Set up Urban Airship
        try {
            // If building the options throws IllegalArgumentException, the provider is never set
            // and stays NONE. If takeOff throws it instead, the provider has already been set to
            // URBAN_AIRSHIP.
            AirshipConfigOptions options = new AirshipConfigOptions.Builder()
                    .applyDefaultProperties(this)
                    .build();
            _pushProvider = PushProvider.URBAN_AIRSHIP;
            UAirship.takeOff(this, options, new UAirship.OnReadyCallback() {
                @Override
                public void onAirshipReady(UAirship airship) {
                    PushManager pm = airship.getPushManager();
                    pm.setUserNotificationsEnabled(isPushEnabled);
                    NotificationFactory nf = pm.getNotificationFactory();
                    // Keeps any factory Airship already has and only changes its large icon. A
                    // default factory is created only when none is set, so the launcher icon is
                    // applied in both cases.
                    if (nf != null) {
                        nf.setLargeIcon(R.drawable.ic_launcher);
                    } else {
                        nf = new DefaultNotificationFactory(getApplicationContext());
                        nf.setLargeIcon(R.drawable.ic_launcher);
                    }
                    pm.setNotificationFactory(nf);
                    Log.d(WallabyApplication.class.getSimpleName(), "Urban Airship Channel ID: " + pm.getChannelId());
                }
            });
        } catch (IllegalArgumentException ex) {
            Log.d(WallabyApplication.class.getSimpleName(), "No Urban Airship: " + ex.getMessage());
        }

        if (localyticsResId != 0) {
            Localytics.integrate(this);
        }
    }

    @Override
    public PushProvider getPushMessagingProvider() {
        return _pushProvider;
    }

    @Override
    public boolean isPushMessagingEnabled() {
        final SharedPreferences sp = getSharedPreferences("settings", Context.MODE_PRIVATE);
        return sp.getBoolean("com.quavaren.wallaby.PUSH_MESSAGING_ENABLED", true);
    }

    @Override
    public void setPushMessagingEnabled(final boolean isEnabled) {
        // The change is forwarded to Airship only when startup chose it, and the callback runs
        // once Airship is ready. The preference is written in every case, so the next onCreate
        // applies it at take-off.
        if (_pushProvider == PushProvider.URBAN_AIRSHIP) {
            UAirship.shared(new UAirship.OnReadyCallback() {
                @Override
                public void onAirshipReady(UAirship airship) {
                    airship.getPushManager().setUserNotificationsEnabled(isEnabled);
                }
            });
        }

        final SharedPreferences sp = getSharedPreferences("settings", Context.MODE_PRIVATE);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // isPushMessagingEnabled sees the new value right away.
        sp.edit().putBoolean("com.quavaren.wallaby.PUSH_MESSAGING_ENABLED", isEnabled).apply();
    }

    @Override
    public void setAdvertisingIdInfo(com.google.android.gms.ads.identifier.AdvertisingIdClient.Info advertisingIdInfo) {
        _advertisingIdInfo = advertisingIdInfo;
    }

    @Override
    public String getAdvertisingId(boolean respectLimitAdTracking) {
        // Returns null when no info has been set, or when the caller asks to respect the limit and
        // the user has enabled it. For example, getAdvertisingId(false) still returns the ID while
        // tracking is limited.
        if (_advertisingIdInfo == null
                || (respectLimitAdTracking && _advertisingIdInfo.isLimitAdTrackingEnabled())) {
            return null;
        }
        return _advertisingIdInfo.getId();
    }

    @Override
    public RequestQueue getRequestQueue() {
        // Built on the first call and cached, so every caller shares one queue.
        if (_requestQueue == null) {
            _requestQueue = QuavaRenVolley.newRequestQueue(this);
        }
        return _requestQueue;
    }

    @Override
    public ImageLoader getImageLoader() {
        if (_imageLoader == null) {
            // Goes through getRequestQueue so image requests share the same queue, and it uses the
            // shared image cache.
            _imageLoader = new CacheImageLoader(getRequestQueue(), QuavaRenVolley.getSharedImageCache());
        }
        return _imageLoader;
    }

    /**
     * Null until setAudioRssFeedItems is called; the list reference is kept as given.
     */
    public ArrayList<FeedItem> getAudioRssFeedItems() {
        return _audioRssFeedItems;
    }

    public void setAudioRssFeedItems(ArrayList<FeedItem> audioRssFeedItems) {
        _audioRssFeedItems = audioRssFeedItems;
    }
}

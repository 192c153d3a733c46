// Stand-in for the Urban Airship SDK (not served by any registry): only the members this app calls.
package com.urbanairship;

import android.app.Application;

import com.urbanairship.push.PushManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The Airship singleton. takeOff makes it ready at once (no server registration), then runs the
 * given callback and any queued by shared(OnReadyCallback), on the calling thread.
 */
public class UAirship {

    public interface OnReadyCallback {
        void onAirshipReady(UAirship airship);
    }

    private static UAirship sShared;
    private static final List<OnReadyCallback> sPending = new ArrayList<>();

    private final Application mApplication;
    private final AirshipConfigOptions mOptions;
    private final PushManager mPushManager;

    private UAirship(Application application, AirshipConfigOptions options) {
        mApplication = application;
        mOptions = options;
        mPushManager = new PushManager(application);
    }

    public static void takeOff(Application application, AirshipConfigOptions options) {
        takeOff(application, options, null);
    }

    public static void takeOff(Application application, AirshipConfigOptions options, OnReadyCallback callback) {
        if (application == null || options == null) {
            throw new IllegalArgumentException("Application and options are required");
        }
        List<OnReadyCallback> callbacks;
        UAirship airship;
        synchronized (UAirship.class) {
            // A second takeOff from the same application is ignored; a new application (a new
            // process, or a new test) starts afresh.
            if (sShared != null && sShared.mApplication == application) {
                return;
            }
            airship = new UAirship(application, options);
            sShared = airship;
            callbacks = new ArrayList<>(sPending);
            sPending.clear();
        }
        if (callback != null) {
            callback.onAirshipReady(airship);
        }
        for (OnReadyCallback pending : callbacks) {
            pending.onAirshipReady(airship);
        }
    }

    /** The instance; throws IllegalStateException before takeOff. */
    public static synchronized UAirship shared() {
        if (sShared == null) {
            throw new IllegalStateException("takeOff must be called first");
        }
        return sShared;
    }

    /** Runs the callback now if ready, else once takeOff has run. */
    public static void shared(OnReadyCallback callback) {
        UAirship airship;
        synchronized (UAirship.class) {
            airship = sShared;
            if (airship == null) {
                sPending.add(callback);
                return;
            }
        }
        callback.onAirshipReady(airship);
    }

    public PushManager getPushManager() {
        return mPushManager;
    }

    public AirshipConfigOptions getAirshipConfigOptions() {
        return mOptions;
    }
}

/*
 * Stores the advertising id info once it is fetched and returns the id, honouring the user's
 * limit-ad-tracking choice when asked.
 */
package com.quavaren.wallaby;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * Implemented by the application; keeps the device's advertising id once it has been read.
 */
public interface AdvertisingIdInterface {

    void setAdvertisingIdInfo(AdvertisingIdClient.Info advertisingIdInfo);

    /**
     * Null while unknown, and when respectLimitAdTracking is set and the user limited ad tracking.
     */
    String getAdvertisingId(boolean respectLimitAdTracking);
}

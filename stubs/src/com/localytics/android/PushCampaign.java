// Stand-in for the Localytics SDK (not served by any registry): only the members this app calls.
package com.localytics.android;

/** A push campaign whose notification is about to be shown. */
public final class PushCampaign {
    private final String mMessage;

    PushCampaign(String message) {
        mMessage = message;
    }

    public String getMessage() {
        return mMessage;
    }
}

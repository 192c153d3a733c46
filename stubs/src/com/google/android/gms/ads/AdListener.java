// Stand-in for the Google Play services ads SDK (not served by any registry): only the members this app calls.
package com.google.android.gms.ads;

/** Told when an ad view finishes loading. Both callbacks come on the main thread. */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}

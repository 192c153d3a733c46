// Stand-in for the Google Play services ads SDK (not served by any registry): only the members this app calls.
package com.google.android.gms.ads.doubleclick;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** The targeting sent with one ad load. */
public final class PublisherAdRequest {

    public static final class Builder {
        private final Map<String, String> mCustomTargeting = new LinkedHashMap<>();

        public Builder addCustomTargeting(String key, String value) {
            mCustomTargeting.put(key, value);
            return this;
        }

        public PublisherAdRequest build() {
            return new PublisherAdRequest(mCustomTargeting);
        }
    }

    private final Map<String, String> mCustomTargeting;

    private PublisherAdRequest(Map<String, String> customTargeting) {
        mCustomTargeting = Collections.unmodifiableMap(new LinkedHashMap<>(customTargeting));
    }

    Map<String, String> getCustomTargeting() {
        return mCustomTargeting;
    }
}

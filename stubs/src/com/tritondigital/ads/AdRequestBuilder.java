// Stand-in for the Triton Digital ads SDK (not served by any registry): only the members this app calls.
package com.tritondigital.ads;

import android.content.Context;
import android.net.Uri;

import java.util.LinkedHashMap;
import java.util.Map;

/** Collects an ad request's host and query; build() gives the request URL. */
public class AdRequestBuilder {
    private String mHost;
    private final Map<String, String> mQueryParameters = new LinkedHashMap<>();
    private boolean mLocationTracking;

    public AdRequestBuilder(Context context) {
    }

    public AdRequestBuilder setHost(String host) {
        mHost = host;
        return this;
    }

    public AdRequestBuilder addQueryParameter(String name, String value) {
        mQueryParameters.put(name, value);
        return this;
    }

    public AdRequestBuilder enableLocationTracking(boolean enabled) {
        mLocationTracking = enabled;
        return this;
    }

    /** The request URL, or null without a host. */
    public String build() {
        if (mHost == null) {
            return null;
        }
        Uri.Builder builder = Uri.parse(mHost).buildUpon();
        for (Map.Entry<String, String> parameter : mQueryParameters.entrySet()) {
            builder.appendQueryParameter(parameter.getKey(), parameter.getValue());
        }
        if (mLocationTracking) {
            builder.appendQueryParameter("location", "1");
        }
        return builder.build().toString();
    }
}

// Stand-in for the Urban Airship SDK (not served by any registry): only the members this app calls.
package com.urbanairship;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Airship settings. applyDefaultProperties reads assets/airshipconfig.properties: inProduction
 * (true/false) picks productionAppKey/productionAppSecret or developmentAppKey/developmentAppSecret.
 * build() throws IllegalArgumentException when the chosen key or secret is missing.
 */
public class AirshipConfigOptions {
    public static final String DEFAULT_PROPERTIES_FILE = "airshipconfig.properties";

    public final String appKey;
    public final String appSecret;
    public final boolean inProduction;

    private AirshipConfigOptions(Builder builder) {
        appKey = builder.mAppKey;
        appSecret = builder.mAppSecret;
        inProduction = builder.mInProduction;
    }

    public static class Builder {
        private String mAppKey;
        private String mAppSecret;
        private boolean mInProduction;

        public Builder applyDefaultProperties(Context context) {
            Properties properties = new Properties();
            InputStream in = null;
            try {
                in = context.getAssets().open(DEFAULT_PROPERTIES_FILE);
                properties.load(in);
            } catch (IOException e) {
                Log.d("UAirship", "No " + DEFAULT_PROPERTIES_FILE + ": " + e.getMessage());
                return this;
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ignored) {
                    }
                }
            }
            // Only inProduction and the key and secret it picks are read; the real SDK also
            // applies many other settings from this file, and this stub ignores them.
            mInProduction = Boolean.parseBoolean(properties.getProperty("inProduction", "false").trim());
            String prefix = mInProduction ? "production" : "development";
            mAppKey = trimmed(properties.getProperty(prefix + "AppKey"));
            mAppSecret = trimmed(properties.getProperty(prefix + "AppSecret"));
            return this;
        }

        public AirshipConfigOptions build() {
            if (TextUtils.isEmpty(mAppKey) || TextUtils.isEmpty(mAppSecret)) {
                throw new IllegalArgumentException("Airship app key and secret are required ("
                        + (mInProduction ? "production" : "development") + ")");
            }
            return new AirshipConfigOptions(this);
        }

        private static String trimmed(String value) {
            return value == null ? null : value.trim();
        }
    }
}

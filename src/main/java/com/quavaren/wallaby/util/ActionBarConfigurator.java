/*
 * The overload taking settings stores the header colour and logo link in the "settings"
 * preferences, then applies them; the SharedPreferences overload reads them back and applies them.
 * configure sets the background colour and a black or white foreground for the title, subtitle,
 * navigation icon and overflow icon. It then loads the logo asynchronously through Volley's
 * ImageLoader and sets it once a bitmap arrives. Any toolbar passed in must stay usable until the
 * logo callback runs.
 */
package com.quavaren.wallaby.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.quavaren.wallaby.data.AppConfig;

/**
 * Gives a toolbar the station's look: the config's header colour as background, title and icons
 * in black or white, whichever reads better on it, and the station logo. The look last applied
 * from a config is kept in the "settings" preferences, so screens opened without the config
 * (from a notification, say) still show it.
 */
public class ActionBarConfigurator {

    private static final String TAG = ActionBarConfigurator.class.getSimpleName();

    static final String KEY_HEADER = "com.quavaren.wallaby.TOOLBAR_HEADER";
    static final String KEY_LOGO = "com.quavaren.wallaby.TOOLBAR_LOGO";

    /**
     * Null settings fall back to the stored look.
     */
    public static void configureToolbar(AppCompatActivity activity, Toolbar toolbar, ImageLoader imageLoader,
                                        AppConfig.Settings settings) {
        SharedPreferences preferences = activity.getSharedPreferences("settings", Context.MODE_PRIVATE);
        if (settings != null) {
            // A null header or logo passed to putString removes that key, so a config without one
            // also clears the stored value. apply writes to disk asynchronously but updates the
            // in-memory preferences at once, so a later read in this process sees the new values.
            preferences.edit()
                    .putString(KEY_HEADER, settings.header)
                    .putString(KEY_LOGO, settings.logo)
                    .apply();
            configure(toolbar, imageLoader, settings.header, settings.logo);
        } else {
            configureToolbar(activity, toolbar, imageLoader, preferences);
        }
    }

    /**
     * Uses the look stored by the other overload; with none stored the toolbar keeps its theme.
     */
    public static void configureToolbar(AppCompatActivity activity, Toolbar toolbar, ImageLoader imageLoader,
                                        SharedPreferences preferences) {
        configure(toolbar, imageLoader, preferences.getString(KEY_HEADER, null), preferences.getString(KEY_LOGO, null));
    }

    private static void configure(final Toolbar toolbar, ImageLoader imageLoader, String header, String logo) {
        // Because this check comes after saving, a null toolbar still lets the caller's settings
        // be stored.
        if (toolbar == null) {
            return;
        }

        // Without a readable colour the toolbar keeps its theme colours, and the logo is still
        // loaded.
        Integer background = parseColor(header);
        if (background != null) {
            toolbar.setBackgroundColor(background);
            // Black text on light colours, white on dark ones.
            int foreground = ColorUtils.calculateLuminance(background) > 0.5 ? Color.BLACK : Color.WHITE;
            toolbar.setTitleTextColor(foreground);
            toolbar.setSubtitleTextColor(foreground);
            tint(toolbar.getNavigationIcon(), foreground);
            tint(toolbar.getOverflowIcon(), foreground);
        }

        if (!TextUtils.isEmpty(logo) && imageLoader != null) {
            // When the image is not cached, Volley first calls onResponse at once with isImmediate
            // true and a null bitmap; the null check skips that call and waits for the later one.
            imageLoader.get(logo, new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    if (response.getBitmap() != null) {
                        toolbar.setLogo(new BitmapDrawable(toolbar.getResources(), response.getBitmap()));
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.w(TAG, "Unable to load toolbar logo: " + error.getMessage());
                }
            });
        }
    }

    private static void tint(Drawable drawable, int color) {
        if (drawable != null) {
            // mutate gives this drawable its own state, so the filter does not tint other
            // drawables loaded from the same resource.
            drawable.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Config colours are hex with or without a leading '#'; null when absent or unreadable.
     */
    static Integer parseColor(String value) {
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        try {
            // Example: "ff5500" becomes "#ff5500", and "#80ff5500" passes through unchanged as
            // ARGB. Color.parseColor throws IllegalArgumentException on a bad length or bad
            // digits, which is caught below.
            return Color.parseColor(value.startsWith("#") ? value : "#" + value);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "Invalid header colour: " + value);
            return null;
        }
    }
}

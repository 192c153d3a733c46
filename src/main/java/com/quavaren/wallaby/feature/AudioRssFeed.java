/*
 * Implements an RSS feed that differs from the plain feed only in the fragment it creates for its
 * items. It also keeps the global audio autoplay preference, read and written through these static
 * helpers.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.AudioRssFeedFragment;

import java.util.List;

/**
 * RSS feed whose items are audio episodes (content_type 3).
 */
@SuppressLint("ParcelCreator")
public class AudioRssFeed extends RssFeed {

    /**
     * One global preference shared by every audio feed and SoundCloud, off when never set.
     */
    public static boolean isAudioAutoPlayEnabled(SharedPreferences pref) {
        // setAudioAutoPlayEnabled writes the same key, so the two strings must stay identical.
        return pref.getBoolean("com.quavaren.wallaby.AUDIO_AUTO_PLAY", false);
    }

    public static void setAudioAutoPlayEnabled(SharedPreferences pref, boolean enable) {
        pref.edit().putBoolean("com.quavaren.wallaby.AUDIO_AUTO_PLAY", enable).apply();
    }

    public AudioRssFeed(int id, String name, DisplayType displayType, String image, List<String> deepLinks,
            String userLevel, int order, DetailDisplayType detailDisplayType, int parent, JsonObject settings) {
        super(id, name, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);
    }

    @Override
    protected Fragment createContentFragment(boolean isInScroller) {
        // Overrides the content fragment hook of RssFeed; isInScroller is passed on unchanged.
        return AudioRssFeedFragment.newInstance(this, isInScroller);
    }
}

/*
 * Parses a SoundCloud feature's settings once, in the constructor, into typed fields that
 * SoundCloudFragment reads through the getters. When selected, the feature shows that fragment as
 * the main content, or only logs an error when the detail display type is EXTERNAL. Inside a
 * container the same fragment is built, and the caller's scroller flag is passed through.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.SoundCloudFragment;

import java.util.List;

/**
 * Lists and plays the tracks of one SoundCloud user or playlist ("permalink").
 */
@SuppressLint("ParcelCreator")
public class SoundCloud extends Feature {

    /**
     * Where the player sits: above the list (TOP, player_type 0) or below it (BOTTOM, 1).
     */
    public enum PlayerType { TOP, BOTTOM }

    /**
     * Logo colour used when logo_color is absent: red 255, green 85, blue 0.
     */
    private static final int SOUNDCLOUD_ORANGE = Color.rgb(255, 85, 0);

    private String _permalink;
    private String _clientId;
    private String _clientSecret;
    private int _limit;
    private int _logoColor;
    private PlayerType _playerType;
    private boolean _hasSetInfo;
    private boolean _hasShare;
    private boolean _hasDate;
    private DetailDisplayType _contentDisplayType;

    public SoundCloud(int id, String name, DisplayType displayType, String image, List<String> deepLinks,
            String userLevel, int order, DetailDisplayType detailDisplayType, int parent, JsonObject settings) {
        super(id, name, FeatureType.SOUNDCLOUD, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);

        _permalink = getSettingString("permalink");
        _clientId = getSettingString("client_id");
        _clientSecret = getSettingString("client_secret");
        _limit = getSettingInt("limit");
        _logoColor = getSettingColor("logo_color", SOUNDCLOUD_ORANGE);
        // Only player_type 1 gives BOTTOM; 0, a missing value or any other number (2, say) gives
        // TOP.
        _playerType = getSettingInt("player_type") == 1 ? PlayerType.BOTTOM : PlayerType.TOP;
        _hasSetInfo = getSettingBoolean("set_info");
        _hasShare = getSettingBoolean("share");
        _hasDate = getSettingBoolean("date");
        // Converted through getForValue, so the stored int becomes the enum the fragment uses when
        // showing its own details.
        _contentDisplayType = DetailDisplayType.getForValue(getSettingInt("content_display_type"));
    }

    @Override
    public void onSelected(Context context, FeatureSupportInterface fsi) {
        // Any type other than EXTERNAL shows the fragment with isInScroller false, because it
        // fills the main content area.
        if (_detailDisplayType != DetailDisplayType.EXTERNAL) {
            fsi.showFeatureFragment(this, SoundCloudFragment.newInstance(this, false));
        } else {
            Log.e(SoundCloud.class.getSimpleName(), "SoundCloud Feature cannot be used with external detail display type.");
        }
    }

    @Override
    public Fragment fragmentForContainer(Context context, FeatureSupportInterface fsi, boolean isInScroller) {
        // No detail display type check here: the fragment is returned whatever _detailDisplayType
        // holds.
        return SoundCloudFragment.newInstance(this, isInScroller);
    }

    public String getPermalink() {
        return _permalink;
    }

    public String getClientId() {
        return _clientId;
    }

    public String getClientSecret() {
        return _clientSecret;
    }

    /**
     * A negative limit inside a scroller shows only the first track; 0 shows every track.
     */
    public int getLimit() {
        return _limit;
    }

    public int getLogoColor() {
        return _logoColor;
    }

    public PlayerType getPlayerType() {
        return _playerType;
    }

    public boolean hasSetInfo() {
        return _hasSetInfo;
    }

    public boolean hasShare() {
        return _hasShare;
    }

    public boolean hasDate() {
        return _hasDate;
    }

    public DetailDisplayType getContentDisplayType() {
        return _contentDisplayType;
    }
}

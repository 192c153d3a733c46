/*
 * Holds the settings of the recently played feature, read once in the constructor, and shows a
 * RecentlyPlayedFragment either when selected or when a container asks for a fragment. The
 * show_type setting picks songs, ads or both through three exact string checks. The remaining
 * getters return the stored flags, numbers and share link unchanged.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.RecentlyPlayedFragment;

import java.util.List;

/**
 * This feature is the recently played songs/ads display. It has the following settings:<br/>
 *
 * Settings:<br/>
 *   image<br/>
 *   share<br/>
 *   favorite<br/>
 *   tune_genie<br/>
 *   include_name <i>(default=true)</i><br/>
 *   stream_id<br/>
 *   limit<br/>
 *   share_link<br/>
 *   show_type<br/>
 *   keep_ad_around<br/>
 *   ads_expire<br/>
 */
@SuppressLint("ParcelCreator")
public class RecentlyPlayed extends Feature {

    private boolean _hasImage;
    private boolean _hasShare;
    private boolean _hasFavorite;
    /**
     * Read from the tune_genie setting but exposed as hasInfo.
     */
    private boolean _hasInfo;
    /**
     * Never read from settings, so hasBuy always returns false.
     */
    private boolean _hasBuy;
    private boolean _hasName;
    private int _streamId;
    private int _limit;
    private String _alternateShareLink;
    private String _show;
    private boolean _keepAds;
    private int _adsExpire;

    public RecentlyPlayed(int id, String name, DisplayType displayType, String image,
            List<String> deepLinks, String userLevel, int order, DetailDisplayType detailDisplayType,
            int parent, JsonObject settings) {

        super(id, name, FeatureType.RECENTLY_PLAYED, displayType, image, deepLinks, userLevel,
                order, detailDisplayType, parent, settings);

        this._hasImage = getSettingBoolean("image");
        this._hasShare = getSettingBoolean("share");
        this._hasFavorite = getSettingBoolean("favorite");
        this._hasInfo = getSettingBoolean("tune_genie");
        this._hasBuy = false;
        // true is passed as the default, matching the include_name default in the class comment.
        this._hasName = getSettingBoolean("include_name", true);
        this._streamId = getSettingInt("stream_id");
        this._limit = getSettingInt("limit");
        this._alternateShareLink = getSettingString("share_link");
        this._show = getSettingString("show_type");
        // A missing show_type falls back to "songs", so showSongs is true unless another value is
        // set.
        if (this._show == null) {

            this._show = "songs";
        }
        this._keepAds = getSettingBoolean("keep_ad_around");
        this._adsExpire = getSettingInt("ads_expire");
    }

    @Override
    public void onSelected(Context context, FeatureSupportInterface fsi) {

        if (_detailDisplayType != DetailDisplayType.EXTERNAL) {

            // A selected feature is shown outside a scroller; the container path passes its own
            // isInScroller instead.
            fsi.showFeatureFragment(this, RecentlyPlayedFragment.newInstance(this, false));

        } else {

            // External detail display is unsupported, so selection only logs an error.
            Log.e(RecentlyPlayed.class.getSimpleName(), "Recently Played Feature cannot be used with external detail display type.");
        }
    }

    /**
     * The external display type check made in onSelected is not made here, so any detail display
     * type gets the fragment.
     */
    @Override
    public Fragment fragmentForContainer(Context context, FeatureSupportInterface support,
            boolean isInScroller) {

        return RecentlyPlayedFragment.newInstance(this, isInScroller);
    }

    public boolean hasImage() {

        return _hasImage;
    }

    public boolean hasShare() {

        return _hasShare;
    }

    public boolean hasFavorite() {

        return _hasFavorite;
    }

    public boolean hasInfo() {

        return _hasInfo;
    }

    public boolean hasBuy() {

        return _hasBuy;
    }

    public boolean hasName() {

        return _hasName;
    }

    public int getStreamId() {

        return _streamId;
    }

    public int getLimit() {

        return _limit;
    }

    public String getAlternateShareLink() {

        return _alternateShareLink;
    }

    public boolean showSongs() {

        // Matching is exact and case-sensitive: a value such as "Songs" or "all" makes showSongs,
        // showAds and showBoth all false.
        return "songs".equals(_show);
    }

    public boolean showAds() {

        return "ads".equals(_show);
    }

    public boolean showBoth() {

        return "both".equals(_show);
    }

    /**
     * @return True if advertisements should be kept around.
     */
    public boolean isAdKept() {

        return _keepAds;
    }

    /**
     * @return The ads expire setting.
     */
    public int getAdExpiration() {

        // Returned as read from ads_expire, with no unit conversion.
        return _adsExpire;
    }
}

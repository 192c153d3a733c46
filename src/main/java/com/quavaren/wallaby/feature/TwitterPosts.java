/*
 * Holds the settings of a feature that lists posts from a set of account handles. It shows them in
 * TwitterPostListFragment, either after selection or inside a container. The constructor reads
 * every setting once, and the fragment reads them back through the getters.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.TwitterPostListFragment;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ParcelCreator")
public class TwitterPosts extends Feature {

    /**
     * Passed as the fallback colour for the bird_color setting.
     */
    private static final int TWITTER_BLUE = Color.rgb(85, 172, 238);
    
    private ArrayList<String> _handles;
    private DetailDisplayType _contentDisplayType;
    private int _limit;
    private int _birdColor;
    private int _linkColor;
    private boolean _hasPosting;
    private boolean _showReplies;
    
    public TwitterPosts(int id, String name, DisplayType displayType, String image,
			    List<String> deepLinks, String userLevel, int order,
			    DetailDisplayType detailDisplayType, int parent,
			    JsonObject settings) {
        super(id, name, FeatureType.TWITTER_POSTS, displayType, image, deepLinks, userLevel, order,
              detailDisplayType, parent, settings);

        // The handles setting is one comma-separated string, and each piece is trimmed, so "a, b"
        // yields "a" and "b".
        String[] handles = getSettingString("handles").split(",");
        _handles = new ArrayList<>(handles.length);
        for(String handle : handles) {
            _handles.add(handle.trim());
        }
        _contentDisplayType = DetailDisplayType.getForValue(getSettingInt("content_display_type"));
        _limit = getSettingInt("limit");
        _birdColor = getSettingColor("bird_color", TWITTER_BLUE);
        // The fallback is the foreground colour through FeatureColors.getColorOrDefault, with
        // black as its default.
        _linkColor = getSettingColor("links_color", FeatureColors.getColorOrDefault(getColors().getForeground(), Color.BLACK));
        _hasPosting = getSettingBoolean("allow_posting");
        _showReplies = getSettingBoolean("include_replies");
    }

    @Override
    public void onSelected(Context context, FeatureSupportInterface fsi) {
        // Selection opens the list as a full fragment outside a scroller; the external detail type
        // is only logged.
        if(_detailDisplayType != DetailDisplayType.EXTERNAL) {
            fsi.showFeatureFragment(this, TwitterPostListFragment.newInstance(this, false));
        } else {
            Log.e(TwitterPosts.class.getSimpleName(), "Twitter Posts Feature cannot be used with external detail display type.");
        }

    }

    @Override
    public Fragment fragmentForContainer(Context context, FeatureSupportInterface fsi, boolean isInScroller) {
        return TwitterPostListFragment.newInstance(this, isInScroller);
    }

    /**
     * Returns the stored list itself, so a caller changing it changes this feature's handles.
     */
    public ArrayList<String> getHandles() {
        return _handles;
    }

    public DetailDisplayType getContentDisplayType() {
        return _contentDisplayType;
    }

    public int getLimit() {
        return _limit;
    }

    public int getBirdColor() {
        return _birdColor;
    }

    public int getLinkColor() {
        return _linkColor;
    }

    public boolean hasPosting() {
        return _hasPosting;
    }

    public boolean showReplies() {
        return _showReplies;
    }
}

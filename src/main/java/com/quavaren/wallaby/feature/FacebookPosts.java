/*
 * Parses a Facebook posts feature's settings once, splitting the page handles into a list. It then
 * hands the feature to the posts fragment, which reads the handles, limit and content display type
 * through the getters. Selecting the feature and embedding it create the same fragment.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.FacebookPostsFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Posts of one or more Facebook pages ("handles", comma separated), newest first, at most "limit"
 * in all (0 means the loader's default).
 */
@SuppressLint("ParcelCreator")
public class FacebookPosts extends Feature {

    private ArrayList<String> _handles;
    private int _limit;
    private DetailDisplayType _contentDisplayType;

    public FacebookPosts(int id, String name, DisplayType displayType, String image, List<String> deepLinks,
            String userLevel, int order, DetailDisplayType detailDisplayType, int parent, JsonObject settings) {
        super(id, name, FeatureType.FACEBOOK_POSTS, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);

        String handles = getSettingString("handles");
        _handles = new ArrayList<>();
        if (handles != null) {
            // Example: " a, ,b," splits into " a", " " and "b", giving ["a", "b"] after trimming
            // and dropping the blank entry. A missing setting gives an empty list.
            for (String handle : handles.split(",")) {
                if (handle.trim().length() > 0) {
                    _handles.add(handle.trim());
                }
            }
        }
        _limit = getSettingInt("limit");
        // Read from its own setting, independent of the feature's detail display type.
        _contentDisplayType = DetailDisplayType.getForValue(getSettingInt("content_display_type"));
    }

    @Override
    public void onSelected(Context context, FeatureSupportInterface fsi) {
        // With an external detail display nothing is shown and the error is only logged.
        if (_detailDisplayType != DetailDisplayType.EXTERNAL) {
            fsi.showFeatureFragment(this, FacebookPostsFragment.newInstance(this));
        } else {
            Log.e(FacebookPosts.class.getSimpleName(), "Facebook Posts Feature cannot be used with external detail display type.");
        }
    }

    @Override
    public Fragment fragmentForContainer(Context context, FeatureSupportInterface fsi, boolean isInScroller) {
        return FacebookPostsFragment.newInstance(this);
    }

    /**
     * Returns the feature's own list, not a copy.
     */
    public ArrayList<String> getHandles() {
        return _handles;
    }

    public int getLimit() {
        return _limit;
    }

    public DetailDisplayType getContentDisplayType() {
        return _contentDisplayType;
    }
}

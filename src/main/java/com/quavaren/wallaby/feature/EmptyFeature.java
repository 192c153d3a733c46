/*
 * Base for features that act rather than show a screen. Subclasses such as CallPhoneNumber supply
 * onSelected, while this class fixes how they appear inside a container.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.app.Fragment;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.EmptyFeatureFragment;

import java.util.List;

/**
 * A feature with no screen of its own: selecting it starts an action. Inside a container it shows
 * as a plain tile that selects the feature when tapped.
 */
@SuppressLint("ParcelCreator")
public abstract class EmptyFeature extends Feature {

    protected EmptyFeature(int id, String name, FeatureType type, DisplayType displayType, String image,
            List<String> deepLinks, String userLevel, int order, DetailDisplayType detailDisplayType, int parent,
            JsonObject settings) {
        super(id, name, type, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);
    }

    @Override
    public Fragment fragmentForContainer(Context context, FeatureSupportInterface fsi, boolean isInScroller) {
        // The same tile fragment is returned whether or not the container scrolls; isInScroller is
        // ignored.
        return EmptyFeatureFragment.newInstance(this);
    }
}

/*
 * Maps the INSTAGRAM feature type onto UnknownFeature, so selecting it only logs a warning while
 * its settings are kept as given.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;

import com.google.gson.JsonObject;

import java.util.List;

/**
 * A configured feature type this app does not show; it behaves as an UnknownFeature.
 */
@SuppressLint("ParcelCreator")
public class Instagram extends UnknownFeature {

    public Instagram(int id, String name, DisplayType displayType, String image, List<String> deepLinks, String userLevel,
            int order, DetailDisplayType detailDisplayType, int parent, JsonObject settings) {
        // Fixes the type to INSTAGRAM and passes every other argument through unchanged.
        super(id, name, FeatureType.INSTAGRAM, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);
    }
}

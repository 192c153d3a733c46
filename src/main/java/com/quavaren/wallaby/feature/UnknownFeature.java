/*
 * Base class for feature types the app keeps but does not display. Subclasses such as Instagram
 * and SportsTicker pass their own FeatureType, and selecting any of them only logs a warning
 * naming the type and the feature.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import com.google.gson.JsonObject;

import java.util.List;

/**
 * Stands for a feature type this app does not know or cannot show. It keeps its type and settings
 * so it parcels back unchanged, and selecting it only logs.
 */
@SuppressLint("ParcelCreator")
public class UnknownFeature extends Feature {

    /**
     * Unlike the specific features, this class takes the type as an argument, so one class can
     * carry any unrecognised type value.
     */
    public UnknownFeature(int id, String name, FeatureType type, DisplayType displayType, String image,
            List<String> deepLinks, String userLevel, int order, DetailDisplayType detailDisplayType, int parent,
            JsonObject settings) {
        super(id, name, type, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);
    }

    @Override
    public void onSelected(Context context, FeatureSupportInterface fsi) {
        Log.w(UnknownFeature.class.getSimpleName(), "Feature type " + _type + " is not supported: " + _name);
    }
}

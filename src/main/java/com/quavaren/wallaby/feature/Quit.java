/*
 * A feature with no content: selecting it stops the media service and, when the given context is
 * an activity, finishes that activity.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;

import com.google.gson.JsonObject;
import com.quavaren.media.MediaService;

import java.util.List;

/**
 * Selecting it stops playback and closes the app's screen.
 */
@SuppressLint("ParcelCreator")
public class Quit extends EmptyFeature {

    public Quit(int id, String name, DisplayType displayType, String image, List<String> deepLinks, String userLevel,
            int order, DetailDisplayType detailDisplayType, int parent, JsonObject settings) {
        super(id, name, FeatureType.QUIT, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);
    }

    @Override
    public void onSelected(Context context, FeatureSupportInterface fsi) {
        // Playback is stopped first, so it ends even when the context is not an activity and
        // nothing gets finished.
        MediaService.stop(context);
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
    }
}

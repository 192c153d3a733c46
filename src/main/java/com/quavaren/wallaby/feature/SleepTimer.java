/*
 * A feature with no content whose selection starts SleepTimerActivity; the timer itself lives in
 * that activity, not in this class.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.SleepTimerActivity;

import java.util.List;

/**
 * Selecting it opens the sleep timer dialog, hosted by SleepTimerActivity.
 */
@SuppressLint("ParcelCreator")
public class SleepTimer extends EmptyFeature {

    public SleepTimer(int id, String name, DisplayType displayType, String image, List<String> deepLinks,
            String userLevel, int order, DetailDisplayType detailDisplayType, int parent, JsonObject settings) {
        super(id, name, FeatureType.SLEEP_TIMER, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);
    }

    @Override
    public void onSelected(Context context, FeatureSupportInterface fsi) {
        // The explicit intent carries no extras and fsi is not used, so the activity receives
        // nothing from this feature.
        context.startActivity(new Intent(context, SleepTimerActivity.class));
    }
}

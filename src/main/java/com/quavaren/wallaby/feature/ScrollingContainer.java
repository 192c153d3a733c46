/*
 * Groups child features and shows them in a ScrollingContainerFragment. The children are those
 * whose parent is this feature's id, as returned by the FeatureSupportInterface. Selection is
 * refused with only a logged error when the detail display type is EXTERNAL. When this container
 * is itself inside a scroller, only a placeholder fragment is returned.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.EmptyFeatureFragment;
import com.quavaren.wallaby.ScrollingContainerFragment;

import java.util.List;

@SuppressLint("ParcelCreator")
public class ScrollingContainer extends Feature {

    public ScrollingContainer(int id, String name, DisplayType displayType, String image, List<String> deepLinks, String userLevel,
            int order, DetailDisplayType detailDisplayType, int parent, JsonObject settings) {
        super(id, name, FeatureType.SCROLLING_CONTAINER, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);
    }

    @Override
    public void onSelected(Context context, FeatureSupportInterface fsi) {
        // An EXTERNAL display type cannot host the in-app list fragment, so nothing is shown.
        if (_detailDisplayType != DetailDisplayType.EXTERNAL) {
            fsi.showFeatureFragment(this, prepareFragment(fsi));
        } else {
            Log.e(ScrollingContainer.class.getSimpleName(), "Scrolling Container Feature cannot be used with external detail display type.");
        }
    }

    @Override
    public Fragment fragmentForContainer(Context context, FeatureSupportInterface fsi, boolean isInScroller) {
        // In a scroller only a placeholder fragment is used; otherwise the full list of child
        // features is shown.
        if (isInScroller) {
            return EmptyFeatureFragment.newInstance(this);
        } else {
            return prepareFragment(fsi);
        }
    }

    /**
     * The child list is requested anew on each call, so the fragment gets whatever
     * getFeaturesWithParent returns at that moment.
     */
    private ScrollingContainerFragment prepareFragment(FeatureSupportInterface fsi) {
        return ScrollingContainerFragment.newInstance(this, fsi.getFeaturesWithParent(_id));
    }

}

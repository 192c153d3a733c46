/*
 * Turns a static image feature's settings into fields that StaticImageFragment reads through the
 * getters. Whether the feature is selected or placed in a container, the fragment is built with
 * the host's current content area height. Selection refuses the EXTERNAL detail display type and
 * only logs an error.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.StaticImageFragment;

import java.util.List;

/**
 * One image ("image_link"), sized (1 small, 2 medium, 3 full, 4 between) and aligned (1 top,
 * 2 middle, 3 bottom) by its settings; a tap opens "link".
 */
@SuppressLint("ParcelCreator")
public class StaticImage extends Feature {

    private String _imageLink;
    private String _link;
    private int _size;
    private int _align;
    private boolean _isScaleFill;
    private DetailDisplayType _contentDisplayType;

    public StaticImage(int id, String name, DisplayType displayType, String image, List<String> deepLinks,
            String userLevel, int order, DetailDisplayType detailDisplayType, int parent, JsonObject settings) {
        super(id, name, FeatureType.STATIC_IMAGE, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);

        _imageLink = getSettingString("image_link");
        _link = getSettingString("link");
        _size = getSettingInt("size");
        _align = getSettingInt("align");
        // Only the exact lowercase string "fill" turns fill scaling on; any other value, or none,
        // gives false. Putting the literal first means a null setting needs no check.
        _isScaleFill = "fill".equals(getSettingString("scale"));
        _contentDisplayType = DetailDisplayType.getForValue(getSettingInt("content_display_type"));
    }

    @Override
    public void onSelected(Context context, FeatureSupportInterface fsi) {
        if (_detailDisplayType != DetailDisplayType.EXTERNAL) {
            // The height is read once, at this call, and handed to the fragment as a fixed number.
            fsi.showFeatureFragment(this, StaticImageFragment.newInstance(this, fsi.getContentAreaHeight()));
        } else {
            Log.e(StaticImage.class.getSimpleName(), "Static Image Feature cannot be used with external detail display type.");
        }
    }

    @Override
    public Fragment fragmentForContainer(Context context, FeatureSupportInterface fsi, boolean isInScroller) {
        // isInScroller is ignored, so the fragment is the same one onSelected builds.
        return StaticImageFragment.newInstance(this, fsi.getContentAreaHeight());
    }

    public String getImageLink() {
        return _imageLink;
    }

    public String getLink() {
        return _link;
    }

    public int getSize() {
        return _size;
    }

    public int getAlign() {
        return _align;
    }

    public boolean isScaleFill() {
        return _isScaleFill;
    }

    public DetailDisplayType getContentDisplayType() {
        return _contentDisplayType;
    }
}

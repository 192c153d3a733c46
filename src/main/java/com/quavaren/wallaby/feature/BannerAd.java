/*
 * Describes one ad banner. The constructor reads the provider, ad unit and size from the settings,
 * and the banner fragment reads them back through the getters. Selecting the feature and embedding
 * it both show the same banner fragment; unlike the other features, selection has no external
 * display check.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.app.Fragment;

import com.google.gson.JsonObject;
import com.jacobsmedia.util.EnumConverter;
import com.jacobsmedia.util.ReverseEnumMap;
import com.quavaren.wallaby.BannerAdFragment;

import java.util.List;

/**
 * An ad banner ("ad_unit" of "ad_size") from the provider in "ad_provider". OpenX banners are
 * dropped when the config is loaded.
 */
@SuppressLint("ParcelCreator")
public class BannerAd extends Feature {

    /**
     * The sizes are width x height strings that "ad_size" is compared against by value.
     */
    public static final String AD_SIZE_320_50 = "320x50";
    public static final String AD_SIZE_300_250 = "300x250";
    public static final String AD_SIZE_320_320 = "320x320";

    public enum AdProvider implements EnumConverter<AdProvider, Integer> {
        DFP(1),
        OPEN_X(2);

        /**
         * Maps a provider number back to its constant: 1 gives DFP and 2 gives OPEN_X.
         */
        private static ReverseEnumMap<AdProvider, Integer> REVERSEMAP = new ReverseEnumMap<>(AdProvider.class);
        public static AdProvider getForValue(int value) {
            return REVERSEMAP.get(value);
        }

        private final int _value;
        AdProvider(int value) {
            _value = value;
        }

        @Override
        public Integer convert() {
            return _value;
        }
    }

    private AdProvider _adProvider;
    private String _adUnit;
    private String _adSize;

    public BannerAd(int id, String name, DisplayType displayType, String image, List<String> deepLinks,
            String userLevel, int order, DetailDisplayType detailDisplayType, int parent, JsonObject settings) {
        super(id, name, FeatureType.BANNER_AD, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);

        _adProvider = AdProvider.getForValue(getSettingInt("ad_provider"));
        _adUnit = getSettingString("ad_unit");
        // Only a missing setting takes the 320x50 default; any other string, even one that matches
        // none of the constants, is kept as is.
        String size = getSettingString("ad_size");
        _adSize = size != null ? size : AD_SIZE_320_50;
    }

    @Override
    public void onSelected(Context context, FeatureSupportInterface fsi) {
        fsi.showFeatureFragment(this, BannerAdFragment.newInstance(this));
    }

    @Override
    public Fragment fragmentForContainer(Context context, FeatureSupportInterface fsi, boolean isInScroller) {
        return BannerAdFragment.newInstance(this);
    }

    public AdProvider getAdProvider() {
        return _adProvider;
    }

    public String getAdUnit() {
        return _adUnit;
    }

    public String getAdSize() {
        return _adSize;
    }
}

/*
 * Turns a container's settings into the list and tile view options its button screen uses. It
 * builds that screen from the container's direct children, fetched by its own id each time a
 * fragment is made. The constructor decides which views exist and which one is shown first; the
 * settings objects do not change afterwards. Inside a scroller the container becomes a plain tile
 * instead of listing its children.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.ButtonContainerFragment;
import com.quavaren.wallaby.EmptyFeatureFragment;

import java.util.List;

/**
 * Container feature that shows its child features as buttons, in a list ("list_view"), in tiles
 * ("tile_view") or both with a toggle. Without either setting the buttons are a plain text list.
 */
@SuppressLint("ParcelCreator")
public class ButtonContainer extends Feature {

    /**
     * Values 1, 2 and 3 of the text_position and image_position settings; anything else is LEFT.
     */
    public enum Position { LEFT, CENTER, RIGHT }

    public static class ListViewSettings {
        public final boolean hasText;
        public final Position textPosition;
        public final boolean hasImage;
        public final Position imagePosition;
        public final boolean isScaleFill;

        /**
         * Defaults: text on, image off, both positions LEFT. Any "scale" other than exactly
         * "fill", including none, leaves isScaleFill false.
         */
        ListViewSettings(JsonObject settings) {
            hasText = getSettingBoolean("text", settings, true);
            textPosition = toPosition(getSettingInt("text_position", settings));
            hasImage = getSettingBoolean("image", settings, false);
            imagePosition = toPosition(getSettingInt("image_position", settings));
            isScaleFill = "fill".equals(getSettingString("scale", settings));
        }
    }

    public static class TileViewSettings {
        public final boolean hasImage;
        public final boolean hasText;
        public final Position textPosition;
        public final boolean isScaleFill;

        TileViewSettings(JsonObject settings) {
            // Tiles default to showing both image and text, unlike list rows, which default to
            // text only.
            hasImage = getSettingBoolean("image", settings, true);
            hasText = getSettingBoolean("text", settings, true);
            textPosition = toPosition(getSettingInt("text_position", settings));
            isScaleFill = "fill".equals(getSettingString("scale", settings));
        }
    }

    private static Position toPosition(int value) {
        switch (value) {
            case 2:
                return Position.CENTER;
            case 3:
                return Position.RIGHT;
            default:
                return Position.LEFT;
        }
    }

    private ListViewSettings _listViewSettings;
    private TileViewSettings _tileViewSettings;
    private boolean _isListViewDefault;
    private int _rowHeight;
    private boolean _softenOverlay;

    public ButtonContainer(int id, String name, DisplayType displayType, String image, List<String> deepLinks,
            String userLevel, int order, DetailDisplayType detailDisplayType, int parent, JsonObject settings) {
        super(id, name, FeatureType.BUTTON_CONTAINER, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);

        JsonObject listView = getSettingObject("list_view");
        JsonObject tileView = getSettingObject("tile_view");
        // With neither view configured, an empty object gives a list view with all of its
        // defaults, so the container still shows a text list.
        if (listView == null && tileView == null) {
            listView = new JsonObject();
        }
        // The default view follows this pattern: only tile_view gives tile first; both views with
        // default_view "tile" give tile first; list only, or both views with any other or no
        // default_view, give list first.
        _listViewSettings = listView != null ? new ListViewSettings(listView) : null;
        _tileViewSettings = tileView != null ? new TileViewSettings(tileView) : null;
        // With both views, "default_view" picks the first one shown; otherwise the one present.
        _isListViewDefault = _tileViewSettings == null ||
                (_listViewSettings != null && !"tile".equals(getSettingString("default_view")));
        _rowHeight = getSettingInt("row_height");
        _softenOverlay = getSettingBoolean("soften_overlay");
    }

    @Override
    public void onSelected(Context context, FeatureSupportInterface fsi) {
        // With an external detail display nothing is shown and the error is only logged.
        if (_detailDisplayType != DetailDisplayType.EXTERNAL) {
            fsi.showFeatureFragment(this, prepareFragment(fsi));
        } else {
            Log.e(ButtonContainer.class.getSimpleName(), "Button Container Feature cannot be used with external detail display type.");
        }
    }

    @Override
    public Fragment fragmentForContainer(Context context, FeatureSupportInterface fsi, boolean isInScroller) {
        // Inside a scroller the container does not embed its children's buttons; it shows as a
        // tile, like an empty feature.
        if (isInScroller) {
            return EmptyFeatureFragment.newInstance(this);
        } else {
            return prepareFragment(fsi);
        }
    }

    public boolean hasListView() {
        return _listViewSettings != null;
    }

    public boolean hasTileView() {
        return _tileViewSettings != null;
    }

    public boolean isListViewDefault() {
        return _isListViewDefault;
    }

    /**
     * Null when the container has no list view.
     */
    public ListViewSettings getListViewSettings() {
        return _listViewSettings;
    }

    /**
     * Null when the container has no tile view.
     */
    public TileViewSettings getTileViewSettings() {
        return _tileViewSettings;
    }

    /**
     * Row height in dp; 0 leaves the rows at their natural height.
     */
    public int getRowHeight() {
        return _rowHeight;
    }

    public boolean isOverlayGradient() {
        return _softenOverlay;
    }

    private ButtonContainerFragment prepareFragment(FeatureSupportInterface fsi) {
        // Children are fetched on every call, so each new fragment reflects the current feature
        // tree.
        return ButtonContainerFragment.newInstance(this, fsi.getFeaturesWithParent(_id));
    }
}

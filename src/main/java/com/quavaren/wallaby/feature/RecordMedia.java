/*
 * Turns a record-media feature's JSON settings into fields once, in the constructor, and exposes
 * them through getters to the RecordMediaFragment that this feature opens. The "media_type"
 * setting is a bit mask: bit 0 turns on photo saving and bit 1 turns on video saving. Selecting
 * the feature shows the fragment unless the detail display type is EXTERNAL, in which case only an
 * error is logged. Section colors fall back to black or white when unset. The button background
 * color and drawable are read from settings on every call rather than stored.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.RecordMediaFragment;

import java.util.List;

@SuppressLint("ParcelCreator")
public class RecordMedia extends Feature {

    protected boolean _savePhotos;
    protected boolean _saveVideos;
    protected int _duration;
    protected int _photoCount;
    protected int _videoCount;
    protected String _photoExample;
    protected String _videoExample;
    protected String _emailAddress;
    protected String _emailSubject;
    protected String _emailMessage;
    protected String _directions;
    protected String _disclaimer;

    protected int _headerColor;
    protected int _foregroundColor;
    protected int _backgroundColor;
    protected ColorStateList _buttonTextColor;

    public RecordMedia(int id, String name, DisplayType displayType, String image, List<String> deepLinks, String userLevel,
            int order, DetailDisplayType detailDisplayType, int parent, JsonObject settings) {
        super(id, name, FeatureType.RECORD_MEDIA, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);

        // Read once and split into two independent flags. For example, 3 sets both, 2 sets videos
        // only, and 0 (or a missing setting read as 0) disables both.
        final int mediaFlags = getSettingInt("media_type");
        _savePhotos = (mediaFlags & 0x01) == 0x01;
        _saveVideos = (mediaFlags & 0x02) == 0x02;
        _duration = getSettingInt("duration_video");
        // The counts come from the "save_photos" and "save_videos" keys and are kept separate from
        // the on/off flags decoded from "media_type" above.
        _photoCount = getSettingInt("save_photos");
        _videoCount = getSettingInt("save_videos");
        _photoExample = getSettingString("example_photo");
        _videoExample = getSettingString("example_video");
        _emailAddress = getSettingString("email");
        _emailSubject = getSettingString("subject");
        _emailMessage = getSettingString("message");
        _directions = getSettingString("directions_text");
        _disclaimer = getSettingString("disclaimer_text");

        // Each color is optional. The second argument is the value used when the setting is
        // absent.
        _headerColor = getSettingColor("section_header", Color.BLACK);
        _foregroundColor = getSettingColor("section_text", Color.BLACK);
        _backgroundColor = getSettingColor("section_color", Color.WHITE);
        // Built once from the settings stored under this key prefix, and returned as is by
        // getButtonTextColor.
        _buttonTextColor = getSettingColorStateList("button_text_");
    }

    @Override
    public void onSelected(Context context, FeatureSupportInterface fsi) {
        // EXTERNAL detail display is refused here because this feature can only be shown as an
        // in-app fragment.
        if (_detailDisplayType != DetailDisplayType.EXTERNAL) {
            fsi.showFeatureFragment(this, RecordMediaFragment.newInstance(this));
        } else {
            Log.e(RecordMedia.class.getSimpleName(), "Record Media Feature cannot be used with external detail display type.");
        }
    }

    @Override
    public Fragment fragmentForContainer(Context context, FeatureSupportInterface fsi, boolean isInScroller) {
        // Unlike onSelected, this path does not check the detail display type and ignores
        // isInScroller, so a container always gets the full fragment.
        return RecordMediaFragment.newInstance(this);
    }

    public boolean savePhotos() {
        return _savePhotos;
    }

    public boolean saveVideos() {
        return _saveVideos;
    }

    public int getDuration() {
        return _duration;
    }

    public int getPhotoCount() {
        return _photoCount;
    }

    public int getVideoCount() {
        return _videoCount;
    }

    public String getPhotoExample() {
        return _photoExample;
    }

    public String getVideoExample() {
        return _videoExample;
    }

    public String getEmailAddress() {
        return _emailAddress;
    }

    public String getEmailSubject() {
        return _emailSubject;
    }

    public String getEmailMessage() {
        return _emailMessage;
    }

    public String getDirections() {
        return _directions;
    }

    public String getDisclaimer() {
        return _disclaimer;
    }


    public int getHeaderColor() {
        return _headerColor;
    }

    public int getForegroundColor() {
        return _foregroundColor;
    }

    public int getBackgroundColor() {
        return _backgroundColor;
    }

    /**
     * Read from settings on each call, with black as the fallback.
     */
    public int getDefaultButtonBackgroundColor() {
        return getSettingColor("button_normal", Color.BLACK);
    }

    /**
     * Not cached: each call builds a new drawable from the "button_" settings.
     */
    public StateListDrawable getButtonBackgroundDrawable() {
        return getSettingStateListDrawable("button_");
    }

    public ColorStateList getButtonTextColor() {
        return _buttonTextColor;
    }

    /**
     * Swaps the section colors for highlighted states. ColorStateList uses the first state set
     * that matches, so selected and pressed map to the background color. The empty set matches
     * everything and must stay last as the default, mapping to the foreground color.
     */
    public ColorStateList getInverseColorStateList() {
        int[][] states = new int[][] {
                new int[] {android.R.attr.state_selected},
                new int[] {android.R.attr.state_pressed},
                new int[] { }
        };

        int[] colors = new int[] {
                _backgroundColor,
                _backgroundColor,
                _foregroundColor
        };
        return new ColorStateList(states, colors);
    }

}

/*
 * Holds the settings of the audio recording feature and shows a RecordAudioFragment for it, both
 * when selected and when placed in a container. Most values are read once in the constructor into
 * protected fields. The button background color and drawable are instead looked up from the
 * settings on every call, while the button text color state list is built once. Black, black and
 * white are passed as the defaults for the header, text and section background colors.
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
import com.quavaren.wallaby.RecordAudioFragment;

import java.util.List;

/**
 * This feature is the recording function. This feature has the following settings:
 *
 * Settings:<br/>
 *   save_recordings<br/>
 *   duration<br/>
 *   example<br/>
 *   email<br/>
 *   subject<br/>
 *   message<br/>
 *   directions_text<br/>
 *   disclaimer_text<br/>
 *   section_header<br/>
 *   section_text<br/>
 *   section_color<br/>
 *   button_normal<br/>
 *   button_* (button background states)<br/>
 *   button_text_* (button text states)<br/>
 */
@SuppressLint("ParcelCreator")
public class RecordAudio extends Feature {

    /**
     * Read from save_recordings. Like the other fields it is protected, so subclasses can read or
     * change it directly.
     */
    protected int _saveCount;
    protected int _duration;
    protected String _exampleUrl;

    protected String _emailAddress;
    protected String _emailSubject;
    protected String _emailMessage;

    protected String _directions;
    protected String _disclaimer;

    protected int _headerColor;
    protected int _foregroundColor;
    protected int _backgroundColor;

    protected ColorStateList _buttonTextColor;

    public RecordAudio(int id, String name, DisplayType displayType, String image,
            List<String> deepLinks, String userLevel, int order, DetailDisplayType detailDisplayType,
            int parent, JsonObject settings) {

        super(id, name, FeatureType.RECORD_AUDIO, displayType, image, deepLinks, userLevel, order,
                detailDisplayType, parent, settings);

        this._saveCount = getSettingInt("save_recordings");
        this._duration = getSettingInt("duration");
        this._exampleUrl = getSettingString("example");

        this._emailAddress = getSettingString("email");
        this._emailSubject = getSettingString("subject");
        this._emailMessage = getSettingString("message");

        this._directions = getSettingString("directions_text");
        this._disclaimer = getSettingString("disclaimer_text");

        this._headerColor = getSettingColor("section_header", Color.BLACK);
        this._foregroundColor = getSettingColor("section_text", Color.BLACK);
        this._backgroundColor = getSettingColor("section_color", Color.WHITE);

        // Built once here from the button_text_ settings, unlike the button background states,
        // which are read on each call below.
        this._buttonTextColor = getSettingColorStateList("button_text_");
    }

    @Override
    public void onSelected(Context context, FeatureSupportInterface fsi) {

        if (_detailDisplayType != DetailDisplayType.EXTERNAL) {

            fsi.showFeatureFragment(this, RecordAudioFragment.newInstance(this));

        } else {

            // External detail display is unsupported, so selection only logs an error and shows
            // nothing.
            Log.e(RecordAudio.class.getSimpleName(), "Record Audio Feature cannot be used with external detail display type.");
        }
    }

    @Override
    public Fragment fragmentForContainer(Context context, FeatureSupportInterface support,
            boolean isInScroller) {

        // isInScroller is ignored; the fragment is created the same way as in onSelected.
        return RecordAudioFragment.newInstance(this);
    }

    public int getSaveCount() {

        return _saveCount;
    }

    public int getDuration() {

        return _duration;
    }

    public String getExampleUrl() {

        return _exampleUrl;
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
     * Read from the settings on every call instead of from a field, with black passed as the
     * fallback for button_normal.
     */
    public int getDefaultButtonBackgroundColor() {

        return getSettingColor("button_normal", Color.BLACK);
    }

    /**
     * Built from the button_ settings each time it is called. No drawable is stored on the
     * feature.
     */
    public StateListDrawable getButtonBackgroundDrawable() {

        return getSettingStateListDrawable("button_");
    }

    public ColorStateList getButtonTextColor() {

        return _buttonTextColor;
    }
}

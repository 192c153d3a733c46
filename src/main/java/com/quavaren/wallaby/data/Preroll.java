/*
 * Reads a stream's preroll settings object into typed fields once, at construction, through
 * Feature's setting helpers. The raw JsonObject is kept so the object can cross a Parcel as one
 * JSON string. CREATOR rebuilds it through the same constructor, so both copies derive identical
 * fields from identical settings. PrerollType turns the numeric "type" setting into a constant
 * through a ReverseEnumMap built from the enum class.
 */
package com.quavaren.wallaby.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quavaren.wallaby.feature.Feature;
import com.jacobsmedia.util.EnumConverter;
import com.jacobsmedia.util.ReverseEnumMap;

/**
 * What plays before a stream starts, read from the stream's "preroll" setting:
 * <pre>
 *   type               1 audio, 2 video, 3 video with a link button, 4 Xapp, 5 DFP video, 6 Triton
 *   link               the ad server link; for the audio and video types it answers JSON that
 *                      names the media (see PrerollManager), the Xapp and DFP types pass it on
 *   dialog_text        text shown while an audio preroll plays
 *   confirmation_link  requested once the preroll has been heard or seen
 *   show_stop          the audio preroll dialog offers a stop button
 *   button_link        link of the button shown under a video
 *   button_text        label of that button
 *   link_external      the button link opens outside the app
 *   wifi_only          skipped on a metered or slow connection
 * </pre>
 */
public class Preroll implements Parcelable {

    /**
     * Each constant keeps the number the "type" setting uses for it, and convert returns that
     * number.
     */
    public enum PrerollType implements EnumConverter<PrerollType, Integer> {
        AUDIO(1),
        VIDEO(2),
        VIDEO_WITH_LINK(3),
        XAPP(4),
        DFP_VIDEO(5),
        TRITON(6);

        private static ReverseEnumMap<PrerollType, Integer> REVERSEMAP = new ReverseEnumMap<>(PrerollType.class);

        /**
         * Null for an unknown value.
         */
        public static PrerollType getForValue(int value) {
            // The int is boxed to an Integer to match the map's key type; any number outside 1 to
            // 6 finds no constant.
            return REVERSEMAP.get(value);
        }

        private final int _value;

        PrerollType(int value) {
            _value = value;
        }

        @Override
        public Integer convert() {
            return _value;
        }
    }

    private final JsonObject _settings;
    private final PrerollType _type;
    private final String _link;
    private final String _dialogText;
    private final String _confirmationLink;
    private final boolean _showStop;
    private final String _buttonLink;
    private final String _buttonText;
    private final boolean _isButtonLinkExternal;
    private final boolean _isWifiOnly;

    public Preroll(JsonObject settings) {
        // Kept only for writeToParcel; the typed fields below are all derived from it and are
        // never parcelled separately.
        _settings = settings;
        // A type number the enum does not know leaves _type null, so every caller of getType must
        // handle null.
        _type = PrerollType.getForValue(Feature.getSettingInt("type", settings));
        _link = Feature.getSettingString("link", settings);
        _dialogText = Feature.getSettingString("dialog_text", settings);
        _confirmationLink = Feature.getSettingString("confirmation_link", settings);
        _showStop = Feature.getSettingBoolean("show_stop", settings);
        _buttonLink = Feature.getSettingString("button_link", settings);
        _buttonText = Feature.getSettingString("button_text", settings);
        _isButtonLinkExternal = Feature.getSettingBoolean("link_external", settings);
        _isWifiOnly = Feature.getSettingBoolean("wifi_only", settings);
    }

    /**
     * Null when the setting names an unknown type.
     */
    public PrerollType getType() {
        return _type;
    }

    public String getLink() {
        return _link;
    }

    public String getDialogText() {
        return _dialogText;
    }

    public String getConfirmationLink() {
        return _confirmationLink;
    }

    public boolean isShowStop() {
        return _showStop;
    }

    public String getButtonLink() {
        return _buttonLink;
    }

    public String getButtonText() {
        return _buttonText;
    }

    public boolean isButtonLinkExternal() {
        return _isButtonLinkExternal;
    }

    public boolean isWifiOnly() {
        return _isWifiOnly;
    }

    @Override
    public int describeContents() {
        // Zero because the parcel carries only a string and no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the raw settings travel, and the receiving side re-parses them, so any new field
        // must be read from settings in the constructor to survive parcelling.
        dest.writeString(_settings.toString());
    }

    public static final Creator<Preroll> CREATOR = new Creator<Preroll>() {
        @Override
        public Preroll createFromParcel(Parcel source) {
            // Reads back the single string written by writeToParcel, parses it with Gson and runs
            // the normal constructor; getAsJsonObject throws if the text is not a JSON object.
            return new Preroll(new JsonParser().parse(source.readString()).getAsJsonObject());
        }

        @Override
        public Preroll[] newArray(int size) {
            // Slots start null and are filled by the Parcel machinery.
            return new Preroll[size];
        }
    };
}

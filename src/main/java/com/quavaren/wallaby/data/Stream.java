/*
 * Reads one entry of a player's "streams" setting into typed fields at construction. The optional
 * nested TritonValues and Preroll are built from their own setting objects. Like Preroll, it keeps
 * the raw JsonObject and crosses a Parcel as a JSON string. The receiving side re-runs this
 * constructor, so the nested objects are rebuilt from the same text. All fields are final, and
 * nothing changes after construction.
 */
package com.quavaren.wallaby.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quavaren.wallaby.feature.Feature;

/**
 * One live stream of an audio player, read from an entry of the player's "streams" setting:
 * <pre>
 *   id                    stream id, remembered as the last stream played
 *   name                  shown in the stream picker and with the song
 *   url, url_low          full and low bandwidth stream links
 *   aac_url, aac_url_low  the same as AAC (ADTS) streams, tried first when present
 *   image                 station image; image_scale "fill" crops it to fill
 *   metadata_delimiter    separator between artist and title in the stream's titles;
 *                         "*NOMETADATA*" turns title capture off
 *   artist_first          the artist comes before the delimiter (default true)
 *   album_art             look up album art for each song
 *   tune_genie_link       song information link
 *   share_link            shared instead of the store link
 *   playing_text, stopped_text  shown while playing with no song, and while stopped
 *   triton                Triton Digital values, see TritonValues; makes this a Triton stream
 *   preroll               see Preroll
 * </pre>
 */
public class Stream implements Parcelable {

    /**
     * The only state written to a parcel; every other field, including the nested objects, is
     * derived from it.
     */
    private final JsonObject _settings;
    private final int _id;
    private final String _name;
    private final String _url;
    private final String _urlLowBandwidth;
    private final String _aacUrl;
    private final String _aacUrlLowBandwidth;
    private final String _imageLink;
    private final boolean _isImageScaleFill;
    private final String _metadataDelimiter;
    private final boolean _isArtistFirst;
    private final boolean _hasAlbumArt;
    private final String _tuneGenieLink;
    private final String _alternateShareLink;
    private final String _playingDisplayText;
    private final String _stoppedDisplayText;
    private final TritonValues _tritonValues;
    private final Preroll _preroll;

    public Stream(JsonObject settings) {
        _settings = settings;
        _id = Feature.getSettingInt("id", settings);
        _name = Feature.getSettingString("name", settings);
        _url = Feature.getSettingString("url", settings);
        _urlLowBandwidth = Feature.getSettingString("url_low", settings);
        _aacUrl = Feature.getSettingString("aac_url", settings);
        _aacUrlLowBandwidth = Feature.getSettingString("aac_url_low", settings);
        _imageLink = Feature.getSettingString("image", settings);
        // Anything but exactly "fill", including a missing setting, gives false; the comparison is
        // case-sensitive.
        _isImageScaleFill = "fill".equals(Feature.getSettingString("image_scale", settings));
        _metadataDelimiter = Feature.getSettingString("metadata_delimiter", settings);
        // Passes true as the default for a missing setting, unlike the other boolean settings read
        // here.
        _isArtistFirst = Feature.getSettingBoolean("artist_first", settings, true);
        _hasAlbumArt = Feature.getSettingBoolean("album_art", settings);
        _tuneGenieLink = Feature.getSettingString("tune_genie_link", settings);
        _alternateShareLink = Feature.getSettingString("share_link", settings);
        _playingDisplayText = Feature.getSettingString("playing_text", settings);
        _stoppedDisplayText = Feature.getSettingString("stopped_text", settings);

        // When the helper returns null, the nested value stays null; isTritonStream and getPreroll
        // rely on that.
        JsonObject triton = Feature.getSettingsObject("triton", settings);
        _tritonValues = triton != null ? new TritonValues(triton) : null;
        JsonObject preroll = Feature.getSettingsObject("preroll", settings);
        // The Preroll is built from a sub-object of these settings, so it needs no parcel form of
        // its own here.
        _preroll = preroll != null ? new Preroll(preroll) : null;
    }

    public int getId() {
        return _id;
    }

    public String getName() {
        return _name;
    }

    public String getUrl() {
        return _url;
    }

    public String getUrlLowBandwidth() {
        return _urlLowBandwidth;
    }

    public String getAacUrl() {
        return _aacUrl;
    }

    public String getAacUrlLowBandwidth() {
        return _aacUrlLowBandwidth;
    }

    public String getImageLink() {
        return _imageLink;
    }

    public boolean isImageScaleFill() {
        return _isImageScaleFill;
    }

    public String getMetadataDelimiter() {
        return _metadataDelimiter;
    }

    public boolean isArtistFirst() {
        return _isArtistFirst;
    }

    public boolean isHasAlbumArt() {
        return _hasAlbumArt;
    }

    public String getTuneGenieLink() {
        return _tuneGenieLink;
    }

    public String getAlternateShareLink() {
        return _alternateShareLink;
    }

    public String getPlayingDisplayText() {
        return _playingDisplayText;
    }

    public String getStoppedDisplayText() {
        return _stoppedDisplayText;
    }

    /**
     * True when the stream is played through Triton Digital, by station rather than by link.
     */
    public boolean isTritonStream() {
        return _tritonValues != null;
    }

    /**
     * Null unless isTritonStream.
     */
    public TritonValues getTritonValues() {
        return _tritonValues;
    }

    /**
     * Null when the stream has no preroll.
     */
    public Preroll getPreroll() {
        return _preroll;
    }

    @Override
    public String toString() {
        return _name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // One string carries the whole settings object, the triton and preroll sub-objects
        // included.
        dest.writeString(_settings.toString());
    }

    public static final Creator<Stream> CREATOR = new Creator<Stream>() {
        @Override
        public Stream createFromParcel(Parcel source) {
            // Parses the string written above and re-runs the constructor, so the nested
            // TritonValues and Preroll are created again.
            return new Stream(new JsonParser().parse(source.readString()).getAsJsonObject());
        }

        @Override
        public Stream[] newArray(int size) {
            return new Stream[size];
        }
    };

    /**
     * A Triton Digital station, read from the stream's "triton" setting: broadcaster_id, app_id,
     * station_id, call_sign, cmod_domain (preroll ad host), tap_id (ad station id) and ad_size
     * ("banner", "rectangle" or "both", the embedded ad views that show the stream's ads).
     */
    public static class TritonValues {
        /**
         * Plain public final fields, read directly and set only by the constructor.
         */
        public final String broadcasterId;
        public final String appId;
        public final String stationId;
        public final String callSign;
        public final String cmodDomain;
        public final String tapId;
        private final String _adSize;

        public TritonValues(JsonObject settings) {
            broadcasterId = Feature.getSettingString("broadcaster_id", settings);
            appId = Feature.getSettingString("app_id", settings);
            stationId = Feature.getSettingString("station_id", settings);
            callSign = Feature.getSettingString("call_sign", settings);
            cmodDomain = Feature.getSettingString("cmod_domain", settings);
            tapId = Feature.getSettingString("tap_id", settings);
            String adSize = Feature.getSettingString("ad_size", settings);
            // An empty or missing ad_size means "both", so both ad views are enabled unless the
            // setting narrows it.
            _adSize = TextUtils.isEmpty(adSize) ? "both" : adSize;
        }

        public boolean isBannerSize() {
            // With "banner" only this is true, with "both" both checks are true, and an unknown
            // value such as "square" makes both false.
            return "banner".equals(_adSize) || "both".equals(_adSize);
        }

        public boolean isRectangleSize() {
            return "rectangle".equals(_adSize) || "both".equals(_adSize);
        }
    }
}

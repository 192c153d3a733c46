/*
 * Holds a live stream player's configuration and keeps the user's stream quality choice in shared
 * preferences. The configuration is read once from the settings in the constructor and exposed
 * read-only to the player screen. The stream and button lists are wrapped as unmodifiable. As a
 * result, the lists returned to the player fragment and to the alarm's stream collection cannot be
 * changed through them. Selecting the feature and placing it in a container both create the same
 * player fragment.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.jacobsmedia.util.EnumConverter;
import com.jacobsmedia.util.ReverseEnumMap;
import com.quavaren.wallaby.AudioPlayerFragment;
import com.quavaren.wallaby.data.Stream;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Live stream player. Its streams come from the "streams" setting, in order; the first is the
 * default. "player_size" picks the layout and "buttons" the extra player buttons.
 */
@SuppressLint("ParcelCreator")
public class AudioPlayer extends Feature {

    /**
     * Preference key under which the quality choice is stored as the enum constant's name.
     */
    private static final String STREAM_QUALITY = "com.quavaren.wallaby.STREAM_QUALITY";

    /**
     * The layouts; the number is the "player_size" setting and matches fragment_audio_player_N.
     */
    public enum PlayerSize implements EnumConverter<PlayerSize, Integer> {
        SMALL(0),
        SMALL_WITH_BUTTONS(1),
        SMALL_WITH_ALBUM_ART(2),
        MEDIUM_WITH_ALBUM_ART(3),
        LARGE_WITH_ALBUM_ART(4),
        MEDIUM_WITH_ALBUM_ART_ON_TOP(5),
        LARGE_WITH_ALBUM_ART_ON_TOP(6),
        MEDIUM_NO_ALBUM_ART(7),
        LARGE_NO_ALBUM_ART(8);

        /**
         * Built from convert(), so getForValue looks a size up by its number; for example, 5 gives
         * MEDIUM_WITH_ALBUM_ART_ON_TOP.
         */
        private static ReverseEnumMap<PlayerSize, Integer> REVERSEMAP = new ReverseEnumMap<>(PlayerSize.class);
        public static PlayerSize getForValue(int value) {
            return REVERSEMAP.get(value);
        }

        private final int _value;
        PlayerSize(int value) {
            _value = value;
        }

        @Override
        public Integer convert() {
            return _value;
        }
    }

    /**
     * The user's stream quality choice. AUTO takes the full quality stream on a fast connection
     * and the low bandwidth one otherwise.
     */
    public enum StreamQuality { AUTO, HIGH, LOW }

    /**
     * An extra player button. type: 1 select stream, 2 buy, 3 mute, 4 info. icon picks one of the
     * select stream icons (1 to 5).
     */
    public static class AudioPlayerButton {
        public final int type;
        public final int icon;

        AudioPlayerButton(int type, int icon) {
            this.type = type;
            this.icon = icon;
        }
    }

    /**
     * AUTO when never set or stored as an unknown name.
     */
    public static StreamQuality getStreamQuality(SharedPreferences pref) {
        // Holds the name written by setStreamQuality. valueOf is case sensitive, so a stored
        // "high" is logged and treated as AUTO.
        String name = pref.getString(STREAM_QUALITY, null);
        if (name != null) {
            try {
                return StreamQuality.valueOf(name);
            } catch (IllegalArgumentException e) {
                Log.w(AudioPlayer.class.getSimpleName(), "Unknown stream quality: " + name);
            }
        }
        return StreamQuality.AUTO;
    }

    public static void setStreamQuality(SharedPreferences pref, StreamQuality quality) {
        // apply() updates the in-memory preferences at once and writes them to disk in the
        // background, so a following getStreamQuality already sees the new value.
        pref.edit().putString(STREAM_QUALITY, quality.name()).apply();
    }

    private PlayerSize _playerSize;
    private List<Stream> _streams;
    private List<AudioPlayerButton> _buttons;
    private boolean _isAutoplay;
    private boolean _hasFavorite;
    private boolean _hasShare;
    private boolean _embedAds;
    private boolean _isPlayButtonCentered;
    private int _albumArtBackgroundColor;

    public AudioPlayer(int id, String name, DisplayType displayType, String image, List<String> deepLinks,
            String userLevel, int order, DetailDisplayType detailDisplayType, int parent, JsonObject settings) {
        super(id, name, FeatureType.AUDIO_PLAYER, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);

        PlayerSize size = PlayerSize.getForValue(getSettingInt("player_size"));
        // When no size matches the "player_size" number, the small layout is used, so _playerSize
        // is never null.
        _playerSize = size != null ? size : PlayerSize.SMALL;
        _isAutoplay = getSettingBoolean("autoplay");
        _hasFavorite = getSettingBoolean("favorite");
        _hasShare = getSettingBoolean("share");
        _embedAds = getSettingBoolean("embed_ads");
        // The play button sits in the middle of the button row unless turned off.
        _isPlayButtonCentered = getSettingBoolean("play_button_centered", true);
        // Without an "album_art_background" setting, the album art sits on the feature's own
        // background colour.
        _albumArtBackgroundColor = getSettingColor("album_art_background", _colors.getBackground());

        JsonArray streams = getSettingArray("streams");
        List<Stream> streamList = new ArrayList<>(streams != null ? streams.size() : 0);
        if (streams != null) {
            for (JsonElement element : streams) {
                // Entries that are not JSON objects are skipped. The rest keep their array order,
                // so the first object in the array becomes the default stream.
                if (element.isJsonObject()) {
                    streamList.add(new Stream(element.getAsJsonObject()));
                }
            }
        }
        // Wrapped so the list handed out by getStreams cannot be changed by the player screen or
        // by the alarm.
        _streams = Collections.unmodifiableList(streamList);

        JsonArray buttons = getSettingArray("buttons");
        List<AudioPlayerButton> buttonList = new ArrayList<>(buttons != null ? buttons.size() : 0);
        if (buttons != null) {
            for (JsonElement element : buttons) {
                if (element.isJsonObject()) {
                    JsonObject button = element.getAsJsonObject();
                    // Both numbers are read from the button's own object, not from the feature's
                    // settings.
                    buttonList.add(new AudioPlayerButton(getSettingInt("type", button), getSettingInt("icon", button)));
                }
            }
        }
        _buttons = Collections.unmodifiableList(buttonList);
    }

    @Override
    public void onSelected(Context context, FeatureSupportInterface fsi) {
        // With an external detail display nothing is shown and the error is only logged.
        if (_detailDisplayType != DetailDisplayType.EXTERNAL) {
            fsi.showFeatureFragment(this, AudioPlayerFragment.newInstance(this));
        } else {
            Log.e(AudioPlayer.class.getSimpleName(), "Audio Player Feature cannot be used with external detail display type.");
        }
    }

    @Override
    public Fragment fragmentForContainer(Context context, FeatureSupportInterface fsi, boolean isInScroller) {
        return AudioPlayerFragment.newInstance(this);
    }

    public PlayerSize getPlayerSize() {
        return _playerSize;
    }

    public List<Stream> getStreams() {
        return _streams;
    }

    public List<AudioPlayerButton> getButtons() {
        return _buttons;
    }

    public boolean isAutoplay() {
        return _isAutoplay;
    }

    public boolean hasFavorite() {
        return _hasFavorite;
    }

    public boolean hasShare() {
        return _hasShare;
    }

    public boolean embedAds() {
        return _embedAds;
    }

    public boolean isPlayButtonCentered() {
        return _isPlayButtonCentered;
    }

    public int getAlbumArtBackgroundColor() {
        return _albumArtBackgroundColor;
    }
}

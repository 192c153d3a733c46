/*
 * Holds one played track (artist, title, play time, stream, and optional image and info links) and
 * moves it between raw stream metadata, a compact JSON form and an Android Parcel.
 * createFromMetadata splits a metadata string into artist and title. toJson and the JSONObject
 * constructor share the keys a, s, t, i, d, p and l, while writeToParcel and CREATOR must keep the
 * same field order. Equality and hashing depend only on artist and title.
 */
package com.quavaren.media;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Song extends PlaylistItem implements Parcelable {
    private final String _artistName;
    private final String _title;
    private final Date _playedAt;
    private String _imageLink;
    private final String _streamName;
    private final int _streamId;
    private String _infoLink;

    public static Song createFromMetadata(String metadata, int streamId, String streamName,
                                          String separator, boolean artistFirst) {
        if (TextUtils.isEmpty(metadata)) {
            return null;
        }

        // The separator is applied as a regular expression with a split limit of 2, so only its
        // first occurrence divides the text; e.g. "Artist - Title - Live" with " - " and
        // artistFirst gives artist "Artist" and title "Title - Live".
        if (!TextUtils.isEmpty(separator)) {
            String[] pieces = metadata.split(separator, 2);
            if (pieces.length > 1) {
                if (artistFirst) {
                    return new Song(pieces[0].trim(), pieces[1].trim(), streamId, streamName);
                } else {
                    return new Song(pieces[1].trim(), pieces[0].trim(), streamId, streamName);
                }
            }
        }

        // With no separator, or none found in the text, the whole trimmed string becomes the title
        // and the artist is empty.
        return new Song("", metadata.trim(), streamId, streamName);
    }

    public Song(String artistName, String title, int streamId, String streamName) {
        this(artistName, title, new Date(), null, streamId, streamName, null);
    }

    public Song(String artistName, String title, String imageLink, int streamId, String streamName) {
        this(artistName, title, new Date(), imageLink, streamId, streamName, null);
    }

    public Song(String artistName, String title, Date playedAt, String imageLink, int streamId, String streamName, String infoLink) {
        _artistName = artistName;
        _title = title;
        _playedAt = playedAt;
        _imageLink = imageLink;
        _streamId = streamId;
        _streamName = streamName;
        _infoLink = infoLink;
    }

    public Song(JSONObject object) throws JSONException {
        // Missing i or l keys come back as null links and a missing d as stream id 0; a, s, t and
        // p are required and throw if absent.
        this(object.getString("a"), object.getString("s"),
                new Date(object.getLong("t")), object.has("i") ? object.getString("i") : null,
                object.optInt("d", 0), object.getString("p"),
                object.has("l") ? object.getString("l") : null);
    }

    @Override
    int getPlaylistItemType() {
        return TYPE_SONG;
    }

    public String getArtistName() {
        return _artistName;
    }

    public String getTitle() {
        return _title;
    }

    @Override
    public Date getPlayedAt() {
        return _playedAt;
    }

    public String getImageLink() {
        return _imageLink;
    }

    public void setImageLink(String imageLink) {
        _imageLink = imageLink;
    }

    public String getInfoLink() {
        return _infoLink;
    }

    public void setInfoLink(String infoLink) {
        _infoLink = infoLink;
    }

    public String getStreamName() {
        return _streamName;
    }

    /**
     * format receives the title as its first argument and the artist as its second: the default
     * "%1$s by %2$s" turns title "Song" and artist "Band" into "Song by Band". When only one of
     * the two is non-empty, that one is returned as is.
     */
    public String getByLine(Locale locale, String format) {
        if (!TextUtils.isEmpty(_artistName)) {
            if (!TextUtils.isEmpty(_title)) {
                return String.format(locale, format, _title, _artistName);
            } else {
                return _artistName;
            }
        } else {
            return _title;
        }
    }

    public String getByLine() {
        return getByLine(Locale.getDefault(), "%1$s by %2$s");
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject object = new JSONObject()
                .put("a", _artistName)
                .put("s", _title)
                .put("t", _playedAt.getTime())
                .put("d", _streamId)
                .put("p", _streamName);
        // Empty links are left out, so they read back as null rather than as empty strings.
        if (!TextUtils.isEmpty(_imageLink)) {
            object.put("i", _imageLink);
        }
        if (!TextUtils.isEmpty(_infoLink)) {
            object.put("l", _infoLink);
        }
        return object;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        if (getClass() != o.getClass()) return false;

        Song song = (Song) o;

        // Null-safe comparison of artist and title only; play time, stream and links do not affect
        // equality, matching hashCode.
        if (_artistName == null) {
            if (song._artistName != null) return false;
        } else if (!_artistName.equals(song._artistName)) return false;

        if (_title == null) {
            if (song._title != null) return false;
        } else if (!_title.equals(song._title)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (_artistName == null ? 0 : _artistName.hashCode());
        result = prime * result + (_title == null ? 0 : _title.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return _artistName + ": " + _title;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the argument order read back in createFromParcel; _playedAt
        // must be non-null here and in toJson.
        dest.writeString(_artistName);
        dest.writeString(_title);
        dest.writeLong(_playedAt.getTime());
        dest.writeString(_imageLink);
        dest.writeInt(_streamId);
        dest.writeString(_streamName);
        dest.writeString(_infoLink);
    }

    public static final Creator<Song> CREATOR = new Creator<Song>() {
        @Override
        public Song createFromParcel(Parcel source) {
            return new Song(source.readString(),
                    source.readString(),
                    new Date(source.readLong()),
                    source.readString(),
                    source.readInt(),
                    source.readString(),
                    source.readString());
        }

        @Override
        public Song[] newArray(int size) {
            return new Song[size];
        }
    };
}

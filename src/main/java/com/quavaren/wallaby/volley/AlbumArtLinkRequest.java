/*
 * Builds a GET request from a song's artist and title, and reads a single image URL out of the
 * JSON answer. The format lives in a static field shared by every instance, and the constructor
 * formats it at once. So setUrlFormat must run before any request is made, and changing it later
 * leaves requests already built as they were.
 */
package com.quavaren.wallaby.volley;

import android.net.Uri;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.quavaren.media.Song;
import com.quavaren.volley.JsonObjectRequest;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * Looks up the album art of a song by its artist and title, and delivers the image URL of the
 * answer {"image": "http://..."}, or null when the answer has none. The lookup URL is the format
 * set with {@link #setUrlFormat} (the setting R.string.album_art_url), with %1$s the URL-encoded
 * artist and %2$s the URL-encoded title.
 */
public class AlbumArtLinkRequest extends JsonObjectRequest<String> {

    private static String _urlFormat;

    private final Song _song;

    /**
     * Sets the lookup URL format; until it is set, every lookup fails.
     */
    public static void setUrlFormat(String urlFormat) {
        _urlFormat = urlFormat;
    }

    public AlbumArtLinkRequest(Song song, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Request.Method.GET, buildUrl(song), null, listener, errorListener);
        _song = song;
    }

    public Song getSong() {
        return _song;
    }

    private static String buildUrl(Song song) {
        if (_urlFormat == null) {
            return "";
        }
        // Locale.US keeps the formatting the same on every device; for example, the artist Ada
        // Moss enters the format as Ada%20Moss.
        return String.format(Locale.US, _urlFormat, encode(song.getArtistName()), encode(song.getTitle()));
    }

    private static String encode(String value) {
        // A null artist or title becomes an empty part of the URL rather than the text null.
        return value == null ? "" : Uri.encode(value);
    }

    @Override
    protected String createFromJsonObject(JSONObject jsonObject) throws JSONException {
        String image = jsonObject.optString("image", null);
        // Both a missing key and an empty value give null, so the listener never sees an empty
        // link.
        return TextUtils.isEmpty(image) ? null : image;
    }
}

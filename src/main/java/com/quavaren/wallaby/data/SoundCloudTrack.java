/*
 * Turns track objects from the SoundCloud API into immutable tracks that can also be shared by
 * title and permalink. SoundCloudTrackListRequest fetches a playlist or track list with Volley and
 * accepts either answer shape. It builds one SoundCloudTrack per entry that has an id and hands
 * the list to the listener. The stored stream link is only playable once getStreamUrl appends the
 * client id.
 */
package com.quavaren.wallaby.data;

import android.text.TextUtils;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.quavaren.volley.QuavaRenRetryPolicy;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * One track of a SoundCloud playlist, read from the track JSON of the SoundCloud API.
 */
public class SoundCloudTrack implements Shareable {

    /**
     * The API's date form, e.g. "2013/03/24 19:31:53 +0000".
     */
    private static final String DATE_FORMAT = "yyyy/MM/dd HH:mm:ss Z";

    private final long _id;
    private final String _title;
    private final long _duration;
    private final int _playbackCount;
    private final int _favoriteCount;
    private final Date _date;
    private final String _permalinkUrl;
    private final String _streamUrl;

    /**
     * Only id is required. An unreadable created_at gives the date 0.
     */
    public SoundCloudTrack(JSONObject object) throws JSONException {
        // getLong throws for a missing or non-numeric id; in the list request a non-numeric id
        // therefore fails the whole list.
        _id = object.getLong("id");
        _title = FeedItem.optString(object, "title");
        // Missing numeric fields default to 0 instead of failing.
        _duration = object.optLong("duration", 0);
        _playbackCount = object.optInt("playback_count", 0);
        _favoriteCount = object.optInt("favoritings_count", 0);
        _permalinkUrl = FeedItem.optString(object, "permalink_url");
        _streamUrl = FeedItem.optString(object, "stream_url");

        Date date = null;
        String created = FeedItem.optString(object, "created_at");
        if (!TextUtils.isEmpty(created)) {
            try {
                // A new formatter per call because SimpleDateFormat is not thread-safe; Locale.US
                // keeps parsing independent of the device locale, and Z reads offsets such as
                // +0000.
                date = new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(created);
            } catch (ParseException e) {
                date = null;
            }
        }
        // Falling back to the epoch means getDate never returns null.
        _date = date != null ? date : new Date(0);
    }

    public long getId() {
        return _id;
    }

    public String getTitle() {
        return _title;
    }

    /**
     * In milliseconds.
     */
    public long getDuration() {
        return _duration;
    }

    public int getPlaybackCount() {
        return _playbackCount;
    }

    public int getFavoriteCount() {
        return _favoriteCount;
    }

    public Date getDate() {
        return _date;
    }

    public String getPermalinkUrl() {
        return _permalinkUrl;
    }

    /**
     * The audio link, which the API serves only with the app's client id; null when the track
     * cannot be streamed.
     */
    public String getStreamUrl(String clientId) {
        if (TextUtils.isEmpty(_streamUrl)) {
            return null;
        }
        // A link without a query gets "?client_id=" plus the id, and one that already has a query
        // gets "&client_id=", so existing parameters are kept.
        return _streamUrl + (_streamUrl.indexOf('?') < 0 ? '?' : '&') + "client_id=" + clientId;
    }

    @Override
    public String getShareSubject() {
        return _title;
    }

    @Override
    public String getShareText() {
        return _title;
    }

    @Override
    public String getShareLink() {
        return _permalinkUrl;
    }

    @Override
    public boolean isShareTextHtml() {
        // Titles are sent as plain text, with no HTML conversion.
        return false;
    }

    @Override
    public String toString() {
        return _title;
    }

    /**
     * Reads a playlist's tracks. The answer is either a playlist object holding a "tracks" array
     * or a plain array of tracks; entries without an id are skipped. A limit above 0 is passed on
     * to the API as the "limit" query parameter.
     */
    public static class SoundCloudTrackListRequest extends Request<List<SoundCloudTrack>> {

        private final Response.Listener<List<SoundCloudTrack>> _listener;

        public SoundCloudTrackListRequest(String url, int limit, Response.Listener<List<SoundCloudTrack>> listener,
                                          Response.ErrorListener errorListener) {
            // The limit is joined inline because the super call must come first: a limit of 50 on
            // a link without a query adds "?limit=50", and a limit of 0 or below leaves the link
            // unchanged.
            super(Method.GET, limit > 0 ? url + (url.indexOf('?') < 0 ? '?' : '&') + "limit=" + limit : url,
                    errorListener);
            _listener = listener;
            // Uses the app's own retry policy in place of Volley's default.
            setRetryPolicy(new QuavaRenRetryPolicy());
        }

        @Override
        protected Response<List<SoundCloudTrack>> parseNetworkResponse(NetworkResponse response) {
            try {
                // Trimmed so leading whitespace cannot hide the "[" that marks a bare array.
                String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8")).trim();
                // An object answer without a "tracks" array throws and becomes a ParseError.
                JSONArray tracks = json.startsWith("[") ? new JSONArray(json) : new JSONObject(json).getJSONArray("tracks");
                List<SoundCloudTrack> result = new ArrayList<>(tracks.length());
                for (int i = 0; i < tracks.length(); i++) {
                    // optJSONObject gives null for entries that are not objects, so those are
                    // skipped just like entries without an id.
                    JSONObject track = tracks.optJSONObject(i);
                    if (track != null && track.has("id")) {
                        result.add(new SoundCloudTrack(track));
                    }
                }
                // The cache entry is derived from the response headers, so Volley may serve a
                // repeat request from cache.
                return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
            } catch (UnsupportedEncodingException | JSONException e) {
                return Response.error(new ParseError(e));
            }
        }

        @Override
        protected void deliverResponse(List<SoundCloudTrack> response) {
            _listener.onResponse(response);
        }
    }
}

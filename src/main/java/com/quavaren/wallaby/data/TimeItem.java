/*
 * Holds one schedule show and round-trips it through JSON for storage. toJson writes the text
 * fields, plus start and stop as epoch milliseconds. The JSONObject constructor reads them back
 * and leaves a time null when its key is absent. Equality and hashing use only id, title and link,
 * so the same show still matches after its times shift. It is shared by title and link, with the
 * title treated as HTML.
 */
package com.quavaren.wallaby.data;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

/**
 * One entry of a schedule feed: a show with its start and optional stop time.
 */
public class TimeItem implements Shareable {

    private final String _id;
    private final String _title;
    private final String _subtitle;
    private final String _content;
    private final String _imageLink;
    private final String _link;
    private final Date _startTime;
    private final Date _stopTime;

    public TimeItem(String id, String title, String subtitle, String content, String image, String link,
                    Date startTime, Date stopTime) {
        _id = id;
        _title = title;
        _subtitle = subtitle;
        _content = content;
        _imageLink = image;
        _link = link;
        _startTime = startTime;
        _stopTime = stopTime;
    }

    /**
     * Reads the keys written by toJson; times are milliseconds and absent when unknown.
     */
    public TimeItem(JSONObject object) {
        // The has checks tell an absent time from zero; a stored 0 becomes the epoch date, not
        // null.
        this(FeedItem.optString(object, "id"), FeedItem.optString(object, "title"),
                FeedItem.optString(object, "subtitle"), FeedItem.optString(object, "content"),
                FeedItem.optString(object, "image"), FeedItem.optString(object, "link"),
                object.has("start") ? new Date(object.optLong("start")) : null,
                object.has("stop") ? new Date(object.optLong("stop")) : null);
    }

    public JSONObject toJson() throws JSONException {
        // JSONObject.put with a null value removes the key, so null text fields are simply absent
        // from the stored form.
        JSONObject object = new JSONObject()
                .put("id", _id)
                .put("title", _title)
                .put("subtitle", _subtitle)
                .put("content", _content)
                .put("image", _imageLink)
                .put("link", _link);
        // Skipping null times keeps their keys absent, so the reading constructor restores null
        // instead of a date.
        if (_startTime != null) {
            object.put("start", _startTime.getTime());
        }
        if (_stopTime != null) {
            object.put("stop", _stopTime.getTime());
        }
        return object;
    }

    public String getId() {
        return _id;
    }

    public String getTitle() {
        return _title;
    }

    public String getSubtitle() {
        return _subtitle;
    }

    public String getContent() {
        return _content;
    }

    public String getImageLink() {
        return _imageLink;
    }

    public String getLink() {
        return _link;
    }

    public Date getStartTime() {
        return _startTime;
    }

    /**
     * Null when the feed gives no stop time.
     */
    public Date getStopTime() {
        return _stopTime;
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
        return _link;
    }

    @Override
    public boolean isShareTextHtml() {
        // Schedule titles are treated as possible HTML, so entities in them are converted before
        // sending.
        return true;
    }

    /**
     * Times are left out: a daily or weekly schedule moves them to the current day on every load,
     * and a favourite show must still be found.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TimeItem other = (TimeItem) o;
        // TextUtils.equals treats two nulls as equal, so items lacking the same fields still
        // match.
        return TextUtils.equals(_id, other._id) && TextUtils.equals(_title, other._title)
                && TextUtils.equals(_link, other._link);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields as equals, with null counting as 0, so equal items always
        // hash alike in sets and maps.
        int result = _id != null ? _id.hashCode() : 0;
        result = 31 * result + (_title != null ? _title.hashCode() : 0);
        result = 31 * result + (_link != null ? _link.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return _title;
    }
}

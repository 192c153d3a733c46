/*
 * Holds one immutable feed entry and moves it in two forms: a Parcel written field by field, and a
 * JSONObject whose keys toJson writes and the JSONObject constructor reads back. Both paths return
 * through the main constructor, the only place where _date is derived from the stored text and
 * format, so the parsed date is never stored itself. compareTo orders items by that derived date,
 * while equals and hashCode look only at id, title, link and media link, so items whose dates or
 * content differ can still be equal.
 */
package com.quavaren.wallaby.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One item of an RSS, podcast or video feed. Every value is kept as the feed gave it; the date
 * text is also parsed with the feed's input format, when there is one.
 */
public class FeedItem implements Parcelable, Comparable<FeedItem>, Shareable {

    private final String _id;
    private final String _title;
    private final String _link;
    /**
     * A SimpleDateFormat pattern such as YouTubeJsonRequest's DATE_FORMAT; it is kept with the
     * text so the date can be parsed again after a Parcel or JSON round trip.
     */
    private final String _dateFormatIn;
    private final String _dateString;
    private final String _author;
    private final String _subtitle;
    private final String _content;
    private final String _imageLink;
    private final String _mediaLink;
    /**
     * Null when the item has no date, no input format, or text the format cannot read.
     */
    private final Date _date;

    public FeedItem(String id, String title, String link, String dateFormatIn, String date, String author,
                    String subtitle, String content, String image, String media) {
        _id = id;
        _title = title;
        _link = link;
        _dateFormatIn = dateFormatIn;
        _dateString = date;
        _author = author;
        _subtitle = subtitle;
        _content = content;
        _imageLink = image;
        _mediaLink = media;
        // Parsed at construction, so every getDate and compareTo call uses the same result.
        _date = parseDate(dateFormatIn, date);
    }

    /**
     * Reads the keys written by toJson.
     */
    public FeedItem(JSONObject object) {
        this(optString(object, "id"), optString(object, "title"), optString(object, "link"),
                optString(object, "date_format"), optString(object, "date"), optString(object, "author"),
                optString(object, "subtitle"), optString(object, "content"), optString(object, "image"),
                optString(object, "media"));
    }

    /**
     * Parsed in Locale.US, so month and day names are read in English whatever the device locale.
     */
    private static Date parseDate(String format, String text) {
        // Null or empty format or text means no date.
        if (TextUtils.isEmpty(format) || TextUtils.isEmpty(text)) {
            return null;
        }
        try {
            // Trimming lets text such as " 2016-05-01T10:00:00Z\n" parse; DateFormat.parse reads
            // from the start and ignores any text after a match, and a bad pattern makes the
            // constructor throw IllegalArgumentException.
            return new SimpleDateFormat(format, Locale.US).parse(text.trim());
        } catch (ParseException | IllegalArgumentException e) {
            return null;
        }
    }

    static String optString(JSONObject object, String key) {
        // isNull covers both a missing key and an explicit JSON null, so neither comes back as the
        // text "null".
        return object.isNull(key) ? null : object.optString(key, null);
    }

    public JSONObject toJson() throws JSONException {
        // put drops a key whose value is null, and optString reads it back as null.
        return new JSONObject()
                .put("id", _id)
                .put("title", _title)
                .put("link", _link)
                .put("date_format", _dateFormatIn)
                .put("date", _dateString)
                .put("author", _author)
                .put("subtitle", _subtitle)
                .put("content", _content)
                .put("image", _imageLink)
                .put("media", _mediaLink);
    }

    public String getId() {
        return _id;
    }

    public String getTitle() {
        return _title;
    }

    public String getLink() {
        return _link;
    }

    public Date getDate() {
        return _date;
    }

    /**
     * The parsed date in the given format. When the date could not be parsed the feed's own text
     * is returned, or "" when there is none.
     */
    public String getDateString(SimpleDateFormat format) {
        // Formatted with the caller's pattern, e.g. "MMM d" turns 2016-05-01 into "May 1".
        if (_date != null) {
            return format.format(_date);
        }
        return _dateString != null ? _dateString : "";
    }

    public String getAuthor() {
        return _author;
    }

    public String getSubtitle() {
        return _subtitle;
    }

    /**
     * Never null, since the content is handed straight to string operations and web views.
     */
    public String getContent() {
        return _content != null ? _content : "";
    }

    public String getImageLink() {
        return _imageLink;
    }

    public String getMediaLink() {
        return _mediaLink;
    }

    public boolean hasMediaLink() {
        // An empty string counts as no media, just like null.
        return !TextUtils.isEmpty(_mediaLink);
    }

    @Override
    public String getShareSubject() {
        return _title;
    }

    @Override
    public String getShareText() {
        return _title;
    }

    /**
     * The item's page, or its media when it has no page.
     */
    @Override
    public String getShareLink() {
        // An empty or null link falls back to the media link, which may itself be null.
        return !TextUtils.isEmpty(_link) ? _link : _mediaLink;
    }

    /**
     * Feed titles often carry entities such as "&amp;amp;", so they are always read as HTML.
     */
    @Override
    public boolean isShareTextHtml() {
        return true;
    }

    /**
     * Newest first. Items without a date sort after every dated item and keep their order among
     * themselves, since sorting is stable.
     */
    @Override
    public int compareTo(FeedItem another) {
        if (_date == null) {
            // Two undated items compare equal; an undated item against a dated one returns 1,
            // which puts it later.
            return another._date == null ? 0 : 1;
        }
        if (another._date == null) {
            return -1;
        }
        // The arguments are swapped to give newest first: with this item dated May 1 and another
        // dated May 2, the result is positive, so the May 2 item comes first. A result of 0 here
        // does not mean equals is true.
        return another._date.compareTo(_date);
    }

    /**
     * Two items are the same when id, title, link and media all match; the favourites rely on
     * this to find an item again after the feed is reloaded.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing classes means an instance of a subclass is never equal to a plain FeedItem.
        if (o == null || getClass() != o.getClass()) return false;
        FeedItem other = (FeedItem) o;
        return TextUtils.equals(_id, other._id) && TextUtils.equals(_title, other._title)
                && TextUtils.equals(_link, other._link) && TextUtils.equals(_mediaLink, other._mediaLink);
    }

    @Override
    public int hashCode() {
        // Built from the same four fields as equals, so equal items hash alike; a null field adds
        // 0.
        int result = _id != null ? _id.hashCode() : 0;
        result = 31 * result + (_title != null ? _title.hashCode() : 0);
        result = 31 * result + (_link != null ? _link.hashCode() : 0);
        result = 31 * result + (_mediaLink != null ? _mediaLink.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // The title, which may be null.
        return _title;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Written in constructor order; the date is parsed again on reading.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the reads in createFromParcel, since a Parcel has no keys.
        dest.writeString(_id);
        dest.writeString(_title);
        dest.writeString(_link);
        dest.writeString(_dateFormatIn);
        dest.writeString(_dateString);
        dest.writeString(_author);
        dest.writeString(_subtitle);
        dest.writeString(_content);
        dest.writeString(_imageLink);
        dest.writeString(_mediaLink);
    }

    public static final Creator<FeedItem> CREATOR = new Creator<FeedItem>() {
        @Override
        public FeedItem createFromParcel(Parcel source) {
            // Reads back in the order writeToParcel wrote and goes through the main constructor,
            // which parses the date again.
            return new FeedItem(source.readString(), source.readString(), source.readString(),
                    source.readString(), source.readString(), source.readString(), source.readString(),
                    source.readString(), source.readString(), source.readString());
        }

        @Override
        public FeedItem[] newArray(int size) {
            return new FeedItem[size];
        }
    };
}

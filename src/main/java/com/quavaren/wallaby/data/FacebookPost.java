/*
 * Wraps one Facebook post held as a JSONObject. The constructor reads the fields the class always
 * needs and throws JSONException when a required one is missing or the creation time cannot be
 * parsed. Optional details such as caption, story tags and likes are read from the kept object on
 * demand, and comments are parsed on first request and then cached. A Parcel carries only the raw
 * JSON string, and CREATOR rebuilds the post by running the constructor again.
 */
package com.quavaren.wallaby.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookPost implements Parcelable, Comparable<FacebookPost> {

    /**
     * Locale.US keeps parsing independent of the device locale. Z accepts numeric offsets such as
     * +0000. Shared by all threads, so each parse holds its lock.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);

    /**
     * Kept after construction because several getters, the lazy comment parse and writeToParcel
     * all read it directly.
     */
    private JSONObject _jsonObject;

    private String _id;
    private String _userId;
    private String _userName;
    private String _message;
    private String _picture;
    private String _link;
    private String _type;

    private Date _date;

    private int _numLikes;
    private int _numComments;
    private int _numShares;

    private List<Comment> _comments;

    public FacebookPost(JSONObject object) throws JSONException {

        _jsonObject = object;

        _id = _jsonObject.getString("id");
        final JSONObject userObject = _jsonObject.getJSONObject("from");
        _userId = userObject.getString("id");
        _userName = userObject.getString("name");


        // The text falls back from message to description to story, and optString gives an empty
        // string when story is also absent, so _message is never null.
        if (_jsonObject.has("message")) {
            _message = _jsonObject.getString("message");
        } else if (_jsonObject.has("description")) {
            _message = _jsonObject.getString("description");
        } else {
            _message = _jsonObject.optString("story");
        }

        _picture = _jsonObject.optString("picture");
        _link = _jsonObject.optString("link");
        _type = _jsonObject.getString("type");

        // A ParseException is rethrown as JSONException, so a bad date rejects the post in the
        // same way as a missing required field.
        try {
            synchronized (DATE_FORMAT) {
                _date = DATE_FORMAT.parse(_jsonObject.getString("created_time"));
            }
        } catch (ParseException e) {
            throw new JSONException("Unable to parse created date.");
        }

        // Likes and comments are counted from the length of the embedded data array, so each count
        // only reaches the size of the list the response included; shares carry an explicit count
        // instead.
        if (_jsonObject.has("likes")) {
            _numLikes = _jsonObject.getJSONObject("likes").getJSONArray("data").length();
        } else {
            _numLikes = 0;
        }

        if (_jsonObject.has("comments")) {
            _numComments = _jsonObject.getJSONObject("comments").getJSONArray("data").length();
        } else {
            _numComments = 0;
        }

        if (_jsonObject.has("shares")) {
            _numShares = _jsonObject.getJSONObject("shares").getInt("count");
        } else {
            _numShares = 0;
        }
    }

    public String getId() {
        return _id;
    }

    public String getUserId() {
        return _userId;
    }

    public String getUserName() {
        return _userName;
    }

    public String getMessage() {
        return _message;
    }

    public String getPicture() {
        return _picture;
    }

    public String getLink() {
        return _link;
    }

    public Date getDate() {
        return _date;
    }

    public int getNumLikes() {
        return _numLikes;
    }

    public int getNumComments() {
        return _numComments;
    }

    public int getNumShares() {
        return _numShares;
    }

    /**
     * These getters read the stored JSON on every call and return an empty string, not null, when
     * the key is missing.
     */
    public String getStory() {
        return _jsonObject.optString("story");
    }

    public String getCaption() {
        return _jsonObject.optString("caption");
    }

    public String getName() {
        return _jsonObject.optString("name");
    }

    public String getSource() {
        return _jsonObject.optString("source");
    }

    public String getObjectId() {
        return _jsonObject.optString("object_id");
    }

    /**
     * story_tags is an object whose values are arrays of tags, and the arrays are flattened into
     * one list in key iteration order. The result is not cached, so each call parses again, and
     * any malformed tag discards the whole result in favour of an empty list.
     */
    public List<StoryTag> getStoryTags() {
        if (_jsonObject.has("story_tags")) {
            try {
                final JSONObject storyTagJson = _jsonObject.getJSONObject("story_tags");
                final List<StoryTag> storyTags = new ArrayList<>(storyTagJson.length());

                Iterator<String> it = storyTagJson.keys();
                while (it.hasNext()) {
                    JSONArray tags = storyTagJson.getJSONArray(it.next());
                    for (int i = 0; i < tags.length(); i++) {
                        JSONObject tagElement = tags.getJSONObject(i);
                        storyTags.add(new StoryTag(tagElement));
                    }
                }

                return storyTags;

            } catch (JSONException e) {
                // Ignore.
            }
        }

        return new ArrayList<>(0);
    }

    /**
     * Parsed once and cached in _comments. A malformed comment replaces the whole list with an
     * empty one, which is also cached, so later calls do not retry.
     */
    public List<Comment> getComments() {
        if (_comments == null) {
            if (_jsonObject.has("comments")) {
                try {
                    final JSONArray jsonArray = _jsonObject.getJSONObject("comments").getJSONArray("data");
                    final int count = jsonArray.length();
                    _comments = new ArrayList<>(count);
                    for (int i = 0; i < count; i++) {
                        _comments.add(new Comment(jsonArray.getJSONObject(i)));
                    }

                } catch (JSONException e) {
                    _comments = new ArrayList<>(0);
                }

            } else {
                _comments = new ArrayList<>(0);
            }
        }
        return _comments;
    }

    public boolean isEvent() {
        return "event".equals(_type);
    }

    public boolean isVideo() {
        return "video".equals(_type);
    }

    public boolean isPhoto() {
        return "photo".equals(_type);
    }

    /**
     * Returns false for a null or empty user id, for a post without likes, and when the likes data
     * cannot be read.
     */
    public boolean isLikedByUser(String userId) {
        if (!TextUtils.isEmpty(userId) && _jsonObject.has("likes")) {
            try {
                JSONArray likes = _jsonObject.getJSONObject("likes").getJSONArray("data");
                for (int i = 0; i < likes.length(); i++) {
                    if (userId.equals(likes.getJSONObject(i).optString("id"))) {
                        return true;
                    }
                }
            } catch (JSONException e) {
                // Just return false.
            }
        }
        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Only the raw JSON is written, so CREATOR recomputes every derived field and the lazily
     * parsed comments start over.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(_jsonObject.toString());
    }

    /**
     * _date is always set, because the constructor throws otherwise, so no null check is needed; a
     * post from 10:00 sorts ahead of one from 09:00 on the same day.
     */
    @Override
    public int compareTo(FacebookPost another) {
        // Return latest dates first.
        return another._date.compareTo(_date);
    }

    public static final Creator<FacebookPost> CREATOR = new Creator<FacebookPost>() {
        @Override
        public FacebookPost createFromParcel(Parcel in) {

            // Returns null instead of throwing when the stored JSON no longer forms a valid post,
            // so arrays built from a Parcel may hold null entries.
            try {
                JSONObject object = new JSONObject(in.readString());
                return new FacebookPost(object);
            } catch (JSONException e) {
                return null;
            }
        }

        @Override
        public FacebookPost[] newArray(int size) {
            return new FacebookPost[size];
        }
    };

    public static class StoryTag {

        public final String id;
        public final String name;
        public final String type;

        public final int offset;
        public final int length;

        /**
         * id, name, offset and length are required and throw when missing, while type defaults to
         * an empty string.
         */
        public StoryTag(JSONObject obj) throws JSONException {
            id = obj.getString("id");
            name = obj.getString("name");
            type = obj.optString("type");

            offset = obj.getInt("offset");
            length = obj.getInt("length");
        }
    }

    public static class Comment {

        public final String id;
        public final String userId;
        public final String userName;
        public final String message;
        public final boolean canRemove;

        public final Date date;

        /**
         * canRemove is false when the key is missing, and the creation time is parsed with the
         * post's shared formatter under the same lock.
         */
        public Comment(JSONObject obj) throws JSONException {
            id = obj.getString("id");

            final JSONObject userObj = obj.getJSONObject("from");
            userId = userObj.getString("id");
            userName = userObj.getString("name");

            message = obj.getString("message");

            canRemove = obj.optBoolean("can_remove");

            try {
                synchronized (DATE_FORMAT) {
                    date = DATE_FORMAT.parse(obj.getString("created_time"));
                }
            } catch (ParseException e) {
                throw new JSONException("Unable to parse created date.");
            }
        }
    }
}

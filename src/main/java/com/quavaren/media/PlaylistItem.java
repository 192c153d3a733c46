/*
 * Converts stream playlist entries of three kinds to and from JSON. Each subclass writes its own
 * keys through toJson, and toTypedJson adds the type code under "y". toJsonArray collects these
 * tagged objects, and fromJson reads the tag back to choose the Song, DfpAd or TritonAd
 * constructor. Reading needs the tagged form, because untagged JSON gives null and is dropped from
 * lists.
 */
package com.quavaren.media;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Something that went out on a stream: a song (type 1), a DFP ad (type 2) or a Triton ad (type 3).
 * Each kind writes its own short-key JSON; toTypedJson adds the type under "y" so that fromJson
 * can build the right kind again.
 */
public abstract class PlaylistItem {

    private static final String TAG = PlaylistItem.class.getSimpleName();

    static final int TYPE_SONG = 1;
    static final int TYPE_DFP_AD = 2;
    static final int TYPE_TRITON_AD = 3;

    abstract int getPlaylistItemType();

    abstract JSONObject toJson() throws JSONException;

    public abstract Date getPlayedAt();

    /**
     * The item's own JSON plus its type under "y".
     */
    public JSONObject toTypedJson() throws JSONException {
        // put returns the same JSONObject, so the tag goes onto the object toJson built; a "y" key
        // written by a subclass would be replaced.
        return toJson().put("y", getPlaylistItemType());
    }

    /**
     * Builds the kind of item named by "y"; null when the type is missing or unknown.
     */
    public static PlaylistItem fromJson(JSONObject object) throws JSONException {
        // A missing "y" gives the default 0, which matches no case and returns null.
        switch (object.optInt("y", 0)) {
            case TYPE_SONG:
                return new Song(object);
            case TYPE_DFP_AD:
                return new DfpAd(object);
            case TYPE_TRITON_AD:
                return new TritonAd(object);
            default:
                return null;
        }
    }

    public static JSONArray toJsonArray(List<? extends PlaylistItem> items) throws JSONException {
        JSONArray array = new JSONArray();
        for (PlaylistItem item : items) {
            // Each entry is tagged here so that fromJsonArray can rebuild the right kind.
            array.put(item.toTypedJson());
        }
        return array;
    }

    /**
     * Entries that are not objects, have an unknown type or fail to read are skipped, so one bad
     * entry does not lose the rest of the list.
     */
    public static List<PlaylistItem> fromJsonArray(JSONArray array) {
        // Skipped entries make the result shorter than the array: a three-entry array with one
        // non-object entry yields two items.
        List<PlaylistItem> items = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.optJSONObject(i);
            if (object == null) {
                continue;
            }
            try {
                PlaylistItem item = fromJson(object);
                if (item != null) {
                    items.add(item);
                }
            } catch (JSONException e) {
                // Only a JSONException from reading is caught here; the entry is logged and left
                // out.
                Log.w(TAG, "Skipping unreadable playlist item: " + e.getMessage());
            }
        }
        return items;
    }
}

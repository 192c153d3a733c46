/*
 * Stores one feature's favourites in shared preferences. Every operation reads the whole JSON
 * array, changes the list in memory and writes the whole array back. isTimeFeed decides whether
 * load builds TimeItems or FeedItems, and save picks toJson by each item's type. contains and
 * remove match by the items' equals, because freshly loaded objects are never the caller's
 * instances.
 */
package com.quavaren.wallaby;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.data.TimeItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's favourite items of one feature, kept in the "favorites" preferences as a JSON array
 * under "feature_<id>". A feed feature keeps FeedItems; a schedule feature (getInstance with
 * isTimeFeed) keeps TimeItems. Each add or remove sends the local broadcast getIntentActionForId(id).
 */
public class FavoriteManager {

    private static final String TAG = FavoriteManager.class.getSimpleName();
    private static final String PREFERENCES_NAME = "favorites";

    /**
     * Defaults to a feed feature, so stored entries are read as FeedItems.
     */
    public static FavoriteManager getInstance(Context context, int featureId) {
        return getInstance(context, featureId, false);
    }

    /**
     * Instances hold no copy of the list: each call reads the stored favourites, so every screen
     * of the feature sees the same list.
     */
    public static FavoriteManager getInstance(Context context, int featureId, boolean isTimeFeed) {
        return new FavoriteManager(context.getApplicationContext(), featureId, isTimeFeed);
    }

    /**
     * The action includes the id, so a receiver hears only about its own feature.
     */
    public static String getIntentActionForId(int featureId) {
        return "com.quavaren.wallaby.FAVORITES_CHANGED_" + featureId;
    }

    private final Context _context;
    private final int _featureId;
    private final boolean _isTimeFeed;

    private FavoriteManager(Context context, int featureId, boolean isTimeFeed) {
        _context = context;
        _featureId = featureId;
        _isTimeFeed = isTimeFeed;
    }

    /**
     * A copy, oldest favourite first; empty for a schedule feature.
     */
    public List<FeedItem> getFavorites() {
        // A schedule feature loads TimeItems, which this filter drops, so the result is empty for
        // it.
        List<Object> favorites = load();
        List<FeedItem> result = new ArrayList<>(favorites.size());
        for (Object item : favorites) {
            if (item instanceof FeedItem) {
                result.add((FeedItem) item);
            }
        }
        return result;
    }

    public boolean isFavorite(FeedItem item) {
        return contains(item);
    }

    public boolean isFavorite(TimeItem item) {
        return contains(item);
    }

    public void addFavorite(FeedItem item) {
        add(item);
    }

    public void addFavorite(TimeItem item) {
        add(item);
    }

    public void removeFavorite(FeedItem item) {
        remove(item);
    }

    public void removeFavorite(TimeItem item) {
        remove(item);
    }

    private boolean contains(Object item) {
        return item != null && load().contains(item);
    }

    /**
     * Adding an item that is already a favourite changes nothing but still broadcasts.
     */
    private void add(Object item) {
        if (item == null) {
            return;
        }
        List<Object> favorites = load();
        // Duplicates are skipped; a new favourite is appended at the end, keeping oldest first.
        if (!favorites.contains(item)) {
            favorites.add(item);
            save(favorites);
        }
        broadcastChange();
    }

    private void remove(Object item) {
        if (item == null) {
            return;
        }
        List<Object> favorites = load();
        // remove(Object) drops only the first equal entry; nothing is written when no entry
        // matched.
        if (favorites.remove(item)) {
            save(favorites);
        }
        broadcastChange();
    }

    private void broadcastChange() {
        LocalBroadcastManager.getInstance(_context).sendBroadcast(new Intent(getIntentActionForId(_featureId)));
    }

    private SharedPreferences getPreferences() {
        return _context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    private String getKey() {
        return "feature_" + _featureId;
    }

    /**
     * FeedItems or TimeItems, in the order they were added. Unreadable stored data gives an empty
     * list rather than failing the screen.
     */
    private List<Object> load() {
        List<Object> favorites = new ArrayList<>();
        // A missing key means no favourites yet; nothing is written until the first add.
        String json = getPreferences().getString(getKey(), null);
        if (json == null) {
            return favorites;
        }
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.optJSONObject(i);
                // Entries that are not JSON objects are skipped without failing the rest.
                if (object != null) {
                    favorites.add(_isTimeFeed ? new TimeItem(object) : new FeedItem(object));
                }
            }
        } catch (JSONException e) {
            // When the stored text cannot be parsed as an array, the list is empty, and the next
            // add or remove writes over the stored text.
            Log.w(TAG, "Discarding unreadable favorites of feature " + _featureId + ": " + e.getMessage());
        }
        return favorites;
    }

    private void save(List<Object> favorites) {
        JSONArray array = new JSONArray();
        try {
            for (Object item : favorites) {
                // Anything that is not a TimeItem is cast to FeedItem, so the list must hold only
                // these two types.
                array.put(item instanceof TimeItem ? ((TimeItem) item).toJson() : ((FeedItem) item).toJson());
            }
        } catch (JSONException e) {
            Log.e(TAG, "Unable to save favorites: " + e.getMessage(), e);
            // On failure nothing is written and the stored list stays as it was, although the
            // caller still broadcasts a change.
            return;
        }
        getPreferences().edit().putString(getKey(), array.toString()).apply();
    }
}

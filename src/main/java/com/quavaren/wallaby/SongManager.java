/*
 * Reads the whole favourite list from preferences on every call and, on add or remove, writes the
 * whole list back as a fresh JSON array. getInstance builds a new instance each time, bound to the
 * application context so no activity is held. Adds keep out null songs and duplicates; remove
 * relies on List.remove and so on Song's own equality.
 */
package com.quavaren.wallaby;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.quavaren.media.Song;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The songs the user marked as favourites, kept in the "songs" preferences as a JSON array under
 * "favorites". Songs are told apart by artist and title only, so a song is a favourite on every
 * stream and at every play. Each call reads the stored list, so all instances agree.
 */
public class SongManager {

    private static final String TAG = SongManager.class.getSimpleName();
    private static final String PREFERENCES_NAME = "songs";
    private static final String KEY_FAVORITES = "favorites";

    public static SongManager getInstance(Context context) {
        return new SongManager(context.getApplicationContext());
    }

    private final SharedPreferences _preferences;

    private SongManager(Context context) {
        _preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public boolean isFavorite(Song song) {
        // A null song is never a favourite, and storage is not read for it.
        return song != null && load().contains(song);
    }

    public void addFavorite(Song song) {
        List<Song> favorites = load();
        // Nothing is written when the song is null or already stored, so repeated adds leave one
        // copy.
        if (song != null && !favorites.contains(song)) {
            favorites.add(song);
            save(favorites);
        }
    }

    public void removeFavorite(Song song) {
        List<Song> favorites = load();
        // Only the first equal entry goes, and nothing is written when none matched; load never
        // adds null entries, so a null song matches nothing.
        if (favorites.remove(song)) {
            save(favorites);
        }
    }

    private List<Song> load() {
        List<Song> favorites = new ArrayList<>();
        String json = _preferences.getString(KEY_FAVORITES, null);
        // With no saved list yet the result is an empty list.
        if (json == null) {
            return favorites;
        }
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                // Array entries that are not JSON objects are skipped instead of failing the whole
                // list.
                JSONObject object = array.optJSONObject(i);
                if (object != null) {
                    favorites.add(new Song(object));
                }
            }
        } catch (JSONException e) {
            // When the stored text cannot be read, the list comes back empty or with the songs
            // read before the failure, and the next add or remove saves that list over the stored
            // text.
            Log.w(TAG, "Discarding unreadable favorite songs: " + e.getMessage());
        }
        return favorites;
    }

    private void save(List<Song> favorites) {
        JSONArray array = new JSONArray();
        try {
            for (Song song : favorites) {
                array.put(song.toJson());
            }
        } catch (JSONException e) {
            Log.e(TAG, "Unable to save favorite songs: " + e.getMessage(), e);
            // On failure nothing is written, so the stored list stays as it was.
            return;
        }
        // apply writes to disk in the background, but the in-memory preferences already hold the
        // new string, so an immediate load sees it.
        _preferences.edit().putString(KEY_FAVORITES, array.toString()).apply();
    }
}

/*
 * Keeps one JSON record per episode download in a private preferences file, keyed by a file name
 * derived from the media link, and starts DownloadService to fetch the file. newDownload writes
 * the record with percent -1 before it starts the service, because the service reads the record
 * back by file name alone. While the download runs, the service reports through setPercent, and it
 * drops a failed download through deleteDownload. Every getInstance call returns a new object over
 * the same preferences, so all instances see the same records.
 */
package com.quavaren.wallaby;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.feature.AudioRssFeed;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the record of downloaded episodes (in shared preferences, keyed by file name) and their
 * files, and hands new downloads to DownloadService. A deletion is announced with the local
 * broadcast "com.quavaren.wallaby.ACTION_DOWNLOAD_DELETED" carrying the file name in
 * "com.quavaren.wallaby.DOWNLOAD_FILENAME".
 */
public class DownloadManager {
    private static final String TAG = "DownloadManager";
    private static final String PREFS = "com.quavaren.wallaby.DOWNLOADS";

    public static final String ACTION_DOWNLOAD_DELETED = "com.quavaren.wallaby.ACTION_DOWNLOAD_DELETED";
    public static final String EXTRA_DOWNLOAD_FILENAME = "com.quavaren.wallaby.DOWNLOAD_FILENAME";

    /**
     * One episode's download. percent is -1 until the first progress report and 100 once the file
     * is complete.
     */
    public static class Download {
        public final String fileName;
        public final String filePath;
        public final String episodeName;
        public final String mediaLink;
        public int percent;

        Download(String fileName, String filePath, String episodeName, String mediaLink, int percent) {
            this.fileName = fileName;
            this.filePath = filePath;
            this.episodeName = episodeName;
            this.mediaLink = mediaLink;
            this.percent = percent;
        }

        /**
         * Only these four values are stored; the file name is the preferences key, so it is not
         * repeated inside.
         */
        JSONObject toJson() throws JSONException {
            return new JSONObject()
                    .put("path", filePath)
                    .put("name", episodeName)
                    .put("link", mediaLink)
                    .put("percent", percent);
        }

        /**
         * Missing keys read as empty strings, and a missing percent reads as -1, the
         * not-yet-reported value.
         */
        static Download fromJson(String fileName, JSONObject object) {
            return new Download(fileName, object.optString("path"), object.optString("name"),
                    object.optString("link"), object.optInt("percent", -1));
        }
    }

    private final Context _context;
    private final SharedPreferences _preferences;

    public static DownloadManager getInstance(Context context) {
        // The application context is held, so an instance keeps no activity alive.
        return new DownloadManager(context.getApplicationContext());
    }

    private DownloadManager(Context context) {
        _context = context;
        _preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The episode's download, finished or not, or null. */
    public Download getDownload(FeedItem item) {
        // The key is derived the same way newDownload derives it, so a feed item finds its record
        // without knowing the file name.
        if (item == null || TextUtils.isEmpty(item.getMediaLink())) {
            return null;
        }
        return getDownload(getFileName(item.getMediaLink()));
    }

    public Download getDownload(String fileName) {
        String json = _preferences.getString(fileName, null);
        if (json == null) {
            return null;
        }
        // A record that is not valid JSON reads as no download instead of throwing; it stays
        // stored until deleteDownload removes it.
        try {
            return Download.fromJson(fileName, new JSONObject(json));
        } catch (JSONException e) {
            Log.w(TAG, "Unreadable download record " + fileName, e);
            return null;
        }
    }

    /** Records the episode and starts its download; null when it has no media link. */
    public Download newDownload(AudioRssFeed feature, FeedItem item, EventTrackerInterface eventTracker) {
        if (item == null || TextUtils.isEmpty(item.getMediaLink())) {
            return null;
        }

        // The same link always gives the same name, so downloading an episode again overwrites its
        // record with percent -1 and reuses the same path.
        String fileName = getFileName(item.getMediaLink());
        File file = new File(getDownloadDirectory(), fileName);
        Download download = new Download(fileName, file.getAbsolutePath(), item.getTitle(),
                item.getMediaLink(), -1);
        // The record must exist before the service starts, because DownloadService looks the
        // download up only by this file name.
        if (!save(download)) {
            return null;
        }

        // If this file is already downloading, the service ignores the repeated request.
        _context.startService(DownloadService.createDownloadIntent(_context, download));

        // The label is the number of records stored now, counting the new one: with two earlier
        // downloads it is "3".
        if (eventTracker != null) {
            eventTracker.logEvent(EventTrackerInterface.EventType.DOWNLOAD_CLICK,
                    String.valueOf(_preferences.getAll().size()));
        }
        Log.d(TAG, "Downloading " + item.getMediaLink() + " of " + (feature != null ? feature.getName() : null));
        return download;
    }

    /** Removes the file (and any partial file) and the record, then broadcasts the deletion. */
    public void deleteDownload(String fileName) {
        // Without a record there are no files to find, but the key is still removed and the
        // deletion is still broadcast.
        Download download = getDownload(fileName);
        if (download != null) {
            File file = new File(download.filePath);
            if (file.exists() && !file.delete()) {
                Log.w(TAG, "Could not delete " + file);
            }
            // An unfinished download can leave a partial file beside the target.
            File partial = DownloadService.getPartialFile(file);
            if (partial.exists() && !partial.delete()) {
                Log.w(TAG, "Could not delete " + partial);
            }
        }
        _preferences.edit().remove(fileName).apply();

        LocalBroadcastManager.getInstance(_context).sendBroadcast(
                new Intent(ACTION_DOWNLOAD_DELETED).putExtra(EXTRA_DOWNLOAD_FILENAME, fileName));
    }

    public boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    public boolean isStorageAvailable() {
        File directory = getDownloadDirectory();
        // Creates the directory if it is missing; false when it cannot be created or written.
        return (directory.isDirectory() || directory.mkdirs()) && directory.canWrite();
    }

    /** Records live in shared preferences, so nothing stays open; kept for callers that release it. */
    public void close() {
    }

    /**
     * Called by DownloadService. A record deleted in the meantime is not re-created, so a late
     * progress report cannot bring a removed download back.
     */
    void setPercent(String fileName, int percent) {
        Download download = getDownload(fileName);
        if (download != null) {
            download.percent = percent;
            save(download);
        }
    }

    /**
     * Returns false only when building the JSON fails; apply writes to disk asynchronously, but
     * reads in this process see the new value at once.
     */
    private boolean save(Download download) {
        try {
            _preferences.edit().putString(download.fileName, download.toJson().toString()).apply();
            return true;
        } catch (JSONException e) {
            Log.w(TAG, "Could not record " + download.fileName, e);
            return false;
        }
    }

    private File getDownloadDirectory() {
        // getExternalFilesDir returns null when external storage is unavailable; internal app
        // storage is used then.
        File base = _context.getExternalFilesDir(null);
        return new File(base != null ? base : _context.getFilesDir(), "downloads");
    }

    /**
     * A name that stays the same for the same media link: a hash of the link plus the link's file
     * extension ("http://x/ep1.mp3" gives something like "a1b2c3d4.mp3").
     */
    static String getFileName(String mediaLink) {
        String extension = "";
        String last = Uri.parse(mediaLink).getLastPathSegment();
        if (last != null && last.lastIndexOf('.') > 0) {
            extension = last.substring(last.lastIndexOf('.')).replaceAll("[^.A-Za-z0-9]", "");
        }
        // A negative hash gives eight hex digits; a hash of -1, for example, gives "ffffffff".
        return Integer.toHexString(mediaLink.hashCode()) + extension;
    }
}

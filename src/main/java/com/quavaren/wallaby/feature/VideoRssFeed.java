/*
 * Adds video behaviour to the RSS feed feature. It picks a feed format from the "video_options"
 * settings and supplies a video fragment for display. For the YouTube JSON format it builds its
 * own request, whose listener stores the parsed items in the list cache before passing them on.
 * The format is resolved lazily and kept in _fileType, so getFeedRequest and any other caller
 * share one decision. Static helpers read and write a global auto-play flag in shared preferences.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.google.gson.JsonObject;
import com.quavaren.volley.QuavaRenRetryPolicy;
import com.quavaren.wallaby.VideoRssFeedFragment;
import com.quavaren.wallaby.YouTubeJsonRequest;
import com.quavaren.wallaby.data.FeedItem;

import java.util.List;

@SuppressLint("ParcelCreator")
public class VideoRssFeed extends RssFeed {
    public enum FileType { NORMAL, YOUTUBE, YOUTUBE_JSON };

    /**
     * Returns false when the key was never written; the key is the same one
     * setVideoAutoPlayEnabled writes.
     */
    public static boolean isVideoAutoPlayEnabled(SharedPreferences pref) {
        return pref.getBoolean("com.quavaren.wallaby.VideoActivity.AUTO_PLAY", false);
    }

    public static void setVideoAutoPlayEnabled(SharedPreferences pref, boolean enable) {
        // apply() saves asynchronously, so the caller is not blocked by the disk write.
        pref.edit().putBoolean("com.quavaren.wallaby.VideoActivity.AUTO_PLAY", enable).apply();
    }

    /**
     * Stays null until getFileType first runs, then holds the cached format.
     */
    protected FileType _fileType;

    public VideoRssFeed(int id, String name, DisplayType displayType, String image, List<String> deepLinks, String userLevel, int order, DetailDisplayType detailDisplayType, int parent, JsonObject settings) {
        super(id, name, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);
    }

    @Override
    protected Fragment createContentFragment(boolean isInScroller) {
        return VideoRssFeedFragment.newInstance(this, isInScroller);
    }

    @Override
    public Request<?> getFeedRequest(int page, Response.Listener<List<FeedItem>> listener, Response.ErrorListener errorListener) {
        // Only YOUTUBE_JSON gets a custom request; NORMAL and YOUTUBE use the RssFeed request
        // unchanged.
        if (getFileType() == FileType.YOUTUBE_JSON) {
            Request<List<FeedItem>> req = new YouTubeJsonRequest(_feed, page, new ListenerWrapper(listener), errorListener);
            req.setRetryPolicy(new QuavaRenRetryPolicy());
            return req;
        } else {
            return super.getFeedRequest(page, listener, errorListener);
        }
    }

    public FileType getFileType() {
        // Resolved only once, so later changes to the settings are not seen after the first call.
        if (_fileType == null) {
            JsonObject videoOptions = getSettingObject("video_options");
            if (videoOptions != null) {
                // Maps 1 to YOUTUBE and 2 to YOUTUBE_JSON; 0 and any other number, such as 7, fall
                // through to NORMAL.
                switch (getSettingInt("file_type", videoOptions)) {

                    case 1:
                        _fileType = FileType.YOUTUBE;
                        break;
                    case 2:
                        _fileType = FileType.YOUTUBE_JSON;
                        break;
                    case 0:
                    default:
                        _fileType = FileType.NORMAL;
                }
            } else {
                _fileType = FileType.NORMAL;
            }
        }
        return _fileType;
    }

    private class ListenerWrapper implements Response.Listener<List<FeedItem>> {
        private final Response.Listener<List<FeedItem>> _listener;

        public ListenerWrapper(Response.Listener<List<FeedItem>> listener) {
            _listener = listener;
        }

        @Override
        public void onResponse(List<FeedItem> response) {
            // The list is cached under this feature's id before forwarding, so the listener can
            // already find it in the cache.
            putCachedList(_id, response);
            _listener.onResponse(response);
        }
    }
}

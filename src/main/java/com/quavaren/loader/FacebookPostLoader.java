/*
 * Fetches recent posts for a list of page or profile handles from the Facebook Graph API in one
 * batched call on the loader's background thread, and returns them merged, sorted and capped at a
 * limit. loadInBackground builds one name lookup per handle followed by one feed request per
 * handle, then walks the responses by index: the first block fills the handle info map and the
 * rest yield posts. getHandleInfoMap exposes that map, so it holds entries only after a load has
 * run, and only for handles whose lookup succeeded.
 */
package com.quavaren.loader;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.quavaren.wallaby.data.FacebookPost;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookPostLoader extends CompleteAsyncTaskLoader<ArrayList<FacebookPost>> {

    public static class FacebookHandleInfo {
        public final String name;
        public final boolean canPost;

        public FacebookHandleInfo(String name, boolean canPost) {
            this.name = name;
            this.canPost = canPost;
        }
    }

    private static final String TAG = FacebookPostLoader.class.getSimpleName();

    private final List<String> _handles;
    private final HashMap<String, FacebookHandleInfo> _handleInfoMap;
    private final AccessToken _accessToken;
    private final int _limit;

    public FacebookPostLoader(Context context, List<String> handles, AccessToken accessToken, int limit) {
        super(context);
        _handles = handles;
        _accessToken = accessToken;
        // A limit of 0 means the default of 20; the same value caps each feed request and the
        // merged result.
        _limit = (limit != 0) ? limit : 20;
        _handleInfoMap = new HashMap<>(handles.size());
    }

    @Override
    public ArrayList<FacebookPost> loadInBackground() {
        ArrayList<GraphRequest> requests = new ArrayList<>(_handles.size() * 2);

        Bundle nameBundle = new Bundle(1);
        nameBundle.putString("fields", "name,can_post");
        for (String handle : _handles) {
            requests.add(new GraphRequest(_accessToken, '/' + handle, nameBundle, HttpMethod.GET));
        }

        Bundle postsBundle = new Bundle(2);
        postsBundle.putInt("limit", _limit);
        postsBundle.putString("fields", "from,message,description,story,picture,link,type,created_time,likes,comments{from,message,created_time,can_remove},shares");
        for (String handle : _handles) {
            requests.add(new GraphRequest(_accessToken, '/' + handle + "/posts", postsBundle, HttpMethod.GET));
        }

        // The index split below assumes responses come back in request order: with 3 handles,
        // indices 0 to 2 are name lookups and 3 to 5 are feeds.
        List<GraphResponse> responses = GraphRequest.executeBatchAndWait(requests);
        ArrayList<FacebookPost> posts = new ArrayList<>(_limit * _handles.size());
        for (int i = 0; i < responses.size(); i++) {
            GraphResponse response = responses.get(i);
            FacebookRequestError error = response.getError();
            // A failed request is only logged; its handle gets no info entry or contributes no
            // posts, and the other responses are still processed.
            if (error != null) {
                Log.e(TAG, "Error With Facebook Request: " + error.getErrorMessage());
            } else if (i < _handles.size()) {
                JSONObject object = response.getJSONObject();
                try {
                    // A missing name throws and leaves the handle out of the map, while a missing
                    // can_post counts as true.
                    FacebookHandleInfo info = new FacebookHandleInfo(object.getString("name"), object.optBoolean("can_post", true));
                    _handleInfoMap.put(_handles.get(i), info);
                } catch (JSONException e) {
                    Log.e(TAG, "Exception parsing handle object: " + e.getMessage(), e);
                }
            } else {
                JSONObject object = response.getJSONObject();
                try {
                    // A response without a data array loses that whole feed, while a single post
                    // that fails to parse is skipped and the rest of its feed is kept.
                    JSONArray data = object.getJSONArray("data");
                    for (int j = 0; j < data.length(); j++) {
                        try {
                            posts.add(new FacebookPost(data.getJSONObject(j)));
                        } catch (JSONException e) {
                            Log.e(TAG, "Exception parsing object: " + e.getMessage(), e);
                        }
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "Exception parsing response: " + e.getMessage(), e);
                }
            }
        }

        // Sorting uses FacebookPost's natural ordering before trimming, so with a limit of 20 and
        // 3 handles up to 60 posts are merged and only the first 20 in that order are kept.
        Collections.sort(posts);
        if (posts.size() > _limit) {
            posts.subList(_limit, posts.size()).clear();
        }

        return posts;
    }

    public HashMap<String, FacebookHandleInfo> getHandleInfoMap() {
        return _handleInfoMap;
    }
}

/*
 * Fetches each configured handle's recent posts through Volley, merges them newest first and shows
 * them in a list. When the fragment sits in a scroller it builds no view and hands the filled
 * adapter to the ready listener instead. load may first buy an application-only bearer token with
 * TokenRequest, cached per consumer key in a static map; loadTimelines then sends one
 * TimelineRequest per handle. _pending counts the unanswered requests, and onTimelineDone merges
 * _loading into the adapter only after the last one answers. onStart loads when the adapter is
 * empty and no load is running, and onStop cancels every request tagged with this fragment.
 */
package com.quavaren.wallaby;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.api.Api;
import com.quavaren.wallaby.api.Twitter;
import com.quavaren.wallaby.feature.DateAdapterInterface;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.quavaren.wallaby.feature.ListFeatureInterface;
import com.quavaren.wallaby.feature.TwitterPosts;
import com.jacobsmedia.view.AlertDialogFragment;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The newest posts of the feature's handles, merged newest first. Inside a scrolling container it
 * has no view and hands its adapter over instead.
 */
public class TwitterPostListFragment extends Fragment implements ListFeatureInterface,
        AdapterView.OnItemClickListener {

    private static final String TAG = TwitterPostListFragment.class.getSimpleName();
    /**
     * Handles, hashtags and links are drawn in the link colour.
     */
    private static final Pattern HIGHLIGHT = Pattern.compile("[@#]\\w+|" + Patterns.WEB_URL.pattern());

    /**
     * The application-only bearer token, per consumer key, shared by every list.
     */
    private static final Map<String, String> __bearerTokens = new HashMap<>();

    /**
     * Spelled as the feature calls it.
     */
    public static TwitterPostListFragment newInstance(TwitterPosts feature, boolean isInScroller) {
        TwitterPostListFragment fragment = new TwitterPostListFragment();
        // Both keys are read back in onAttach, where a missing feature throws.
        Bundle args = new Bundle(2);
        args.putParcelable("com.quavaren.wallaby.FEATURE", feature);
        args.putBoolean("com.quavaren.wallaby.IS_IN_SCROLLER", isInScroller);
        fragment.setArguments(args);
        return fragment;
    }

    private TwitterPosts _feature;
    private boolean _isInScroller;
    private VolleyProvider _volleyProvider;
    private FeatureSupportInterface _featureSupport;
    private Twitter _twitter;
    private ListFeatureInterface.OnListFeatureReadyListener _readyListener;
    private PostAdapter _adapter;
    /**
     * True from load until onTimelineDone or onStop. It keeps onStart from starting a second load,
     * and it makes onCreateView show the spinner.
     */
    private boolean _isLoading;
    /**
     * Timeline requests still unanswered in the current load. Each answer or error takes one away
     * in onTimelineDone.
     */
    private int _pending;
    /**
     * Collects posts from every handle of the current load until the last answer merges them.
     */
    private List<Tweet> _loading;

    /**
     * These exist only while a view does. They stay null in a scroller, which makes showProgress
     * do nothing.
     */
    private View _progress;
    private TextView _empty;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The hosting context must implement both VolleyProvider and FeatureSupportInterface, or
        // these casts throw ClassCastException.
        _volleyProvider = (VolleyProvider) context;
        _featureSupport = (FeatureSupportInterface) context;
        Bundle args = getArguments();
        _feature = args.getParcelable("com.quavaren.wallaby.FEATURE");
        _isInScroller = args.getBoolean("com.quavaren.wallaby.IS_IN_SCROLLER");
        if (_feature == null) {
            throw new IllegalStateException("Missing required argument com.quavaren.wallaby.FEATURE");
        }
        Api api = _featureSupport.getApiOfType(Api.ApiType.TWITTER);
        // Any other kind of api, or none, leaves _twitter null. load then skips the token and
        // sends the timeline requests without authorization.
        _twitter = api instanceof Twitter ? (Twitter) api : null;
        // Created once and kept across re-attachment, so already loaded posts survive and onStart
        // does not reload them.
        if (_adapter == null) {
            _adapter = new PostAdapter(context);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (_isInScroller) {
            // No view in a scroller: once loaded, the adapter is handed over through the ready
            // listener.
            return null;
        }
        View view = inflater.inflate(R.layout.fragment_twitter_posts, container, false);
        FeatureColors colors = _feature.getColors();
        int foreground = colors.getForeground();
        view.setBackgroundColor(colors.getBackground());

        TextView header = (TextView) view.findViewById(R.id.twitterHeader);
        if (_feature.showTitle()) {
            header.setText(_feature.getName());
            header.setTextColor(colors.getHeader());
        } else {
            header.setVisibility(View.GONE);
        }

        Button compose = (Button) view.findViewById(R.id.twitterCompose);
        if (_feature.hasPosting()) {
            compose.setTextColor(colors.getButtonText());
            compose.setBackgroundDrawable(colors.getButtonBackgroundDrawable());
            compose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    compose();
                }
            });
        } else {
            compose.setVisibility(View.GONE);
        }

        ListView list = (ListView) view.findViewById(R.id.twitterList);
        list.setDivider(FeatureColors.createDividerDrawable(getResources(), foreground,
                FeatureColors.ImagePosition.NONE));
        list.setDividerHeight(getResources().getDimensionPixelSize(R.dimen.list_divider_height));
        list.setAdapter(_adapter);
        list.setOnItemClickListener(this);
        _progress = view.findViewById(R.id.twitterProgress);
        _empty = (TextView) view.findViewById(R.id.twitterEmpty);
        _empty.setTextColor(foreground);
        // Until the first load finishes the adapter is empty, so the spinner is shown rather than
        // the empty text.
        showProgress(_isLoading || _adapter.isEmpty());
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Loads only when nothing is shown yet and no load is running.
        if (_adapter.isEmpty() && !_isLoading) {
            load();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Requests cancelled here deliver nothing, so _isLoading is cleared to let the next
        // onStart start over while the list is still empty.
        _volleyProvider.getRequestQueue().cancelAll(this);
        _isLoading = false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        _progress = null;
        _empty = null;
    }

    @Override
    public void setOnListFeatureReadyListener(OnListFeatureReadyListener listener) {
        _readyListener = listener;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Forwards to onListItemClick, which does not use the ListView argument, so null is
        // passed.
        onListItemClick(null, view, position, id);
    }

    /**
     * Opens the post's page as the feature's content display type says; NONE opens nothing.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Tweet tweet = _adapter.getItem(position);
        // The link is the web address plus /screenName/status/id, with both parts uri-encoded.
        String link = getString(R.string.twitter_web_url) + "/" + Uri.encode(tweet.screenName) +
                "/status/" + Uri.encode(tweet.id);
        Feature.DetailDisplayType type = _feature.getContentDisplayType();
        // A missing display type is treated like NONE.
        if (type == null || type == Feature.DetailDisplayType.NONE) {
            return;
        }
        if (type == Feature.DetailDisplayType.EXTERNAL) {
            startExternal(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        } else {
            FeatureColors colors = _feature.getColors();
            // Any other display type shows the page inside the app in a WebLinkFragment, in the
            // feature's colours.
            _featureSupport.showFeatureContentFragment(_feature, type,
                    WebLinkFragment.newInstance(link, colors.getBackground(), colors.getForeground()));
        }
    }

    /**
     * Lets the user write a post to the first handle with any app that takes text.
     */
    private void compose() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        List<String> handles = _feature.getHandles();
        // The text is prefilled as an @ plus the first handle and a space, but only when that
        // handle is non-empty; otherwise the composer starts blank.
        if (!handles.isEmpty() && !TextUtils.isEmpty(handles.get(0))) {
            intent.putExtra(Intent.EXTRA_TEXT, "@" + handles.get(0) + " ");
        }
        startExternal(Intent.createChooser(intent, getString(R.string.screens_twitter_compose)));
    }

    private void startExternal(Intent intent) {
        // resolveActivity returns null when no installed app takes the intent. startActivity would
        // then throw, so an alert is shown instead.
        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivity(intent);
        } else {
            AlertDialogFragment.newInstance(R.string.screens_no_activity, false)
                    .show(getChildFragmentManager(), "alert");
        }
    }

    private void showProgress(boolean loading) {
        // _progress is null without a view. The empty text appears only once loading has ended
        // with no posts.
        if (_progress != null) {
            _progress.setVisibility(loading ? View.VISIBLE : View.GONE);
            _empty.setVisibility(!loading && _adapter.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Gets a bearer token first when the Twitter api has keys and none is known yet.
     */
    private void load() {
        _isLoading = true;
        showProgress(true);
        // Without both a consumer key and a secret, timelines are requested with no Authorization
        // header.
        final String key = _twitter != null ? _twitter.getConsumerKey() : null;
        final String secret = _twitter != null ? _twitter.getConsumerSecret() : null;
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(secret)) {
            loadTimelines(null);
            return;
        }
        synchronized (__bearerTokens) {
            // A token cached by any fragment for this key is reused, and no token request is sent.
            if (__bearerTokens.containsKey(key)) {
                loadTimelines(__bearerTokens.get(key));
                return;
            }
        }
        TokenRequest request = new TokenRequest(getString(R.string.twitter_api_url), key, secret,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String token) {
                        synchronized (__bearerTokens) {
                            // Stored before use, so later loads with the same key skip the token
                            // request.
                            __bearerTokens.put(key, token);
                        }
                        loadTimelines(token);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "Unable to get a bearer token: " + error.getMessage(), error);
                        // A failed token request still loads the timelines, just without a token.
                        loadTimelines(null);
                    }
                });
        // The tag lets onStop cancel this request together with the timeline requests.
        request.setTag(this);
        _volleyProvider.getRequestQueue().add(request);
    }

    private void loadTimelines(String bearerToken) {
        // A fresh list and counter for each load. The callbacks below read these fields when they
        // run, not when they were created.
        _loading = new ArrayList<>();
        _pending = 0;
        String base = getString(R.string.twitter_api_url);
        // A limit of zero or less asks for 20 posts per handle.
        int count = _feature.getLimit() > 0 ? _feature.getLimit() : 20;
        for (String handle : _feature.getHandles()) {
            if (TextUtils.isEmpty(handle)) {
                continue;
            }
            // A leading @ is stripped from the handle, and the server is asked to exclude replies
            // unless the feature shows them.
            String url = Uri.parse(base + "/statuses/user_timeline.json").buildUpon()
                    .appendQueryParameter("screen_name", handle.startsWith("@") ? handle.substring(1) : handle)
                    .appendQueryParameter("exclude_replies", String.valueOf(!_feature.showReplies()))
                    .appendQueryParameter("count", String.valueOf(count))
                    .build().toString();
            TimelineRequest request = new TimelineRequest(url, bearerToken, new Response.Listener<List<Tweet>>() {
                @Override
                public void onResponse(List<Tweet> response) {
                    _loading.addAll(response);
                    onTimelineDone();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e(TAG, "Error loading posts: " + error.getMessage(), error);
                    // A refused token is dropped, so the next load asks for a new one.
                    if (error.networkResponse != null && error.networkResponse.statusCode == 401 && _twitter != null) {
                        synchronized (__bearerTokens) {
                            __bearerTokens.remove(_twitter.getConsumerKey());
                        }
                    }
                    onTimelineDone();
                }
            });
            request.setTag(this);
            // Each queued request adds one here; its answer or its error takes one away in
            // onTimelineDone.
            _pending++;
            _volleyProvider.getRequestQueue().add(request);
        }
        // With no usable handle nothing was queued. Calling onTimelineDone directly takes _pending
        // from 0 to -1, which is not above 0, so an empty list is shown and loading ends.
        if (_pending == 0) {
            onTimelineDone();
        }
    }

    /**
     * Once every handle has answered: replies dropped unless wanted, newest first, up to the
     * limit (0 = all).
     */
    private void onTimelineDone() {
        // Example: with two handles _pending is 2. The first answer takes it to 1 and returns; the
        // second takes it to 0 and merges. An error counts as an answer, so one failing handle
        // does not hold back the others.
        if (--_pending > 0) {
            return;
        }
        List<Tweet> tweets = new ArrayList<>(_loading.size());
        for (Tweet tweet : _loading) {
            // Replies are filtered again on the client, using in_reply_to_status_id_str, on top of
            // the exclude_replies query.
            if (_feature.showReplies() || !tweet.isReply) {
                tweets.add(tweet);
            }
        }
        // Tweet.compareTo orders newest first.
        Collections.sort(tweets);
        int limit = _feature.getLimit();
        if (limit > 0 && tweets.size() > limit) {
            // The limit applies to the merged list: limit 5 with two handles returning 5 each
            // keeps the newest 5 of 10. The sublist is copied, so the adapter holds no view into
            // the larger list.
            tweets = new ArrayList<>(tweets.subList(0, limit));
        }
        _isLoading = false;
        _adapter.setItems(tweets);
        showProgress(false);

        // The listener is told once and then cleared, so a later reload does not hand the adapter
        // over again.
        if (_isInScroller && _readyListener != null) {
            _readyListener.onListFeatureReady(this, _feature, _adapter);
            _readyListener = null;
        }
    }

    /**
     * One post: id_str, created_at, text, user{screen_name, name, profile_image_url} and
     * in_reply_to_status_id_str.
     */
    static class Tweet implements Comparable<Tweet> {
        final String id;
        final Date date;
        final String text;
        final String screenName;
        final String name;
        final String imageLink;
        final boolean isReply;

        /**
         * id_str, created_at, user and its screen_name are required, and throw JSONException when
         * missing. text falls back to empty, name to the screen name and the image link to null.
         */
        Tweet(JSONObject object, SimpleDateFormat format) throws JSONException, ParseException {
            id = object.getString("id_str");
            // A created_at in another format throws ParseException, which makes TimelineRequest
            // skip the post.
            date = format.parse(object.getString("created_at"));
            text = object.optString("text");
            JSONObject user = object.getJSONObject("user");
            screenName = user.getString("screen_name");
            name = user.optString("name", screenName);
            imageLink = user.optString("profile_image_url", null);
            // isNull is true for a missing key as well as for a JSON null, so a post counts as a
            // reply only when the field holds a non-empty value.
            isReply = !object.isNull("in_reply_to_status_id_str") &&
                    !TextUtils.isEmpty(object.optString("in_reply_to_status_id_str"));
        }

        @Override
        public int compareTo(Tweet another) {
            // The arguments are reversed so that later dates sort first: a post at 11:00 comes
            // before one at 10:00.
            return another.date.compareTo(date);
        }
    }

    static class TimelineRequest extends Request<List<Tweet>> {
        private final String _bearerToken;
        private final Response.Listener<List<Tweet>> _listener;

        TimelineRequest(String url, String bearerToken, Response.Listener<List<Tweet>> listener,
                        Response.ErrorListener errorListener) {
            super(Method.GET, url, errorListener);
            _bearerToken = bearerToken;
            _listener = listener;
        }

        @Override
        public Map<String, String> getHeaders() throws AuthFailureError {
            Map<String, String> headers = new HashMap<>(2);
            // Without a token the request goes out with no Authorization header.
            if (_bearerToken != null) {
                headers.put("Authorization", "Bearer " + _bearerToken);
            }
            return headers;
        }

        @Override
        protected Response<List<Tweet>> parseNetworkResponse(NetworkResponse response) {
            try {
                // The charset comes from the response's Content-Type header, falling back to
                // UTF-8.
                String json = new String(response.data, Charset.forName(HttpHeaderParser.parseCharset(response.headers, "UTF-8")));
                JSONArray array = new JSONArray(json);
                // Locale.US makes the English day and month names parse whatever the device's
                // locale. One format is created per response and shared by all its posts.
                SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
                List<Tweet> tweets = new ArrayList<>(array.length());
                for (int i = 0; i < array.length(); i++) {
                    try {
                        // An unreadable post is logged and skipped rather than failing the whole
                        // timeline.
                        tweets.add(new Tweet(array.getJSONObject(i), format));
                    } catch (JSONException | ParseException e) {
                        Log.w(TAG, "Skipping unreadable post: " + e.getMessage());
                    }
                }
                // Passing the parsed cache headers lets Volley cache the timeline as the response
                // allows.
                return Response.success(tweets, HttpHeaderParser.parseCacheHeaders(response));
            } catch (JSONException e) {
                // A body that is not a JSON array fails the request, which then reaches
                // onErrorResponse.
                return Response.error(new ParseError(e));
            }
        }

        @Override
        protected void deliverResponse(List<Tweet> response) {
            _listener.onResponse(response);
        }
    }

    /**
     * Application-only authentication: the consumer key and secret buy a bearer token.
     */
    static class TokenRequest extends Request<String> {
        private final String _credentials;
        private final Response.Listener<String> _listener;

        TokenRequest(String base, String key, String secret, Response.Listener<String> listener,
                     Response.ErrorListener errorListener) {
            super(Method.POST, base + "/oauth2/token", errorListener);
            String credentials;
            try {
                // Key and secret are each URL-encoded, joined with a colon and then Base64-encoded
                // for the Basic header. NO_WRAP keeps line breaks out of the header value.
                credentials = URLEncoder.encode(key, "UTF-8") + ":" + URLEncoder.encode(secret, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                // Java always supports UTF-8, so this branch only satisfies the checked exception.
                credentials = key + ":" + secret;
            }
            _credentials = Base64.encodeToString(credentials.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);
            _listener = listener;
        }

        @Override
        public Map<String, String> getHeaders() throws AuthFailureError {
            Map<String, String> headers = new HashMap<>(2);
            headers.put("Authorization", "Basic " + _credentials);
            return headers;
        }

        @Override
        public String getBodyContentType() {
            return "application/x-www-form-urlencoded;charset=UTF-8";
        }

        @Override
        public byte[] getBody() throws AuthFailureError {
            return "grant_type=client_credentials".getBytes(Charset.forName("UTF-8"));
        }

        @Override
        protected Response<String> parseNetworkResponse(NetworkResponse response) {
            try {
                JSONObject object = new JSONObject(new String(response.data, Charset.forName("UTF-8")));
                // Any token_type other than bearer, compared ignoring case, becomes a parse error,
                // so nothing is cached for it.
                if (!"bearer".equalsIgnoreCase(object.optString("token_type"))) {
                    return Response.error(new ParseError(new JSONException("Not a bearer token")));
                }
                // A null cache entry keeps Volley from caching the token response.
                return Response.success(object.getString("access_token"), null);
            } catch (JSONException e) {
                return Response.error(new ParseError(e));
            }
        }

        @Override
        protected void deliverResponse(String response) {
            _listener.onResponse(response);
        }
    }

    private class PostAdapter extends BaseAdapter implements DateAdapterInterface {

        private final LayoutInflater _inflater;
        /**
         * Starts empty, so getCount and isEmpty work before the first load.
         */
        private List<Tweet> _items = new ArrayList<>(0);

        PostAdapter(Context context) {
            _inflater = LayoutInflater.from(context);
        }

        void setItems(List<Tweet> items) {
            // Replaces the whole list and redraws; onTimelineDone always passes a newly built
            // list.
            _items = items;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return _items.size();
        }

        @Override
        public Tweet getItem(int position) {
            return _items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions double as ids, so an id names a different post after a reload.
            return position;
        }

        @Override
        public Date getDateForItem(int position) {
            return _items.get(position).date;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row has every field set again below, so nothing from an earlier post
            // remains.
            if (convertView == null) {
                convertView = _inflater.inflate(R.layout.twitter_post_item, parent, false);
            }
            Tweet tweet = getItem(position);
            int foreground = _feature.getColors().getForeground();

            NetworkImageView avatar = (NetworkImageView) convertView.findViewById(R.id.twitterPostAvatar);
            // Empty links are passed as null.
            avatar.setImageUrl(TextUtils.isEmpty(tweet.imageLink) ? null : tweet.imageLink,
                    _volleyProvider.getImageLoader());

            TextView name = (TextView) convertView.findViewById(R.id.twitterPostName);
            name.setTextColor(foreground);
            name.setText(getString(R.string.screens_twitter_name_format, tweet.name, tweet.screenName));

            ImageView bird = (ImageView) convertView.findViewById(R.id.twitterPostBird);
            // SRC_IN tints the bird icon's opaque pixels with the feature's bird colour.
            bird.setColorFilter(_feature.getBirdColor(), PorterDuff.Mode.SRC_IN);

            TextView text = (TextView) convertView.findViewById(R.id.twitterPostText);
            text.setTextColor(foreground);
            SpannableString spannable = new SpannableString(tweet.text);
            Matcher matcher = HIGHLIGHT.matcher(tweet.text);
            // Each match of HIGHLIGHT gets its own span. The spans only colour text and do not
            // make it clickable.
            while (matcher.find()) {
                spannable.setSpan(new ForegroundColorSpan(_feature.getLinkColor()), matcher.start(),
                        matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            text.setText(spannable);

            TextView time = (TextView) convertView.findViewById(R.id.twitterPostTime);
            time.setTextColor(foreground);
            // Shows a relative time such as 5 minutes ago, with minutes as the smallest unit.
            time.setText(DateUtils.getRelativeTimeSpanString(tweet.date.getTime(),
                    System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS));
            return convertView;
        }
    }
}

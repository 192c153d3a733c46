/*
 * Lists the posts of a FacebookPosts feature's handles in a ListView themed with the feature's
 * colours. onAttach chooses the token: an app token from the Facebook api when both its app id and
 * client token are set, otherwise the current user's token. onActivityCreated either shows a
 * not-configured message or starts the loader. onLoadFinished fills the adapter and switches
 * between the list and the empty message. The view fields are cleared in onDestroyView, and the
 * loader callbacks check _adapter, so a result that arrives with no view is dropped.
 */
package com.quavaren.wallaby;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.quavaren.loader.FacebookPostLoader;
import com.quavaren.wallaby.api.Api;
import com.quavaren.wallaby.api.Facebook;
import com.quavaren.wallaby.data.FacebookPost;
import com.quavaren.wallaby.feature.FacebookPosts;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureSupportInterface;

import java.util.ArrayList;

/**
 * The posts of a FacebookPosts feature, loaded by FacebookPostLoader with the app's token (the
 * Facebook api's "app_id|client_token"), newest first. Tapping a post with a link opens it.
 */
public class FacebookPostsFragment extends Fragment
        implements LoaderManager.LoaderCallbacks<ArrayList<FacebookPost>>, AdapterView.OnItemClickListener {

    /**
     * The feature travels in the arguments under the key onAttach reads.
     */
    public static FacebookPostsFragment newInstance(FacebookPosts feature) {
        FacebookPostsFragment fragment = new FacebookPostsFragment();
        Bundle args = new Bundle(1);
        args.putParcelable("com.quavaren.wallaby.FEATURE", feature);
        fragment.setArguments(args);
        return fragment;
    }

    private FacebookPosts _feature;
    private AccessToken _accessToken;
    private PostAdapter _adapter;
    private ListView _list;
    private ProgressBar _progress;
    private TextView _empty;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        _feature = getArguments().getParcelable("com.quavaren.wallaby.FEATURE");

        // A host that is not a FeatureSupportInterface gets a null api and falls through to the
        // current user's token.
        Api api = context instanceof FeatureSupportInterface
                ? ((FeatureSupportInterface) context).getApiOfType(Api.ApiType.FACEBOOK) : null;
        if (api instanceof Facebook && !TextUtils.isEmpty(((Facebook) api).getAppId())
                && !TextUtils.isEmpty(((Facebook) api).getClientToken())) {
            Facebook facebook = (Facebook) api;
            // The token string joins the two values with a bar, for example "123|abc".
            _accessToken = new AccessToken(facebook.getAppId() + '|' + facebook.getClientToken(),
                    facebook.getAppId(), null);
        } else {
            // Null when no user token is available; onActivityCreated then shows the
            // not-configured message.
            _accessToken = AccessToken.getCurrentAccessToken();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_facebook_posts, container, false);
        FeatureColors colors = _feature.getColors();
        view.setBackgroundColor(colors.getBackground());

        TextView title = (TextView) view.findViewById(R.id.facebookPostsTitle);
        if (_feature.showTitle()) {
            title.setText(_feature.getName());
            title.setTextColor(colors.getHeader());
        } else {
            title.setVisibility(View.GONE);
        }

        _list = (ListView) view.findViewById(R.id.facebookPostsList);
        _progress = (ProgressBar) view.findViewById(R.id.facebookPostsProgress);
        _empty = (TextView) view.findViewById(R.id.facebookPostsEmpty);
        _empty.setTextColor(colors.getForeground());
        // Dividers are drawn in the foreground colour, one pixel high.
        _list.setDivider(FeatureColors.createDividerDrawable(getResources(), colors.getForeground(),
                FeatureColors.ImagePosition.NONE));
        _list.setDividerHeight(1);
        _adapter = new PostAdapter(inflater.getContext(), colors.getForeground());
        _list.setAdapter(_adapter);
        _list.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loading needs both a token and at least one handle; either missing gives the
        // not-configured message.
        if (_accessToken == null || _feature.getHandles().isEmpty()) {
            showEmpty(R.string.feature_facebook_posts_not_configured);
        } else {
            _progress.setVisibility(View.VISIBLE);
            // initLoader reuses an existing loader with id 0, for example after a configuration
            // change, and delivers its last result again instead of fetching anew.
            getLoaderManager().initLoader(0, null, this);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        _list = null;
        _progress = null;
        _empty = null;
        _adapter = null;
    }

    @NonNull
    @Override
    public Loader<ArrayList<FacebookPost>> onCreateLoader(int id, Bundle args) {
        return new FacebookPostLoader(getActivity(), _feature.getHandles(), _accessToken, _feature.getLimit());
    }

    @Override
    public void onLoadFinished(@NonNull Loader<ArrayList<FacebookPost>> loader, ArrayList<FacebookPost> data) {
        // The view may be gone by the time results arrive; then they are ignored.
        if (_adapter == null) {
            return;
        }
        _progress.setVisibility(View.GONE);
        _adapter.clear();
        // A null result is treated as no posts and shows the empty message.
        if (data != null) {
            _adapter.addAll(data);
        }
        if (_adapter.isEmpty()) {
            showEmpty(R.string.feature_facebook_posts_empty);
        } else {
            _empty.setVisibility(View.GONE);
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<ArrayList<FacebookPost>> loader) {
        if (_adapter != null) {
            _adapter.clear();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String link = _adapter.getItem(position).getLink();
        if (!TextUtils.isEmpty(link)) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            // Without a matching app the tap is ignored, which avoids ActivityNotFoundException.
            if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                startActivity(intent);
            }
        }
    }

    private void showEmpty(int message) {
        _progress.setVisibility(View.GONE);
        _empty.setText(message);
        _empty.setVisibility(View.VISIBLE);
    }

    /**
     * The resource id is 0 because getView inflates its own row layout.
     */
    private static class PostAdapter extends ArrayAdapter<FacebookPost> {
        private final LayoutInflater _inflater;
        private final int _foreground;

        PostAdapter(Context context, int foreground) {
            super(context, 0, new ArrayList<FacebookPost>());
            _inflater = LayoutInflater.from(context);
            _foreground = foreground;
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            // Recycled rows are reused, and every field is set again below, so no stale text
            // carries over.
            if (convertView == null) {
                convertView = _inflater.inflate(R.layout.facebook_post_item, parent, false);
            }
            FacebookPost post = getItem(position);
            TextView name = (TextView) convertView.findViewById(R.id.facebookPostName);
            TextView date = (TextView) convertView.findViewById(R.id.facebookPostDate);
            TextView message = (TextView) convertView.findViewById(R.id.facebookPostMessage);
            name.setText(post.getUserName());
            // Shows a relative time such as "3 hours ago"; a post without a date leaves the field
            // blank.
            date.setText(post.getDate() != null ? DateUtils.getRelativeTimeSpanString(post.getDate().getTime()) : null);
            message.setText(post.getMessage());
            name.setTextColor(_foreground);
            date.setTextColor(_foreground);
            message.setTextColor(_foreground);
            return convertView;
        }
    }
}

/*
 * Loads an RSS feature's items with Volley and shows them in a list with pull to refresh, an empty
 * text and, when the feature allows favorites, tabs that switch between all items and saved
 * favorites. The host activity must provide the request queue and feature support. onAttach reads
 * the feature from the arguments, onActivityCreated shows a cached list or starts update, and
 * onResponse or onErrorResponse store the items and call showList. The adapter reads whichever
 * list getItems picks, so every change to the items, the favorites or the tab is followed by
 * notifyDataSetChanged. In a scroller no view exists and the adapter is handed to the ready
 * listener, while the favorites receiver is registered only between onStart and onStop.
 */
package com.quavaren.wallaby;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.view.ColorableImageButton;
import com.quavaren.volley.VolleyErrorWithCachedResponse;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.feature.DateAdapterInterface;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureContainerFragment;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.quavaren.wallaby.feature.ListFeatureInterface;
import com.quavaren.wallaby.feature.RssFeed;
import com.quavaren.wallaby.feature.XmlTagSettings;
import com.jacobsmedia.util.RichTextUtils;
import com.jacobsmedia.view.AlertDialogFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The item list of an RSS feed feature: rows show what the feature's tags put in the list, a tap
 * opens the item pager. With favorites on, the list can switch to the favorite items. Inside a
 * scroller the fragment has no view and hands its adapter to the container.
 */
public class RssFeedFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener,
        Response.Listener<List<FeedItem>>, Response.ErrorListener, ListFeatureInterface,
        AdapterView.OnItemClickListener, View.OnClickListener {

    private static final String TAG = RssFeedFragment.class.getSimpleName();

    /**
     * Argument keys written by makeArguments and read back in onAttach, where ARG_FEATURE is
     * required.
     */
    static final String ARG_FEATURE = "com.quavaren.wallaby.FEATURE";
    static final String ARG_IS_IN_SCROLLER = "com.quavaren.wallaby.IS_IN_SCROLLER";
    /**
     * Saved-state key for the chosen tab, written in onSaveInstanceState and restored in onCreate.
     */
    private static final String STATE_FROM_FAVORITES = "com.quavaren.wallaby.FROM_FAVORITES";

    protected RssFeed _feature;
    protected boolean _isInScroller;
    protected VolleyProvider _volleyProvider;
    protected FeatureSupportInterface _featureSupport;
    private ShareProvider _shareProvider;
    /**
     * Set only when the feature has favorites; a null here turns off the favorites tab, the
     * broadcast receiver and the rows' favorite state.
     */
    private FavoriteManager _favoriteManager;
    private OnListFeatureReadyListener _readyListener;
    /**
     * Null when the date tag is off or has no output format, and then rows hide their date.
     */
    private SimpleDateFormat _dateFormat;

    /**
     * Null until the first response or error arrives; update, showList and updateFavoritesView use
     * that null to tell a first load from a reload.
     */
    private List<FeedItem> _items;
    /**
     * Loaded from the favorite manager only while the favorites tab is chosen, else null.
     */
    private List<FeedItem> _favorites;
    private boolean _isFromFavorites;
    protected FeedItemAdapter _adapter;
    /**
     * Non-null while a load is in flight; every callback clears it, and update starts no second
     * load while it is set.
     */
    private Request<?> _request;

    /**
     * Views exist only outside a scroller and between onCreateView and onDestroyView; every method
     * that touches them checks for null first.
     */
    private SwipeRefreshLayout _swipeRefreshLayout;
    private ListView _listView;
    private View _progress;
    private TextView _empty;
    private Button _allButton;
    private Button _favoritesButton;

    /**
     * The feature and scroller flag go into the arguments, so they are still there when the
     * fragment is re-created.
     */
    public static RssFeedFragment newInstance(RssFeed feature, boolean isInScroller) {
        RssFeedFragment fragment = new RssFeedFragment();
        fragment.setArguments(makeArguments(feature, isInScroller));
        return fragment;
    }

    static Bundle makeArguments(RssFeed feature, boolean isInScroller) {
        Bundle args = new Bundle(3);
        args.putParcelable(ARG_FEATURE, feature);
        args.putBoolean(ARG_IS_IN_SCROLLER, isInScroller);
        return args;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Both casts run in one try, so either missing interface produces one message naming
            // both.
            _volleyProvider = (VolleyProvider) context;
            _featureSupport = (FeatureSupportInterface) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement "
                    + VolleyProvider.class.getSimpleName() + " and "
                    + FeatureSupportInterface.class.getSimpleName());
        }
        // Sharing is optional: with no provider, rows hide the share button and onClick ignores
        // share taps.
        _shareProvider = context instanceof ShareProvider ? (ShareProvider) context : null;

        Bundle args = getArguments();
        _feature = args.getParcelable(ARG_FEATURE);
        if (_feature == null) {
            throw new IllegalStateException("Missing required argument " + ARG_FEATURE);
        }
        _isInScroller = args.getBoolean(ARG_IS_IN_SCROLLER);
        if (_feature.hasFavorite()) {
            _favoriteManager = FavoriteManager.getInstance(context, _feature.getId());
        }
        // The date format is built once per attach and reused for every row.
        XmlTagSettings dateTag = _feature.getDateTag();
        if (XmlTagSettings.useTag(dateTag, true) && !TextUtils.isEmpty(dateTag.outputFormat)) {
            _dateFormat = new SimpleDateFormat(dateTag.outputFormat, Locale.getDefault());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Made here rather than with the view so it exists in a scroller, where no view is built
        // and the container takes this adapter.
        _adapter = new FeedItemAdapter();
        if (savedInstanceState != null) {
            // The restored tab is checked again in updateFavoritesView, which drops it when there
            // is no favorite manager.
            _isFromFavorites = savedInstanceState.getBoolean(STATE_FROM_FAVORITES);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // In a scroller the container shows the adapter's rows, so there is no view here.
        if (_isInScroller) {
            return null;
        }

        View view = inflater.inflate(R.layout.fragment_rss_feed, container, false);
        FeatureColors colors = _feature.getColors();
        int foreground = colors.getForeground();
        view.setBackgroundColor(colors.getBackground());

        TextView title = (TextView) view.findViewById(R.id.feedTitle);
        if (_feature.showTitle()) {
            title.setText(_feature.getName());
            title.setTextColor(colors.getHeader());
            title.setVisibility(View.VISIBLE);
        }

        // Tab buttons are looked up only with favorites on, so _allButton stays null otherwise and
        // updateFavoritesView skips them.
        if (_feature.hasFavorite()) {
            view.findViewById(R.id.feedTabs).setVisibility(View.VISIBLE);
            _allButton = (Button) view.findViewById(R.id.feedAllButton);
            _favoritesButton = (Button) view.findViewById(R.id.feedFavoritesButton);
            for (Button button : new Button[]{_allButton, _favoritesButton}) {
                button.setTextColor(colors.getButtonText());
                button.setBackground(colors.getButtonBackgroundDrawable());
                button.setOnClickListener(this);
            }
        }

        _listView = (ListView) view.findViewById(R.id.feedList);
        _listView.setDivider(FeatureColors.createDividerDrawable(getResources(), foreground,
                FeatureColors.ImagePosition.NONE));
        // A one-pixel divider drawn in the feature's foreground color.
        _listView.setDividerHeight(1);
        _listView.setOnItemClickListener(this);
        _progress = view.findViewById(R.id.feedProgress);
        _empty = (TextView) view.findViewById(R.id.feedEmpty);
        _empty.setTextColor(foreground);

        _swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.feedSwipeRefresh);
        _swipeRefreshLayout.setOnRefreshListener(this);
        _swipeRefreshLayout.setColorSchemeColors(colors.getHeader(), foreground);
        // The list is not the layout's direct child, so the pull starts only at the list's top.
        _swipeRefreshLayout.setOnChildScrollUpCallback(new SwipeRefreshLayout.OnChildScrollUpCallback() {
            @Override
            public boolean canChildScrollUp(SwipeRefreshLayout parent, View child) {
                return _listView.getVisibility() == View.VISIBLE && _listView.canScrollVertically(-1);
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // In a scroller there is no list; the adapter reaches the screen through the ready
        // listener instead.
        if (_listView != null) {
            _listView.setAdapter(_adapter);
        }
        // Runs before any data arrives so the tab buttons, the refresh switch and the favorites
        // list match the restored tab; on the favorites tab it can already show the list.
        updateFavoritesView();

        // A list parsed in the last three minutes is shown as it is; otherwise the feed is loaded.
        List<FeedItem> cached = _feature.getCachedList(true);
        if (_items == null && cached != null) {
            onResponse(cached);
        } else if (_items == null) {
            update();
        } else {
            // Items this instance kept from an earlier view are shown again without a reload.
            showList();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (_favoriteManager != null) {
            // Registered only with a favorite manager and unregistered under the same check in
            // onStop, so the pair stays balanced.
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(_favoritesChangedReceiver,
                    new IntentFilter(FavoriteManager.getIntentActionForId(_feature.getId())));
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (_request != null) {
            // Cancelling keeps Volley from delivering the result after the fragment stops;
            // clearing the field lets onResume or update start a new load.
            _request.cancel();
            _request = null;
        }
        if (_favoriteManager != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(_favoritesChangedReceiver);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A load cancelled by onStop is made again.
        if (_items == null && _request == null) {
            // A finished load leaves _items set, so an ordinary resume reloads nothing.
            update();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_FROM_FAVORITES, _isFromFavorites);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The views are dropped while the fragment lives on; callbacks that arrive after this see
        // null views and only update the data.
        _swipeRefreshLayout = null;
        _listView = null;
        _progress = null;
        _empty = null;
        _allButton = null;
        _favoritesButton = null;
    }

    @Override
    public void onRefresh() {
        update();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.feedAllButton || id == R.id.feedFavoritesButton) {
            // The flag comes from which tab button was tapped, then updateFavoritesView rereads
            // the favorites and refreshes the list.
            _isFromFavorites = id == R.id.feedFavoritesButton;
            updateFavoritesView();
        } else if (id == R.id.feedItemFavoriteButton) {
            FeedItem item = (FeedItem) v.getTag();
            // The button's selected state, set in getView from isFavorite, tells whether the
            // tagged item is saved now; flipping it after the call keeps the button in step
            // without waiting for a rebind.
            if (v.isSelected()) {
                _favoriteManager.removeFavorite(item);
            } else {
                _favoriteManager.addFavorite(item);
            }
            v.setSelected(!v.isSelected());
        } else if (id == R.id.feedItemShareButton && _shareProvider != null) {
            // A share tap needs a provider, which is checked here as well as in Holder.
            _shareProvider.shareItem((FeedItem) v.getTag());
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        onListItemClick((ListView) parent, view, position, id);
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        // Positions outside 0 to count minus one are ignored, so getItems().get in onFeedItemClick
        // never goes out of range.
        if (position >= 0 && position < _adapter.getCount()) {
            onFeedItemClick(position);
        }
    }

    @Override
    public void setOnListFeatureReadyListener(OnListFeatureReadyListener listener) {
        // Called only from onResponse, so a listener set after the items arrived waits for the
        // next load.
        _readyListener = listener;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        _request = null;
        // On a network failure the cached body, parsed, comes with the error and is shown instead.
        if (error instanceof VolleyErrorWithCachedResponse) {
            try {
                @SuppressWarnings("unchecked")
                List<FeedItem> cached = (List<FeedItem>) ((VolleyErrorWithCachedResponse) error).response;
                onResponse(cached);
                return;
            } catch (ClassCastException e) {
                Log.e(TAG, "Cached data was not of the correct type: " + e.getMessage(), e);
                // The wrapped cause replaces the error for logging; it may be null, which the log
                // line allows for.
                error = (VolleyError) error.getCause();
            }
        }
        Log.e(TAG, "Error loading feed: " + (error != null ? error.getMessage() : null), error);
        // Items already shown stay; a first load that fails shows the empty text.
        onResponse(_items != null ? _items : new ArrayList<FeedItem>(0));
    }

    @Override
    public void onResponse(List<FeedItem> response) {
        _request = null;
        // A null response becomes an empty list, so _items still marks the load as done.
        _items = response != null ? response : new ArrayList<FeedItem>(0);
        // Notified before showList because showList reads the adapter's count to choose between
        // the list and the empty text.
        _adapter.notifyDataSetChanged();
        showList();
        // The container is told once; later reloads reach it through the adapter's observer.
        if (_isInScroller && _readyListener != null) {
            OnListFeatureReadyListener listener = _readyListener;
            _readyListener = null;
            listener.onListFeatureReady(this, _feature, _adapter);
        }
    }

    /**
     * The items the list shows now: the feed's, or the favorites.
     */
    protected List<FeedItem> getItems() {
        List<FeedItem> items = _isFromFavorites ? _favorites : _items;
        // Returns a new empty list rather than null, so the adapter's count is zero before the
        // first load or with no favorites.
        return items != null ? items : new ArrayList<FeedItem>(0);
    }

    protected boolean isFromFavorites() {
        return _isFromFavorites;
    }

    protected Request<?> createFeedRequest() {
        // This fragment is both the success and the error listener, and the item limit comes from
        // the feature.
        return _feature.getFeedRequest(_feature.getLimit(), this, this);
    }

    /**
     * Opens the item pager at the item, as the feature's content display type says; EXTERNAL
     * opens the item's link in another app.
     */
    protected void onFeedItemClick(int position) {
        Feature.DetailDisplayType type = _feature.getContentDisplayType();
        if (type == Feature.DetailDisplayType.EXTERNAL) {
            // Positions index getItems, so on the favorites tab the link is the favorite's.
            openExternal(getItems().get(position).getLink());
        } else {
            // The container gets the position and the tab flag, so it pages through the same list
            // the row came from.
            showContent(type, RssFeedContainerFragment.newInstance(_feature, position, _isFromFavorites));
        }
    }

    protected void openExternal(String link) {
        // An item without a link does nothing.
        if (TextUtils.isEmpty(link)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // When no app can open the link an alert is shown, instead of letting startActivity throw.
        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivity(intent);
        } else {
            AlertDialogFragment.newInstance(R.string.feature_feed_no_activity, false)
                    .show(getChildFragmentManager(), "alert");
        }
    }

    /**
     * A detail goes to the container this fragment sits in, or else to the host.
     */
    protected void showContent(Feature.DetailDisplayType type, Fragment fragment) {
        // Null or NONE falls back to NORMAL before the type is passed on.
        if (type == null || type == Feature.DetailDisplayType.NONE) {
            type = Feature.DetailDisplayType.NORMAL;
        }
        Fragment parent = getParentFragment();
        // Inside a feature container the detail stays within that container.
        if (parent instanceof FeatureContainerFragment) {
            ((FeatureContainerFragment) parent).showFeatureContentFragment(fragment, type);
        } else {
            _featureSupport.showFeatureContentFragment(_feature, type, fragment);
        }
    }

    private void update() {
        // A pull or a resume during a load joins the running load rather than queuing a second
        // one.
        if (_request != null) {
            return;
        }
        // The progress view replaces the list only on a first load; a reload keeps the list
        // visible under the pull indicator. In a scroller _progress is null and nothing is hidden.
        if (_items == null && _progress != null) {
            _progress.setVisibility(View.VISIBLE);
            _listView.setVisibility(View.INVISIBLE);
        }
        _request = createFeedRequest();
        _volleyProvider.getRequestQueue().add(_request);
    }

    private void showList() {
        if (_listView == null) {
            return;
        }
        // Ends the pull indicator after any response or error, whether or not it was a pull.
        _swipeRefreshLayout.setRefreshing(false);
        _progress.setVisibility(View.GONE);
        // Empty only when nothing is shown and the answer is known: on the feed tab once _items is
        // set, on the favorites tab at once. For example, the favorites tab with no saved items
        // while the feed is still loading shows the favorites empty text.
        boolean isEmpty = _adapter.getCount() == 0 && (_items != null || _isFromFavorites);
        _listView.setVisibility(isEmpty ? View.INVISIBLE : View.VISIBLE);
        _empty.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        // The empty text follows the tab and uses the feature's foreground color.
        _empty.setText(RichTextUtils.stringWithColor(getString(_isFromFavorites ?
                R.string.feeds_favorites_empty : R.string.feature_feed_empty), _feature.getColors().getForeground()));
    }

    private void updateFavoritesView() {
        // Drops a favorites tab when there is no favorite manager, so _favoriteManager is never
        // used while null on the next line.
        _isFromFavorites = _isFromFavorites && _favoriteManager != null;
        // Favorites are read afresh on each call, which is how a favorites broadcast reaches the
        // list.
        _favorites = _isFromFavorites ? _favoriteManager.getFavorites() : null;
        if (_allButton != null) {
            _allButton.setSelected(!_isFromFavorites);
            _favoritesButton.setSelected(_isFromFavorites);
        }
        // Pulling to refresh reloads the feed, which the favorites do not come from.
        if (_swipeRefreshLayout != null) {
            _swipeRefreshLayout.setEnabled(!_isFromFavorites);
        }
        _adapter.notifyDataSetChanged();
        // On the feed tab before the first load, showList is skipped so the progress view stays
        // up.
        if (_items != null || _isFromFavorites) {
            showList();
        }
    }

    /**
     * Listens for this feature's own favorites action while the fragment is started.
     */
    private final BroadcastReceiver _favoritesChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateFavoritesView();
        }
    };

    /**
     * Rows for the shown items. Dates serve the container's merge by date; an item without a
     * readable date sorts last.
     */
    protected class FeedItemAdapter extends BaseAdapter implements DateAdapterInterface {

        @Override
        public int getCount() {
            return getItems().size();
        }

        @Override
        public FeedItem getItem(int position) {
            return getItems().get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, because the list is rebuilt from getItems after each change.
            return position;
        }

        @Override
        public Date getDateForItem(int position) {
            Date date = getItem(position).getDate();
            // A missing date becomes the epoch, the earliest possible date.
            return date != null ? date : new Date(0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // New rows are inflated once and keep a Holder in their tag; recycled rows reuse it.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.rss_feed_list_item, parent, false);
                convertView.setTag(new Holder(convertView));
            }
            Holder holder = (Holder) convertView.getTag();
            FeedItem item = getItem(position);

            // Each bind sets visibility both ways, because a recycled row may carry state from
            // another item.
            bindText(holder.title, _feature.getTitleTag(), item.getTitle());
            bindText(holder.subtitle, _feature.getSubtitleTag(), item.getSubtitle());
            if (_dateFormat != null) {
                holder.date.setText(item.getDateString(_dateFormat));
                holder.date.setVisibility(View.VISIBLE);
            } else {
                holder.date.setVisibility(View.GONE);
            }

            // Image type 0 shows no image, 1 a thumbnail at the left, others a full-width image.
            holder.image.setVisibility(View.GONE);
            holder.fullImage.setVisibility(View.GONE);
            if (XmlTagSettings.useTag(_feature.getImageTag(), true) && _feature.getImageType() != 0) {
                NetworkImageView image = _feature.getImageType() == 1 ? holder.image : holder.fullImage;
                // An item without an image link uses the feature's default image.
                String url = TextUtils.isEmpty(item.getImageLink()) ? _feature.getDefaultImage() : item.getImageLink();
                image.setVisibility(View.VISIBLE);
                image.setScaleType(_feature.isImageScaleFill() ? ImageView.ScaleType.CENTER_CROP :
                        ImageView.ScaleType.FIT_CENTER);
                // Square full images take the list's width as height: a list 1080 pixels wide
                // gives a 1080-pixel-tall image. Before layout the width is 0 and the layout's own
                // height is kept.
                if (image == holder.fullImage && _feature.isImageSquare() && parent.getWidth() > 0) {
                    image.getLayoutParams().height = parent.getWidth();
                }
                image.setImageUrl(url, _volleyProvider.getImageLoader());
            }

            // The item rides in the button tags so onClick knows which item's button was tapped.
            holder.favoriteButton.setTag(item);
            if (_favoriteManager != null) {
                // Without a favorite manager Holder has hidden this button, so its state is left
                // alone.
                holder.favoriteButton.setSelected(_favoriteManager.isFavorite(item));
            }
            holder.shareButton.setTag(item);
            return convertView;
        }

        private void bindText(TextView view, XmlTagSettings tag, String value) {
            // Text shows only when the tag is used and the value is non-empty; otherwise the view
            // is hidden and leaves no blank line.
            if (XmlTagSettings.useTag(tag, true) && !TextUtils.isEmpty(value)) {
                CharSequence text = XmlTagSettings.textValue(tag, value);
                view.setText(tag.isHtml ? RichTextUtils.trim(text) : text);
                view.setVisibility(View.VISIBLE);
            } else {
                view.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Caches a row's views; colors and listeners are set once at inflation because they depend
     * only on the feature.
     */
    private class Holder {
        final TextView title;
        final TextView subtitle;
        final TextView date;
        final NetworkImageView image;
        final NetworkImageView fullImage;
        final ColorableImageButton favoriteButton;
        final ColorableImageButton shareButton;

        Holder(View view) {
            FeatureColors colors = _feature.getColors();
            int foreground = colors.getForeground();
            title = (TextView) view.findViewById(R.id.feedItemTitle);
            subtitle = (TextView) view.findViewById(R.id.feedItemSubtitle);
            date = (TextView) view.findViewById(R.id.feedItemDate);
            title.setTextColor(foreground);
            subtitle.setTextColor(foreground);
            date.setTextColor(foreground);
            image = (NetworkImageView) view.findViewById(R.id.feedItemImage);
            fullImage = (NetworkImageView) view.findViewById(R.id.feedItemFullImage);

            favoriteButton = (ColorableImageButton) view.findViewById(R.id.feedItemFavoriteButton);
            shareButton = (ColorableImageButton) view.findViewById(R.id.feedItemShareButton);
            // Not focusable, so the row still takes list clicks.
            favoriteButton.setFocusable(false);
            shareButton.setFocusable(false);
            if (_feature.hasFavorite()) {
                favoriteButton.setColors(colors);
                favoriteButton.setOnClickListener(RssFeedFragment.this);
            } else {
                favoriteButton.setVisibility(View.GONE);
            }
            if (_feature.hasShare() && _shareProvider != null) {
                shareButton.setColors(colors);
                shareButton.setOnClickListener(RssFeedFragment.this);
            } else {
                shareButton.setVisibility(View.GONE);
            }
        }
    }
}

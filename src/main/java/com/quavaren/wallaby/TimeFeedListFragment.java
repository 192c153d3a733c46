/*
 * Loads a time feed through Volley, sorts its items by start time and turns them into the rows of
 * one adapter, with a Date row before each day when headers apply. Every answer to a request,
 * success or failure, ends in onResponse, which rebuilds the rows, schedules a reload at the day's
 * rollover for daily and weekly feeds, and then shows the list or, inside a scroller, hands the
 * adapter once to the ready listener. _request tracks the single request in flight and onStop
 * cancels it. Row buttons carry their TimeItem as a view tag for onClick.
 */
package com.quavaren.wallaby;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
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
import com.quavaren.wallaby.data.TimeItem;
import com.quavaren.wallaby.feature.DateAdapterInterface;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureContainerFragment;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.quavaren.wallaby.feature.ListFeatureInterface;
import com.quavaren.wallaby.feature.TimeFeed;
import com.quavaren.wallaby.feature.XmlTagSettings;
import com.jacobsmedia.util.RichTextUtils;
import com.jacobsmedia.view.AlertDialogFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The schedule of a time feed as a list, with a header before each day when the feature shows
 * days. Rows use the image layout of the feature's image type; times follow the tags' output
 * formats. Inside a scroller the fragment has no view and hands its adapter (without headers) to
 * the container.
 */
public class TimeFeedListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener,
        Response.Listener<List<TimeItem>>, Response.ErrorListener, ListFeatureInterface,
        AdapterView.OnItemClickListener, View.OnClickListener {

    private static final String TAG = TimeFeedListFragment.class.getSimpleName();

    private TimeFeed _feature;
    private boolean _isInScroller;
    private VolleyProvider _volleyProvider;
    private ShareProvider _shareProvider;
    private FeatureSupportInterface _featureSupport;
    private FavoriteManager _favoriteManager;
    private OnListFeatureReadyListener _readyListener;
    /**
     * Non-null only while a feed request is in flight; update does nothing while it is set, and
     * every response path and onStop clear it.
     */
    private Request<?> _request;
    /**
     * Null until the first response and never null after it, even when loading fails; update and
     * onResume use this to tell a first load from a refresh.
     */
    private List<TimeItem> _items;
    /**
     * Rows in list order: a Date for a day header, or a TimeItem.
     */
    private final List<Object> _rows = new ArrayList<>();
    /**
     * Created with the fragment and kept across view recreation, so the list and a scroller
     * container both read the same adapter over _rows.
     */
    private final TimeItemAdapter _adapter = new TimeItemAdapter();
    /**
     * Bound to the looper of the thread that constructs the fragment, so the rollover reload runs
     * on that thread.
     */
    private final Handler _handler = new Handler();
    private final Runnable _reloadRunnable = new Runnable() {
        @Override
        public void run() {
            update();
        }
    };

    /**
     * Built by initializeDateFormats in onAttach; the day and stop formats and the date string
     * pattern stay null when their tags are unset, and formatTimes branches on those nulls.
     */
    private SimpleDateFormat _startTimeFormat;
    private SimpleDateFormat _stopTimeFormat;
    private SimpleDateFormat _dayFormat;
    private SimpleDateFormat _headerFormat;
    private String _dateStringFormat;

    private SwipeRefreshLayout _swipeRefreshLayout;
    private ListView _listView;
    private View _progress;
    private TextView _empty;

    public static TimeFeedListFragment newInstance(TimeFeed feature, boolean isInScroller) {
        TimeFeedListFragment fragment = new TimeFeedListFragment();
        Bundle args = new Bundle(2);
        args.putParcelable("com.quavaren.wallaby.FEATURE", feature);
        args.putBoolean("com.quavaren.wallaby.IS_IN_SCROLLER", isInScroller);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement VolleyProvider and FeatureSupportInterface or these casts throw
        // ClassCastException; ShareProvider is optional and only enables the share button.
        _volleyProvider = (VolleyProvider) context;
        _featureSupport = (FeatureSupportInterface) context;
        _shareProvider = context instanceof ShareProvider ? (ShareProvider) context : null;
        Bundle args = getArguments();
        _isInScroller = args.getBoolean("com.quavaren.wallaby.IS_IN_SCROLLER");
        _feature = args.getParcelable("com.quavaren.wallaby.FEATURE");
        if (_feature == null) {
            throw new IllegalStateException("Missing required argument com.quavaren.wallaby.FEATURE");
        }
        _favoriteManager = FavoriteManager.getInstance(context, _feature.getId(), true);
        // Built here rather than in onCreateView because inside a scroller no view is made, yet
        // the adapter still formats times.
        initializeDateFormats();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no view, every view field stays null; update and showList check for that before
        // touching views.
        if (_isInScroller) {
            return null;
        }
        View view = inflater.inflate(R.layout.fragment_rss_feed, container, false);
        FeatureColors colors = _feature.getColors();
        int foreground = colors.getForeground();
        view.setBackgroundColor(colors.getBackground());

        if (_feature.showTitle()) {
            TextView title = (TextView) view.findViewById(R.id.feedTitle);
            title.setText(_feature.getName());
            title.setTextColor(colors.getHeader());
            title.setVisibility(View.VISIBLE);
        }

        _listView = (ListView) view.findViewById(R.id.feedList);
        _listView.setDivider(FeatureColors.createDividerDrawable(getResources(), foreground,
                FeatureColors.ImagePosition.NONE));
        _listView.setDividerHeight(1);
        _listView.setOnItemClickListener(this);
        _progress = view.findViewById(R.id.feedProgress);
        _empty = (TextView) view.findViewById(R.id.feedEmpty);
        _empty.setText(RichTextUtils.stringWithColor(getString(R.string.feature_feed_empty), foreground));

        _swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.feedSwipeRefresh);
        _swipeRefreshLayout.setOnRefreshListener(this);
        _swipeRefreshLayout.setColorSchemeColors(colors.getHeader(), foreground);
        // A pull starts a refresh only when the list is at its top, or when the list is hidden
        // during a first load or when empty.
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
        // In a scroller _listView is null and the container receives the adapter from onResponse
        // instead.
        if (_listView != null) {
            _listView.setAdapter(_adapter);
        }
        // A recreated view with data already loaded shows it at once; otherwise the first load
        // starts.
        if (_items == null) {
            update();
        } else {
            showList();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered and unregistered under the same hasFavorite check, so the pair always
        // matches; changes made while stopped are not heard, but getView reads favourite state
        // afresh whenever rows redraw.
        if (_feature.hasFavorite()) {
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(_favoritesChangedReceiver,
                    new IntentFilter(FavoriteManager.getIntentActionForId(_feature.getId())));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts loading when onStop cancelled a first request before it finished; once items
        // exist, resuming does not fetch again.
        if (_items == null && _request == null) {
            update();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (_request != null) {
            // A cancelled Volley request delivers to neither listener, so _request must be cleared
            // here or update would never send another.
            _request.cancel();
            _request = null;
        }
        if (_feature.hasFavorite()) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(_favoritesChangedReceiver);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops a pending rollover reload so it cannot run after the fragment is destroyed.
        _handler.removeCallbacks(_reloadRunnable);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only view references are dropped; the adapter, rows and items stay for the next view.
        _swipeRefreshLayout = null;
        _listView = null;
        _progress = null;
        _empty = null;
    }

    @Override
    public void onRefresh() {
        // If a request is already running, update returns and that request's answer ends the
        // spinner.
        update();
    }

    @Override
    public void setOnListFeatureReadyListener(OnListFeatureReadyListener listener) {
        _readyListener = listener;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        _request = null;
        // An error that carries cached data is handled as a successful load of that data.
        if (error instanceof VolleyErrorWithCachedResponse) {
            try {
                // The cast only checks that the cached object is a List; when it is not, the
                // error's cause is logged instead.
                @SuppressWarnings("unchecked")
                List<TimeItem> cached = (List<TimeItem>) ((VolleyErrorWithCachedResponse) error).response;
                onResponse(cached);
                return;
            } catch (ClassCastException e) {
                Log.e(TAG, "Cached data was not of the correct type: " + e.getMessage(), e);
                // The cause may be null, which the log line below allows for.
                error = (VolleyError) error.getCause();
            }
        }
        Log.e(TAG, "Error loading feed: " + (error != null ? error.getMessage() : null), error);
        // A failed refresh keeps the items already shown, while a failed first load shows the
        // empty text; either way onResponse ends the spinner and, in a scroller, still reports
        // readiness.
        onResponse(_items != null ? _items : new ArrayList<TimeItem>(0));
    }

    @Override
    public void onResponse(List<TimeItem> response) {
        _request = null;
        // A null response becomes an empty list, so the code below never checks for null; sorting
        // then happens in place on that list.
        _items = response != null ? response : new ArrayList<TimeItem>(0);
        // A weekly feed places each show on its next day, which need not follow the feed's order.
        Collections.sort(_items, new Comparator<TimeItem>() {
            @Override
            public int compare(TimeItem a, TimeItem b) {
                return a.getStartTime().compareTo(b.getStartTime());
            }
        });
        buildRows();
        _adapter.notifyDataSetChanged();
        // The schedule rolls over at the midnight after its first show: shows of that day move on.
        _handler.removeCallbacks(_reloadRunnable);
        // The removal above leaves at most one reload pending. Example: a first show at 20:00
        // today gives a rollover at 00:00:00 tomorrow, so the reload runs 4 h and 1 s later; a
        // first show from an earlier day gives a rollover already past, so the delay falls to the
        // 1 s margin.
        if (!_items.isEmpty() && (_feature.isDaily() || _feature.isWeekly())) {
            Calendar rollover = Calendar.getInstance();
            rollover.setTime(_items.get(0).getStartTime());
            rollover.set(Calendar.HOUR_OF_DAY, 0);
            rollover.set(Calendar.MINUTE, 0);
            rollover.set(Calendar.SECOND, 0);
            rollover.add(Calendar.DAY_OF_MONTH, 1);
            _handler.postDelayed(_reloadRunnable, Math.max(0, rollover.getTimeInMillis() - new Date().getTime()) + 1000);
        }
        showList();
        // The listener is cleared before the call, so a scroller container gets the adapter only
        // after the first response; later reloads change that same adapter in place.
        if (_isInScroller && _readyListener != null) {
            OnListFeatureReadyListener listener = _readyListener;
            _readyListener = null;
            listener.onListFeatureReady(this, _feature, _adapter);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        onListItemClick((ListView) parent, view, position, id);
    }

    /**
     * An item with a link opens it as the feature's content display type says.
     */
    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        // Positions index _rows, headers included; headers and out-of-range positions are ignored.
        if (position < 0 || position >= _rows.size() || !(_rows.get(position) instanceof TimeItem)) {
            return;
        }
        String link = ((TimeItem) _rows.get(position)).getLink();
        if (TextUtils.isEmpty(link)) {
            return;
        }
        Feature.DetailDisplayType type = _feature.getContentDisplayType();
        // EXTERNAL hands the link to another app and never falls back to the in-app view; when no
        // app can open it an alert is shown.
        if (type == Feature.DetailDisplayType.EXTERNAL) {
            Intent external = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            if (external.resolveActivity(getActivity().getPackageManager()) != null) {
                startActivity(external);
            } else {
                AlertDialogFragment.newInstance(R.string.feature_feed_no_activity, false)
                        .show(getChildFragmentManager(), "alert");
            }
            return;
        }
        // Any other type, or none, opens the link in a WebLinkFragment in the feature's colours.
        if (type == null || type == Feature.DetailDisplayType.NONE) {
            type = Feature.DetailDisplayType.NORMAL;
        }
        FeatureColors colors = _feature.getColors();
        Fragment fragment = WebLinkFragment.newInstance(link, colors.getBackground(), colors.getForeground());
        Fragment parent = getParentFragment();
        // Inside a feature container the container shows the content; otherwise the host does,
        // through the interface cast in onAttach.
        if (parent instanceof FeatureContainerFragment) {
            ((FeatureContainerFragment) parent).showFeatureContentFragment(fragment, type);
        } else {
            _featureSupport.showFeatureContentFragment(_feature, type, fragment);
        }
    }

    @Override
    public void onClick(View v) {
        // Both row buttons carry their row's TimeItem as a tag, set in getView.
        TimeItem item = (TimeItem) v.getTag();
        if (v.getId() == R.id.timeItemFavoriteButton) {
            // The selected state, set from the favourite manager in getView, decides between
            // remove and add; flipping it afterwards shows the new state without a redraw.
            if (v.isSelected()) {
                _favoriteManager.removeFavorite(item);
            } else {
                _favoriteManager.addFavorite(item);
            }
            v.setSelected(!v.isSelected());
        } else if (v.getId() == R.id.timeItemShareButton && _shareProvider != null) {
            _shareProvider.shareItem(item);
        }
    }

    private void update() {
        // Only one request at a time: a pull to refresh or rollover reload during a load waits on
        // the running request.
        if (_request != null) {
            return;
        }
        // The full-screen progress shows only for a first load; a refresh keeps the old list
        // visible under the swipe spinner.
        if (_items == null && _progress != null) {
            _progress.setVisibility(View.VISIBLE);
            _listView.setVisibility(View.INVISIBLE);
        }
        // This fragment is both listener and error listener, so the result arrives in onResponse
        // or onErrorResponse unless onStop cancels it.
        _request = _feature.getFeedRequest(this, this);
        _volleyProvider.getRequestQueue().add(_request);
    }

    private void showList() {
        if (_listView == null) {
            return;
        }
        // Ends the swipe spinner whatever started the load.
        _swipeRefreshLayout.setRefreshing(false);
        _progress.setVisibility(View.GONE);
        // Rows are empty exactly when there are no items, so this also decides the empty text.
        boolean isEmpty = _rows.isEmpty();
        _listView.setVisibility(isEmpty ? View.INVISIBLE : View.VISIBLE);
        _empty.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
    }

    /**
     * A header goes before the first item of each calendar day; the container merges by date, so
     * inside a scroller there are none.
     */
    private void buildRows() {
        _rows.clear();
        Calendar last = null;
        for (TimeItem item : _items) {
            // Items without a start time get no header and leave the current day unchanged, so
            // they sit under the previous header.
            if (_feature.showDays() && !_isInScroller && item.getStartTime() != null) {
                Calendar day = Calendar.getInstance();
                day.setTime(item.getStartTime());
                // Days are compared by year and day of year in the device's time zone; for example
                // items at 23:30 and 00:15 the next day get separate headers.
                if (last == null || last.get(Calendar.YEAR) != day.get(Calendar.YEAR) ||
                        last.get(Calendar.DAY_OF_YEAR) != day.get(Calendar.DAY_OF_YEAR)) {
                    // The header row holds that item's start time itself; getView formats it with
                    // _headerFormat, so only its calendar day matters.
                    _rows.add(item.getStartTime());
                    last = day;
                }
            }
            _rows.add(item);
        }
    }

    /**
     * Same choice of formats as TimeFeedCurrentFragment: a day and a stop time are shown when their
     * tags are set.
     */
    private void initializeDateFormats() {
        _startTimeFormat = new SimpleDateFormat(_feature.getStartTag().outputFormat, Locale.getDefault());
        XmlTagSettings dayTag = _feature.getDayTag();
        XmlTagSettings stopTag = _feature.getStopTag();
        // A day needs a non-empty tag with an output format, while a stop time needs only a
        // non-empty tag.
        boolean hasDay = dayTag != null && !dayTag.isEmpty() && !TextUtils.isEmpty(dayTag.outputFormat);
        boolean hasStop = stopTag != null && !stopTag.isEmpty();
        _dayFormat = hasDay ? new SimpleDateFormat(dayTag.outputFormat, Locale.getDefault()) : null;
        _stopTimeFormat = hasStop ? new SimpleDateFormat(stopTag.outputFormat, Locale.getDefault()) : null;
        // The date string pattern is chosen from three resources by which of day and stop apply;
        // with neither it stays null and formatTimes returns the start time alone.
        if (hasDay) {
            _dateStringFormat = getString(hasStop ? R.string.feature_time_feed_date_with_day_format :
                    R.string.feature_time_feed_date_with_day_no_stop_format);
        } else {
            _dateStringFormat = hasStop ? getString(R.string.feature_time_feed_date_no_day_format) : null;
        }
        // Day headers reuse the day tag's format when there is one, otherwise a fixed pattern from
        // resources.
        _headerFormat = hasDay ? _dayFormat :
                new SimpleDateFormat(getString(R.string.feeds_time_feed_day_format), Locale.getDefault());
    }

    /**
     * Fills the pattern chosen in onAttach; with day and stop tags an item gives the with-day
     * pattern holding the day, start and stop texts. An item with no stop time falls back to the
     * with-day, no-stop pattern when there is a day, and to the start time alone when there is
     * not.
     */
    String formatTimes(TimeItem item) {
        Date start = item.getStartTime();
        Date stop = item.getStopTime();
        String startText = _startTimeFormat.format(start);
        if (_dateStringFormat == null) {
            return startText;
        }
        boolean showStop = _stopTimeFormat != null && stop != null;
        if (_dayFormat != null) {
            return showStop ? String.format(Locale.US, _dateStringFormat, _dayFormat.format(start), startText,
                    _stopTimeFormat.format(stop)) :
                    String.format(Locale.US, getString(R.string.feature_time_feed_date_with_day_no_stop_format),
                            _dayFormat.format(start), startText);
        }
        return showStop ? String.format(Locale.US, _dateStringFormat, startText, _stopTimeFormat.format(stop)) : startText;
    }

    /**
     * Any favourite change for this feature only redraws the rows, since getView reads each row's
     * favourite state afresh.
     */
    private final BroadcastReceiver _favoritesChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            _adapter.notifyDataSetChanged();
        }
    };

    /**
     * Serves _rows directly, so rebuilding _rows and calling notifyDataSetChanged is the only way
     * to update it; getDateForItem lets a container order rows by date.
     */
    private class TimeItemAdapter extends BaseAdapter implements DateAdapterInterface {

        @Override
        public int getCount() {
            return _rows.size();
        }

        @Override
        public Object getItem(int position) {
            return _rows.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Two view types keep a recycled header from being handed to an item row and the
            // reverse: type 0 is a header, type 1 an item.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return _rows.get(position) instanceof Date ? 0 : 1;
        }

        @Override
        public boolean isEnabled(int position) {
            // Only item rows can be clicked; headers cannot.
            return getItemViewType(position) == 1;
        }

        @Override
        public Date getDateForItem(int position) {
            Object row = _rows.get(position);
            Date date = row instanceof Date ? (Date) row : ((TimeItem) row).getStartTime();
            // An item without a start time reports the epoch instead of null.
            return date != null ? date : new Date(0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            FeatureColors colors = _feature.getColors();
            Object row = _rows.get(position);
            // A header's convertView is reused as is, because type 0 only ever receives header
            // views.
            if (row instanceof Date) {
                TextView header = (TextView) (convertView != null ? convertView :
                        inflater.inflate(R.layout.time_feed_day_header, parent, false));
                header.setTextColor(colors.getHeader());
                header.setText(_headerFormat.format((Date) row));
                return header;
            }

            // The layout is picked only when a row is inflated, and a recycled row keeps its
            // layout, with the Holder in its tag caching its views; a feature without an image tag
            // always gets the no-image layout.
            if (convertView == null) {
                // Image type: 0 = none, 1 = left, otherwise full
                int layout = _feature.getImageType() == 0 || _feature.getImageTag() == null ?
                        R.layout.time_no_image_list_item : _feature.getImageType() == 1 ?
                        R.layout.time_left_image_list_item : R.layout.time_full_image_list_item;
                convertView = inflater.inflate(layout, parent, false);
                convertView.setTag(new Holder(convertView));
            }
            Holder holder = (Holder) convertView.getTag();
            TimeItem item = (TimeItem) row;
            // The text and image views may be absent from the chosen layout and are each checked,
            // but both buttons must exist in every layout.
            if (holder.title != null) {
                holder.title.setText(XmlTagSettings.textValue(_feature.getTitleTag(), item.getTitle()));
            }
            if (holder.subtitle != null) {
                CharSequence subtitle = XmlTagSettings.textValue(_feature.getSubtitleTag(), item.getSubtitle());
                holder.subtitle.setText(subtitle != null ? RichTextUtils.trim(subtitle) : null);
                // Emptiness is judged on the untrimmed text.
                holder.subtitle.setVisibility(TextUtils.isEmpty(subtitle) ? View.GONE : View.VISIBLE);
            }
            if (holder.date != null) {
                holder.date.setText(formatTimes(item));
            }
            if (holder.image != null) {
                // Items without an image link fall back to the feature's default image.
                holder.image.setImageUrl(TextUtils.isEmpty(item.getImageLink()) ? _feature.getDefaultImage() :
                        item.getImageLink(), _volleyProvider.getImageLoader());
            }
            // Tags and selected state are set on every bind, so a recycled row never keeps the
            // previous item's.
            holder.favoriteButton.setTag(item);
            holder.favoriteButton.setSelected(_favoriteManager.isFavorite(item));
            holder.shareButton.setTag(item);
            return convertView;
        }
    }

    /**
     * Looks up a row's views once and applies the colours, scaling and listeners that depend only
     * on the feature, not on the item.
     */
    private class Holder {
        final NetworkImageView image;
        final TextView title;
        final TextView subtitle;
        final TextView date;
        final ColorableImageButton favoriteButton;
        final ColorableImageButton shareButton;

        Holder(View view) {
            FeatureColors colors = _feature.getColors();
            int foreground = colors.getForeground();
            image = (NetworkImageView) view.findViewById(R.id.timeItemImage);
            title = (TextView) view.findViewById(R.id.timeItemTitle);
            subtitle = (TextView) view.findViewById(R.id.timeItemSubtitle);
            date = (TextView) view.findViewById(R.id.timeItemDate);
            favoriteButton = (ColorableImageButton) view.findViewById(R.id.timeItemFavoriteButton);
            shareButton = (ColorableImageButton) view.findViewById(R.id.timeItemShareButton);
            for (TextView text : new TextView[]{title, subtitle, date}) {
                if (text != null) {
                    text.setTextColor(foreground);
                }
            }
            if (image != null) {
                image.setScaleType(_feature.isImageScaleFill() ? ImageView.ScaleType.CENTER_CROP :
                        ImageView.ScaleType.FIT_CENTER);
            }
            // Focusable buttons inside a ListView row would stop the row's own item click from
            // firing.
            favoriteButton.setFocusable(false);
            shareButton.setFocusable(false);
            if (_feature.hasFavorite()) {
                favoriteButton.setColors(colors);
                favoriteButton.setOnClickListener(TimeFeedListFragment.this);
            } else {
                // INVISIBLE rather than GONE keeps the button's space, so rows lay out the same
                // either way.
                favoriteButton.setVisibility(View.INVISIBLE);
            }
            // The share button also needs a host that shares, matching the check in onClick.
            if (_feature.hasShare() && _shareProvider != null) {
                shareButton.setColors(colors);
                shareButton.setOnClickListener(TimeFeedListFragment.this);
            } else {
                shareButton.setVisibility(View.INVISIBLE);
            }
        }
    }
}

/*
 * Gathers the play history recorded for every URL of one configured stream, merges and filters it,
 * and shows it in a list or hands the adapter to a scrolling container. onAttach locates the
 * stream through the host's feature tree and builds the adapter; onStart registers for song and ad
 * broadcasts and reloads; each matching broadcast posts one reload on the main-thread handler,
 * which onStop cancels. Song rows offer info, favourite and share actions, with favourites held by
 * SongManager; DFP ad rows show a banner from an ad view cached per ad and destroyed in onDestroy.
 */
package com.quavaren.wallaby;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.quavaren.media.DfpAd;
import com.quavaren.media.MediaService;
import com.quavaren.media.PlaylistItem;
import com.quavaren.media.Song;
import com.quavaren.view.ColorableImageButton;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.data.SimpleShareable;
import com.quavaren.wallaby.data.Stream;
import com.quavaren.wallaby.feature.AudioPlayer;
import com.quavaren.wallaby.feature.DateAdapterInterface;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.quavaren.wallaby.feature.ListFeatureInterface;
import com.quavaren.wallaby.feature.RecentlyPlayed;

import java.text.DateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The songs and/or ads recently played on the feature's stream, newest first, as MediaService
 * recorded them. Inside a scrolling container it has no view and hands its adapter over instead.
 */
public class RecentlyPlayedFragment extends Fragment implements ListFeatureInterface,
        AdapterView.OnItemClickListener {

    public static RecentlyPlayedFragment newInstance(RecentlyPlayed feature, boolean isInScroller) {
        RecentlyPlayedFragment fragment = new RecentlyPlayedFragment();
        Bundle args = new Bundle(2);
        args.putParcelable("com.quavaren.wallaby.FEATURE", feature);
        args.putBoolean("com.quavaren.wallaby.IS_IN_SCROLLER", isInScroller);
        fragment.setArguments(args);
        return fragment;
    }

    private RecentlyPlayed _feature;
    /**
     * When true there is no view, and reload reports the adapter to _readyListener instead.
     */
    private boolean _isInScroller;
    private ShareProvider _shareProvider;
    private VolleyProvider _volleyProvider;
    private FeatureSupportInterface _featureSupport;
    private SongManager _songManager;
    /**
     * Called on the first reload after it is set, then cleared.
     */
    private ListFeatureInterface.OnListFeatureReadyListener _readyListener;
    /**
     * Kept across repeated onAttach calls so a rebuilt view reuses the same items and ad views.
     */
    private ItemAdapter _adapter;
    private TextView _empty;

    /**
     * The configured stream, found among the audio player features, and every URL under which
     * MediaService may have recorded its plays.
     */
    private Stream _stream;
    /**
     * At most the Triton URI, the normal URL and the low-bandwidth URL, in that order; the
     * receiver and reload both work from this list.
     */
    private final List<String> _streamUrls = new ArrayList<>(3);

    /**
     * Created with the fragment on the main thread, so posted reloads run there.
     */
    private final Handler _handler = new Handler();

    private final Runnable _reloadRunnable = new Runnable() {
        @Override
        public void run() {
            reload();
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        _shareProvider = (ShareProvider) context;
        _volleyProvider = (VolleyProvider) context;
        _featureSupport = (FeatureSupportInterface) context;
        Bundle args = getArguments();
        _feature = args.getParcelable("com.quavaren.wallaby.FEATURE");
        _isInScroller = args.getBoolean("com.quavaren.wallaby.IS_IN_SCROLLER");

        // A fragment not made through newInstance fails here at attach rather than later with a
        // null feature.
        if (_feature == null) {
            throw new IllegalStateException("Missing required argument com.quavaren.wallaby.FEATURE");
        }

        _songManager = SongManager.getInstance(context);
        // Needs _featureSupport from above; before the host has a config it returns empty lists,
        // so _stream stays null, _streamUrls stays empty and the list shows nothing.
        findStream();
        if (_adapter == null) {
            _adapter = new ItemAdapter(context);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // In a scroller the rows are shown by the container through the adapter.
        if (_isInScroller) {
            return null;
        }

        View view = inflater.inflate(R.layout.fragment_recently_played, container, false);
        FeatureColors colors = _feature.getColors();
        int foreground = colors.getForeground();
        view.setBackgroundColor(colors.getBackground());

        TextView header = (TextView) view.findViewById(R.id.recentlyPlayedHeader);
        if (_feature.showTitle()) {
            header.setText(_feature.getName());
            header.setTextColor(colors.getHeader());
        } else {
            header.setVisibility(View.GONE);
        }

        ListView list = (ListView) view.findViewById(R.id.recentlyPlayedList);
        list.setDivider(FeatureColors.createDividerDrawable(getResources(), foreground,
                FeatureColors.ImagePosition.NONE));
        list.setDividerHeight(getResources().getDimensionPixelSize(R.dimen.list_divider_height));
        _empty = (TextView) view.findViewById(R.id.recentlyPlayedEmpty);
        _empty.setTextColor(foreground);
        list.setEmptyView(_empty);
        list.setAdapter(_adapter);
        list.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.quavaren.media.NEW_SONG");
        filter.addAction("com.quavaren.media.DFP_AD");
        filter.addAction("com.quavaren.media.TRITON_AD");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(_playlistReceiver, filter);
        reload();
    }

    @Override
    public void onStop() {
        super.onStop();
        _handler.removeCallbacks(_reloadRunnable);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(_playlistReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (_adapter != null) {
            _adapter.destroyAds();
        }
    }

    @Override
    public void setOnListFeatureReadyListener(OnListFeatureReadyListener listener) {
        _readyListener = listener;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        onListItemClick(null, view, position, id);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // A tapped song opens its info page when the feature offers info.
        PlaylistItem item = _adapter.getItem(position);
        if (_feature.hasInfo() && item instanceof Song) {
            showInfo((Song) item);
        }
    }

    /**
     * Searches every feature, from the top level down, for the audio player stream with the
     * configured id.
     */
    private void findStream() {
        // Reset first, so a repeated attach searches anew with the host's current features.
        _stream = null;
        _streamUrls.clear();
        Set<Integer> seen = new HashSet<>();
        Deque<Integer> parents = new ArrayDeque<>();
        // Breadth-first from the top level (parent 0): each new feature's id is queued as a
        // parent, and seen keeps a feature listed twice from being walked again. The search stops
        // at the first matching stream or when no parents remain.
        parents.add(0);
        while (_stream == null && !parents.isEmpty()) {
            for (Feature f : _featureSupport.getFeaturesWithParent(parents.poll())) {
                if (!seen.add(f.getId())) {
                    continue;
                }
                parents.add(f.getId());
                if (f instanceof AudioPlayer) {
                    for (Stream stream : ((AudioPlayer) f).getStreams()) {
                        if (stream.getId() == _feature.getStreamId()) {
                            _stream = stream;
                            // Ends only the stream loop; the check below and the while condition
                            // end the rest of the search.
                            break;
                        }
                    }
                }
                if (_stream != null) {
                    break;
                }
            }
        }

        if (_stream != null) {
            if (_stream.isTritonStream()) {
                Stream.TritonValues t = _stream.getTritonValues();
                // The Triton URI goes first without the duplicate check; the two URLs after it
                // skip empties and repeats, so a non-Triton stream whose normal and low-bandwidth
                // URLs are both "a" gives just ["a"].
                _streamUrls.add(MediaService.buildTritonUri(t.broadcasterId, t.appId, t.stationId,
                        t.callSign, null).toString());
            }
            addStreamUrl(_stream.getUrl());
            addStreamUrl(_stream.getUrlLowBandwidth());
        }
    }

    private void addStreamUrl(String url) {
        if (!TextUtils.isEmpty(url) && !_streamUrls.contains(url)) {
            _streamUrls.add(url);
        }
    }

    /**
     * Reads the stream's history, keeps the kinds the feature shows (songs, ads or both), drops ads
     * older than their expiry (minutes) unless ads are kept, and stops at the limit (0 = no limit).
     */
    private void reload() {
        Context context = getActivity();
        if (context == null) {
            return;
        }

        List<PlaylistItem> all = new ArrayList<>();
        // One stream may have been recorded under any of its URLs, so all histories are merged.
        for (String url : _streamUrls) {
            List<PlaylistItem> items = MediaService.getRecentlyPlayed(context, url);
            if (items != null) {
                all.addAll(items);
            }
        }

        // Sorted before filtering, so the limit below keeps the newest items.
        Collections.sort(all, new Comparator<PlaylistItem>() {
            @Override
            public int compare(PlaylistItem a, PlaylistItem b) {
                return b.getPlayedAt().compareTo(a.getPlayedAt());
            }
        });

        boolean songs = _feature.showSongs() || _feature.showBoth();
        boolean ads = _feature.showAds() || _feature.showBoth();
        // Minutes to milliseconds: an expiration of 30 gives 1,800,000, so an ad played 31 minutes
        // ago (1,860,000 ms) is dropped unless ads are kept; 0 or less means ads never expire.
        long expiry = _feature.getAdExpiration() * 60000L;
        long now = System.currentTimeMillis();
        int limit = _feature.getLimit();

        List<PlaylistItem> shown = new ArrayList<>(all.size());
        for (PlaylistItem item : all) {
            // The limit counts shown items, not read ones: with a limit of 5 and songs hidden, the
            // five newest unexpired ads are shown even if songs came between them.
            if (limit > 0 && shown.size() >= limit) {
                break;
            }
            // Every item that is not a Song is treated as an ad.
            if (item instanceof Song) {
                if (songs) {
                    shown.add(item);
                }
            } else if (ads) {
                boolean expired = !_feature.isAdKept() && expiry > 0 &&
                        now - item.getPlayedAt().getTime() > expiry;
                if (!expired) {
                    shown.add(item);
                }
            }
        }

        _adapter.setItems(shown);

        // Reported only once; later reloads reach the container through the adapter's change
        // notification.
        if (_isInScroller && _readyListener != null) {
            _readyListener.onListFeatureReady(this, _feature, _adapter);
            _readyListener = null;
        }
    }

    private String getStreamName(PlaylistItem item) {
        // A song's own stream name wins; otherwise the configured stream's name, or null when no
        // stream was found.
        if (item instanceof Song && !TextUtils.isEmpty(((Song) item).getStreamName())) {
            return ((Song) item).getStreamName();
        }
        return _stream != null ? _stream.getName() : null;
    }

    private void showInfo(Song song) {
        // A song without an info link opens nothing.
        if (!TextUtils.isEmpty(song.getInfoLink())) {
            FeatureColors colors = _feature.getColors();
            _featureSupport.showFeatureContentFragment(_feature, _feature.getDetailDisplayType(),
                    WebLinkFragment.newInstance(song.getInfoLink(), colors.getBackground(),
                            colors.getForeground()));
        }
    }

    private void share(Song song) {
        // Link order: the feature's alternate link, then the stream's, then the store URL, which
        // is null before the host has a config.
        String url = _feature.getAlternateShareLink();
        if (TextUtils.isEmpty(url) && _stream != null) {
            url = _stream.getAlternateShareLink();
        }
        if (TextUtils.isEmpty(url)) {
            url = _shareProvider.getStoreUrl();
        }
        String byLine = song.getByLine(Locale.getDefault(), getString(R.string.screens_song_name_format));
        String streamName = getStreamName(song);
        // Without a stream name only the by-line is shared.
        String text = TextUtils.isEmpty(streamName) ? byLine :
                getString(R.string.screens_share_song_format, byLine, streamName);
        _shareProvider.shareItem(new SimpleShareable(text, url, false));
    }

    private void toggleFavorite(Song song, ColorableImageButton button) {
        if (_songManager.isFavorite(song)) {
            _songManager.removeFavorite(song);
        } else {
            _songManager.addFavorite(song);
        }
        // The state is read back rather than flipped locally, so the button always matches
        // SongManager.
        showFavorite(button, _songManager.isFavorite(song));
    }

    private static void showFavorite(ColorableImageButton button, boolean favorite) {
        button.setSelected(favorite);
        button.setImageResource(favorite ? android.R.drawable.star_on : android.R.drawable.star_off);
    }

    private final BroadcastReceiver _playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without a stream URL reloads too; one for another stream is ignored.
            String url = intent.getStringExtra("com.quavaren.media.STREAM_URL");
            // Posted, so the history already holds the new item when it is read.
            if (url == null || _streamUrls.contains(url)) {
                // Removing first merges a burst of broadcasts into one reload.
                _handler.removeCallbacks(_reloadRunnable);
                _handler.post(_reloadRunnable);
            }
        }
    };

    private class ItemAdapter extends BaseAdapter implements DateAdapterInterface {

        private final LayoutInflater _inflater;
        private final DateFormat _timeFormat;
        /**
         * One ad view per DFP ad, kept so a row scrolled back into view shows the loaded banner
         * instead of requesting a new one; reuse depends on DfpAd's equals and hashCode.
         */
        private final Map<DfpAd, PublisherAdView> _adViews = new HashMap<>();
        private List<PlaylistItem> _items = new ArrayList<>(0);

        ItemAdapter(Context context) {
            _inflater = LayoutInflater.from(context);
            _timeFormat = android.text.format.DateFormat.getTimeFormat(context);
        }

        void setItems(List<PlaylistItem> items) {
            _items = items;
            notifyDataSetChanged();
        }

        void destroyAds() {
            for (PublisherAdView adView : _adViews.values()) {
                adView.destroy();
            }
            _adViews.clear();
        }

        @Override
        public int getCount() {
            return _items.size();
        }

        @Override
        public PlaylistItem getItem(int position) {
            return _items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The play time in milliseconds serves as the row id.
            return _items.get(position).getPlayedAt().getTime();
        }

        @Override
        public Date getDateForItem(int position) {
            return _items.get(position).getPlayedAt();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row keeps its old state, so every view below, visibility included, is set
            // on each call.
            if (convertView == null) {
                convertView = _inflater.inflate(R.layout.recently_played_item, parent, false);
            }
            FeatureColors colors = _feature.getColors();
            int foreground = colors.getForeground();
            final PlaylistItem item = getItem(position);

            NetworkImageView art = (NetworkImageView) convertView.findViewById(R.id.recentlyPlayedArt);
            TextView title = (TextView) convertView.findViewById(R.id.recentlyPlayedTitle);
            TextView streamName = (TextView) convertView.findViewById(R.id.recentlyPlayedStream);
            TextView time = (TextView) convertView.findViewById(R.id.recentlyPlayedTime);
            FrameLayout adContainer = (FrameLayout) convertView.findViewById(R.id.recentlyPlayedAd);
            final ColorableImageButton info = (ColorableImageButton) convertView.findViewById(R.id.recentlyPlayedInfo);
            final ColorableImageButton favorite = (ColorableImageButton) convertView.findViewById(R.id.recentlyPlayedFavorite);
            final ColorableImageButton share = (ColorableImageButton) convertView.findViewById(R.id.recentlyPlayedShare);

            title.setTextColor(foreground);
            streamName.setTextColor(foreground);
            time.setTextColor(foreground);
            time.setText(_timeFormat.format(item.getPlayedAt()));

            String name = getStreamName(item);
            if (_feature.hasName() && !TextUtils.isEmpty(name)) {
                streamName.setText(name);
                streamName.setVisibility(View.VISIBLE);
            } else {
                streamName.setVisibility(View.GONE);
            }

            // Clears a banner left in the row by its previous item.
            adContainer.removeAllViews();
            adContainer.setVisibility(View.GONE);

            if (item instanceof Song) {
                final Song song = (Song) item;
                title.setText(song.getByLine(Locale.getDefault(), getString(R.string.screens_song_name_format)));

                String image = song.getImageLink();
                // Falls back to the stream's image; with neither, a null URL clears the image the
                // recycled row had.
                if (TextUtils.isEmpty(image) && _stream != null) {
                    image = _stream.getImageLink();
                }
                if (_feature.hasImage()) {
                    art.setVisibility(View.VISIBLE);
                    art.setImageUrl(TextUtils.isEmpty(image) ? null : image, _volleyProvider.getImageLoader());
                } else {
                    art.setVisibility(View.GONE);
                }

                bindButton(info, _feature.hasInfo() && !TextUtils.isEmpty(song.getInfoLink()), colors,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showInfo(song);
                            }
                        });
                bindButton(favorite, _feature.hasFavorite(), colors, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleFavorite(song, favorite);
                    }
                });
                // Set after binding so a recycled row shows this song's favourite state.
                if (_feature.hasFavorite()) {
                    showFavorite(favorite, _songManager.isFavorite(song));
                }
                bindButton(share, _feature.hasShare(), colors, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        share(song);
                    }
                });
            } else {
                title.setText(R.string.screens_advertisement);
                art.setVisibility(View.GONE);
                info.setVisibility(View.GONE);
                favorite.setVisibility(View.GONE);
                share.setVisibility(View.GONE);

                // A DFP ad shows its banner again, with the size and cart it played with.
                if (item instanceof DfpAd) {
                    PublisherAdView adView = getAdView((DfpAd) item, parent.getContext());
                    // A view can have only one parent, and the cached ad view may still sit in
                    // another recycled row, so it is detached first.
                    if (adView.getParent() != null) {
                        ((ViewGroup) adView.getParent()).removeView(adView);
                    }
                    adContainer.addView(adView);
                    adContainer.setVisibility(View.VISIBLE);
                }
            }
            return convertView;
        }

        private void bindButton(ColorableImageButton button, boolean shown, FeatureColors colors,
                                View.OnClickListener listener) {
            if (shown) {
                button.setVisibility(View.VISIBLE);
                button.setColors(colors);
                // Not focusable, so the button does not take focus from its row and row clicks
                // still reach the list.
                button.setFocusable(false);
                button.setOnClickListener(listener);
            } else {
                button.setVisibility(View.GONE);
            }
        }

        private PublisherAdView getAdView(DfpAd ad, Context context) {
            PublisherAdView adView = _adViews.get(ad);
            if (adView == null) {
                adView = new PublisherAdView(context);
                adView.setAdUnitId(ad.getAdUnit());
                adView.setAdSizes(parseAdSize(ad.getSize()));
                PublisherAdRequest.Builder builder = new PublisherAdRequest.Builder();
                if (!TextUtils.isEmpty(ad.getCart())) {
                    // The cart is sent as custom targeting under "cart" only when present.
                    builder.addCustomTargeting("cart", ad.getCart());
                }
                adView.loadAd(builder.build());
                _adViews.put(ad, adView);
            }
            return adView;
        }
    }

    /**
     * "300, 250" gives a 300x250 size; anything unreadable gives a banner.
     */
    private static AdSize parseAdSize(String size) {
        if (size != null) {
            // Anything but two comma-separated integers falls back to a banner: "728x90" splits
            // into one part, and "a, b" throws and is caught.
            String[] parts = size.split(",");
            if (parts.length == 2) {
                try {
                    return new AdSize(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()));
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return AdSize.BANNER;
    }
}

/*
 * Shows a SoundCloud playlist as a list with a player bar, plays the chosen track through a bound
 * MediaService, and can add tracks to the user's SoundCloud favorites. update() fetches the track
 * list through Volley, and onResponse fills TrackAdapter; when the fragment has its own view,
 * onResponse then posts checkMediaStatus so the player bar reflects whatever the service is
 * already streaming. Playback state arrives as local broadcasts that carry a stream URL, and only
 * those matching _linkUri drive the play button, the one-second time updater and the autoplay
 * advance. Inside a scroller no view is built and the adapter is handed to the ready listener
 * instead. addFavorite starts the connect flow, refreshes an expired token, or posts the favorite,
 * and it calls itself again after each token change.
 */
package com.quavaren.wallaby;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.quavaren.media.MediaService;
import com.quavaren.view.ColorableImageButton;
import com.quavaren.volley.VolleyErrorWithCachedResponse;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.data.Shareable;
import com.quavaren.wallaby.data.SoundCloudToken;
import com.quavaren.wallaby.data.SoundCloudTrack;
import com.quavaren.wallaby.feature.AppSettings;
import com.quavaren.wallaby.feature.AudioRssFeed;
import com.quavaren.wallaby.feature.DateAdapterInterface;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.quavaren.wallaby.feature.ListFeatureInterface;
import com.quavaren.wallaby.feature.SoundCloud;
import com.quavaren.wallaby.util.NowPlayingBroadcast;
import com.quavaren.wallaby.util.ShareUtil;
import com.quavaren.wallaby.util.SoundCloudUtil;
import com.jacobsmedia.app.ListWithProgressFragment;
import com.jacobsmedia.util.Formats;
import com.jacobsmedia.util.RichTextUtils;
import com.jacobsmedia.view.AlertDialogFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class SoundCloudFragment extends ListWithProgressFragment implements SwipeRefreshLayout.OnRefreshListener,
        View.OnClickListener, SeekBar.OnSeekBarChangeListener, Response.ErrorListener,
        Response.Listener<List<SoundCloudTrack>>, ListFeatureInterface {

    private static final String TAG = SoundCloudFragment.class.getSimpleName();
    /**
     * Formats each row's track date as a two-digit day, abbreviated month name and two-digit year,
     * in the default locale taken when the class loads.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd MMM yy", Locale.getDefault());

    /**
     * Links the connect activity started in addFavorite to its result in onActivityResult, so both
     * places must use this same value.
     */
    private static final int REQUEST_SOUNDCLOUD_CONNECT = 7372;

    /**
     * onAttach reads these arguments back and throws if the feature is missing, so instances need
     * arguments in the shape makeArguments builds.
     */
    public static SoundCloudFragment newInstance(SoundCloud feature, boolean isInScroller) {
        SoundCloudFragment fragment = new SoundCloudFragment();
        fragment.setArguments(makeArguments(feature, isInScroller));
        return fragment;
    }

    /**
     * The keys here must match those read in onAttach. selectTrack also reuses this bundle so the
     * now-playing broadcast carries the same feature and scroller flag.
     */
    private static Bundle makeArguments(SoundCloud feature, boolean isInScroller) {
        Bundle result = new Bundle(2);
        result.putParcelable("com.quavaren.wallaby.FEATURE", feature);
        result.putBoolean("com.quavaren.wallaby.IS_IN_SCROLLER", isInScroller);
        return result;
    }

    private SoundCloud _feature;
    private String _trackListUrl;
    private boolean _isInScroller;
    /**
     * True only inside a scroller with a negative limit; setData then keeps only the first track.
     */
    private boolean _isSingleViewMode;

    private ShareProvider _shareProvider;
    private VolleyProvider _volleyProvider;
    private FeatureSupportInterface _featureSupport;
    private ListFeatureInterface.OnListFeatureReadyListener _readyListener;
    private TrackAdapter _adapter;
    /**
     * update() starts a new request only when this is null or has already delivered, so repeated
     * refreshes never queue a second list request while one is pending.
     */
    private Request<?> _trackRequest;

    private TextView _info;
    private SwipeRefreshLayout _swipeRefreshLayout;
    private View _playerView;
    private View _progress;
    private ColorableImageButton _playButton;
    private TextView _title;
    private TextView _time;
    private SeekBar _seekBar;
    private Button _autoplayButton;

    /**
     * Adapter position of the current track, or -1 before any selection; the STOPPED handler adds
     * one to it to pick the autoplay successor.
     */
    private int _selectedIndex = -1;
    private SoundCloudTrack _track;
    /**
     * True once the service has been asked to play _linkUri or reports it as playing or paused;
     * onPlayClick then resumes instead of restarting, and seek-bar drags are honoured only while
     * it is set.
     */
    private boolean _isMediaInitialized = false;
    /**
     * Milliseconds to seek to on the next BUFFERING or PLAYING broadcast for this stream; zero
     * means no seek is pending, and the receiver resets it to zero after use.
     */
    private int _restartPosition = 0;
    /**
     * Set when a track is selected before the service connects, so checkMediaStatus can start or
     * resume that track once the connection arrives; each use resets it to false.
     */
    private boolean _autostart = false;
    /**
     * Stream URL of the selected track with the client id appended by getStreamUrl; service state
     * and every broadcast are compared against this exact string.
     */
    private String _linkUri;
    private MediaService _mediaService;
    private boolean _autoplay;
    /**
     * Loaded from preferences in onAttach, replaced after a connect or refresh, and cleared when a
     * refresh fails or a favorite request answers 401.
     */
    private SoundCloudToken _soundCloudToken;
    private SharedPreferences _preferences;
    private SharedPreferences _mainSharedPreferences;
    /**
     * Track waiting for the connect flow to finish; onActivityResult favorites it once a token
     * arrives and clears it on any other result.
     */
    private SoundCloudTrack _sharingTrack;

    public SoundCloudFragment() {
        super(R.layout.fragment_soundcloud);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host activity must implement all three interfaces; the rethrown exception names each
        // of them so any missing one shows in the message.
        try {
            _shareProvider = (ShareProvider) context;
            _volleyProvider = (VolleyProvider) context;
            _featureSupport = (FeatureSupportInterface) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement " + ShareProvider.class.getSimpleName()
                    + ", " + VolleyProvider.class.getSimpleName()
                    + ", and " + FeatureSupportInterface.class.getSimpleName());
        }

        Bundle arguments = getArguments();
        _isInScroller = arguments.getBoolean("com.quavaren.wallaby.IS_IN_SCROLLER");
        _feature = arguments.getParcelable("com.quavaren.wallaby.FEATURE");

        if (_feature == null) {
            throw new RuntimeException("Missing data");
        }

        // The playlist URL comes from a string resource format filled with the feature's permalink
        // and client id.
        _trackListUrl = getString(R.string.feature_soundcloud_playlist_uri_format,
                _feature.getPermalink(), _feature.getClientId());
        // A negative limit doubles as a flag: update and setData use its absolute value as the
        // count, so a limit of -5 fetches five tracks, and inside a scroller the sign also selects
        // single-view mode.
        _isSingleViewMode = _isInScroller && _feature.getLimit() < 0;

        _preferences = context.getSharedPreferences("soundcloudtoken", Context.MODE_PRIVATE);
        // The token is stored as a JSON string. One that fails to parse, or parses but is not
        // valid, is removed from memory and from preferences, so addFavorite will begin the
        // connect flow.
        if (_preferences.contains("soundcloudtoken")) {
            try {
                JSONObject tokenJson = new JSONObject(_preferences.getString("soundcloudtoken", null));
                _soundCloudToken = new SoundCloudToken(tokenJson);
            } catch (JSONException e) {
                Log.w(TAG, "Exception parsing SoundCloud token: " + e.getMessage(), e);
            }

            if (_soundCloudToken == null || !_soundCloudToken.isValid()) {
                _soundCloudToken = null;
                _preferences.edit().remove("soundcloudtoken").apply();
            }
        }

        // Autoplay lives in the shared "settings" store, the same one setAutoplay writes back to.
        _mainSharedPreferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        _autoplay = AudioRssFeed.isAudioAutoPlayEnabled(_mainSharedPreferences);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // In a scroller no view exists, so every view field stays null; showPlaying, showStopped
        // and updateTime return early, and onResponse only notifies the ready listener.
        if (_isInScroller) {
            return null;
        }

        final ViewGroup base = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);
        if (base == null) {
            return null;
        }
        // Returning true consumes every touch that reaches the base layout and that no child
        // handled, so nothing passes through to views behind this fragment; performClick on
        // ACTION_UP keeps accessibility click handling working.
        base.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    v.performClick();
                }
                return true;
            }
        });

        final FeatureColors colors = _feature.getColors();
        final int foreground = colors.getForeground();

        Resources resources = getResources();
        ListView listView = (ListView) base.findViewById(android.R.id.list);
        listView.setDivider(FeatureColors.createDividerDrawable(resources, foreground,
                FeatureColors.ImagePosition.NONE));
        listView.setDividerHeight(resources.getDimensionPixelSize(R.dimen.list_divider_height));

        TextView title = (TextView) base.findViewById(R.id.soundCloudTitle);
        _info = (TextView) base.findViewById(R.id.soundCloudInfo);

        if (_feature.showTitle()) {
            title.setText(_feature.getName());
            title.setTextColor(foreground);
        } else {
            title.setVisibility(View.GONE);
        }

        if (_feature.hasSetInfo()) {
            _info.setTextColor(foreground);
        } else {
            _info.setVisibility(View.GONE);
        }

        // The player bar is inflated separately and stays hidden until selectTrack shows it for
        // the first chosen track.
        _playerView = inflater.inflate(R.layout.soundcloud_player, container, false);
        _playerView.setVisibility(View.GONE);

        _progress = _playerView.findViewById(R.id.soundCloudPlayerProgress);
        _playButton = (ColorableImageButton) _playerView.findViewById(R.id.soundCloudPlayerPlayButton);
        _playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPlayClick();
            }
        });
        _seekBar = (SeekBar) _playerView.findViewById(R.id.soundCloudPlayerSeekBar);
        _title = (TextView) _playerView.findViewById(R.id.soundCloudPlayerTitle);
        _time = (TextView) _playerView.findViewById(R.id.soundCloudPlayerTime);
        ColorableImageButton soundCloudButton = (ColorableImageButton) _playerView.findViewById(R.id.soundCloudPlayerSoundCloudButton);
        soundCloudButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSoundCloudClick();
            }
        });
        ColorableImageButton shareButton = (ColorableImageButton) _playerView.findViewById(R.id.soundCloudPlayerShareButton);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onShareClick();
            }
        });
        _autoplayButton = (Button) _playerView.findViewById(R.id.soundCloudPlayerAutoplayButton);
        _autoplayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAutoplayClick();
            }
        });

        View dividerTop = _playerView.findViewById(R.id.soundCloudPlayerDividerTop);
        View dividerBottom = _playerView.findViewById(R.id.soundCloudPlayerDividerBottom);

        _title.setTextColor(foreground);
        _time.setTextColor(foreground);
        _playButton.setColors(colors);
        soundCloudButton.setColorFilter(_feature.getLogoColor(), PorterDuff.Mode.MULTIPLY);

        if (_feature.hasShare()) {
            shareButton.setColors(colors);
        } else {
            shareButton.setVisibility(View.INVISIBLE);
        }

        // The seek bar runs from 0 to 1000, parts per thousand of the track; onProgressChanged and
        // updateTime convert using the service's duration in milliseconds.
        _seekBar.setOnSeekBarChangeListener(this);
        _seekBar.setMax(1000);
        // On API 16 and later the existing thumb is tinted; earlier versions cannot read it back,
        // so a thumb drawable is loaded, tinted and set.
        if (Build.VERSION.SDK_INT >= 16) {
            _seekBar.getThumb().setColorFilter(foreground, PorterDuff.Mode.MULTIPLY);
        } else {
            Drawable thumbDrawable = getResources().getDrawable(R.drawable.player_thumb);
            if (thumbDrawable != null) {
                thumbDrawable.setColorFilter(foreground, PorterDuff.Mode.MULTIPLY);
                _seekBar.setThumb(thumbDrawable);
            }
        }

        Drawable progressDrawable = _seekBar.getProgressDrawable();
        progressDrawable.setColorFilter(foreground, PorterDuff.Mode.MULTIPLY);

        int dividerColor = colors.getButtonNormal();
        dividerTop.setBackgroundColor(dividerColor);
        dividerBottom.setBackgroundColor(dividerColor);

        _autoplayButton.setTextColor(colors.getButtonText());
        setBackground(_autoplayButton, colors.getButtonBackgroundDrawable());
        // Called with the value just read, so it only syncs the button's selected state;
        // setAutoplay writes preferences only when the value changes.
        setAutoplay(_autoplay);

        ViewGroup autoplayContainer = (ViewGroup) _autoplayButton.getParent();
        autoplayContainer.getChildAt(1).setVisibility(View.GONE); // hide the autoplay row's second child

        // BOTTOM appends the player after every child; otherwise it goes before the last child, so
        // with three children the index is 3 or 2.
        int index = _feature.getPlayerType() == SoundCloud.PlayerType.BOTTOM ? base.getChildCount() :
                base.getChildCount() - 1;
        base.addView(_playerView, index, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // The base layout is wrapped in a swipe-refresh layout that asks the list, through
        // canChildScrollUp, whether a pull should refresh or scroll.
        _swipeRefreshLayout = new ListFragmentSwipeRefreshLayout(container.getContext());
        _swipeRefreshLayout.addView(base, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        _swipeRefreshLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        _swipeRefreshLayout.setOnRefreshListener(this);
        _swipeRefreshLayout.setBackgroundColor(colors.getBackground());
        _swipeRefreshLayout.setColorSchemeColors(colors.getHeader(), colors.getButtonSelected(),
                colors.getButtonPressed(), foreground);

        return _swipeRefreshLayout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter is built here because its constructor needs the activity; update(true) then
        // starts the first load with the progress view showing.
        _adapter = new TrackAdapter();
        setListAdapter(_adapter);
        String pattern = getString(R.string.feature_feed_empty);
        setEmptyText(RichTextUtils.stringWithColor(pattern, _feature.getColors().getForeground()));
        update(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        Context context = getActivity();
        if (context == null) {
            return;
        }

        // Start and bind the MediaService:
        Intent startIntent = new Intent(context, MediaService.class);
        // _mediaService stays null until onServiceConnected fires, so code running before then
        // takes the deferred _autostart path in selectTrack.
        MediaService.safeStart(context);
        context.bindService(startIntent, _mediaServiceConnection, Context.BIND_AUTO_CREATE);

        // These four actions are the ones _playerReceiver handles; any other action reaching it
        // falls through the switch.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.quavaren.media.BUFFERING");
        filter.addAction("com.quavaren.media.PLAYING");
        filter.addAction("com.quavaren.media.PAUSED");
        filter.addAction("com.quavaren.media.STOPPED");
        LocalBroadcastManager.getInstance(context).registerReceiver(_playerReceiver, filter);
    }

    @Override
    public void onStop() {
        super.onStop();
        // The one-second updater is stopped first so it cannot touch the service after the unbind
        // below.
        _handler.removeCallbacks(_playerUpdater);

        // The list request is cancelled so onResponse cannot update views after stop; token and
        // favorite requests carry this fragment as their tag and are caught by cancelAll just
        // below.
        if (_trackRequest != null) {
            _trackRequest.cancel();
            _trackRequest = null;
        }

        _volleyProvider.getRequestQueue().cancelAll(this);

        Context context = getActivity();
        // Bound in onStart whether or not the service has connected since.
        context.unbindService(_mediaServiceConnection);
        // unbindService does not deliver onServiceDisconnected, so the reference is cleared here
        // and later calls see the service as unbound.
        _mediaService = null;

        LocalBroadcastManager.getInstance(context).unregisterReceiver(_playerReceiver);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // SoundCloud favorite may be awaiting completion of OAuth flow to complete action:
        if (requestCode == REQUEST_SOUNDCLOUD_CONNECT &&
                resultCode == Activity.RESULT_OK &&
                data != null && data.hasExtra("com.quavaren.wallaby.SOUNDCLOUD_CONNNECT_RESULT")) {
            String json = data.getStringExtra("com.quavaren.wallaby.SOUNDCLOUD_CONNNECT_RESULT");
            // The authorization code from the connect result is exchanged for a token; an empty
            // code leaves everything unchanged, including _sharingTrack.
            String code = SoundCloudUtil.getCodeFromConnectResponse(json);

            if (!TextUtils.isEmpty(code)) {
                Request<SoundCloudToken> request = new SoundCloudToken.SoundCloudTokenRequest(
                        _feature.getClientId(), _feature.getClientSecret(), code,
                        new Response.Listener<SoundCloudToken>() {
                            @Override
                            public void onResponse(SoundCloudToken response) {
                                // The new token is kept in memory and persisted as JSON, and the
                                // waiting track, if any, goes back through addFavorite, which now
                                // takes the favorite or refresh path.
                                _soundCloudToken = response;
                                _preferences.edit()
                                        .putString("soundcloudtoken", response.getJsonObject().toString())
                                        .apply();

                                if (_sharingTrack != null) {
                                    addFavorite(_sharingTrack);
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        AlertDialogFragment.newInstance(R.string.feature_soundcloud_unable_to_authenticate,
                                false).show(getChildFragmentManager(), "alert");
                    }
                });
                // Tagged with the fragment so cancelAll in onStop drops it if the fragment stops
                // first.
                request.setTag(SoundCloudFragment.this);
                _volleyProvider.getRequestQueue().add(request);
            }
        } else {
            // A cancel, another request code, or a result without the extra drops the waiting
            // track, so a later successful connect will not favorite it unexpectedly.
            _sharingTrack = null;
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Tapping a row selects it and, when the service is bound, starts playing it at once.
        selectTrack(position);
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh already shows its own spinner, so the list is reloaded without hiding
        // it.
        update(false);
    }

    @Override
    public void onClick(View v) {
        // Holder makes this fragment the listener for both row buttons and tags them with their
        // track; any click that is not the SoundCloud button is treated as the share button.
        if (v.getId() == R.id.soundCloudSoundCloudButton) {
            showWebsite(((SoundCloudTrack) v.getTag()).getPermalinkUrl());
        } else {
            doShare((SoundCloudTrack) v.getTag());
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags act, and only once media is initialized. With a 240000 ms track and
        // progress 250, seekTo is 240000 * 250 / 1000 = 60000 ms; the long product keeps large
        // durations from overflowing.
        if (fromUser && _mediaService != null && _isMediaInitialized) {
            long seekTo = _mediaService.getDuration();
            seekTo = seekTo * progress / 1000;
            _mediaService.seekTo((int) seekTo);
            updateTime();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Created at construction, so it posts to the looper of the thread that builds the fragment;
     * the updater and the posted checkMediaStatus run there.
     */
    private final Handler _handler = new Handler();

    private ServiceConnection _mediaServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is the service's local binder, so the service object is used directly;
            // checkMediaStatus then syncs the player bar with whatever it is already streaming.
            _mediaService = ((MediaService.LocalBinder) service).getService();
            checkMediaStatus();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            _mediaService = null;
        }
    };

    private BroadcastReceiver _playerReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast counts only when the service is bound and its stream URL equals the
            // selected track's; any other broadcast, such as for a different stream, resets this
            // player bar to stopped.
            boolean matches = _mediaService != null && _linkUri != null &&
                    _linkUri.equals(intent.getStringExtra("com.quavaren.media.STREAM_URL"));

            if (matches) {
                switch (intent.getAction()) {
                    case "com.quavaren.media.BUFFERING":
                        _isMediaInitialized = true;
                        // A pending restart position is applied on the first buffering or playing
                        // report, then cleared so later reports do not seek again.
                        if (_restartPosition > 0) {
                            _mediaService.seekTo(_restartPosition);
                            _restartPosition = 0;
                        }
                        showPlaying(true);
                        break;

                    case "com.quavaren.media.PLAYING":
                        _isMediaInitialized = true;
                        if (_restartPosition > 0) {
                            _mediaService.seekTo(_restartPosition);
                            _restartPosition = 0;
                        }
                        showPlaying(false);
                        break;

                    case "com.quavaren.media.PAUSED":
                        showStopped();
                        break;

                    case "com.quavaren.media.STOPPED":
                        // WAS_COMPLETED tells a natural end of the track apart from an explicit
                        // stop.
                        boolean isComplete = intent.getBooleanExtra("com.quavaren.media.WAS_COMPLETED",
                                false);

                        // Autoplay advances only after a completed track that has a next row: with
                        // five rows, finishing index 3 selects 4, while finishing index 4 just
                        // shows stopped.
                        if (isComplete && _autoplay && _selectedIndex < _adapter.getCount() - 1) {
                            _isMediaInitialized = false;
                            selectTrack(_selectedIndex + 1);
                        } else {
                            _isMediaInitialized = false;
                            showStopped();
                        }
                        break;
                }
            } else {
                Log.d(TAG, "Player Broadcast NO MATCH " + intent.getAction() + " got " +
                        intent.getStringExtra("com.quavaren.media.STREAM_URL") + " instead of " + _linkUri);
                showStopped();
            }
        }
    };

    /**
     * Each run removes any queued copy of itself before rescheduling, so repeated posts from
     * showPlaying still leave a single one-second loop.
     */
    private final Runnable _playerUpdater = new Runnable() {
        @Override
        public void run() {
            _handler.removeCallbacks(this);
            updateTime();
            _handler.postDelayed(this, 1000);
        }
    };

    @Override
    public void onErrorResponse(VolleyError error) {
        // A failed request can still carry cached data; if it holds a track list it is shown as a
        // normal response, and if the cast fails the underlying cause is logged instead.
        if (error instanceof VolleyErrorWithCachedResponse) {
            try {
                @SuppressWarnings("unchecked")
                List<SoundCloudTrack> data = (List<SoundCloudTrack>) ((VolleyErrorWithCachedResponse) error).response;
                onResponse(data);
                return;
            } catch (ClassCastException e) {
                Log.e(TAG, "Cached data was not of correct type: " + e.getMessage(), e);
                error = (VolleyError) error.getCause();
            }
        }

        Log.e(TAG, "Error loading tracks: " + error.getMessage(), error);
        // An empty list still goes through onResponse so the progress view hides, swipe is
        // re-enabled and the empty text shows.
        onResponse(new ArrayList<SoundCloudTrack>(0));
    }

    @Override
    public void onResponse(List<SoundCloudTrack> response) {
        // setData applies the display limit, so the adapter may hold fewer tracks than the
        // response.
        _adapter.setData(response);
        if (!_isInScroller) {
            _swipeRefreshLayout.setRefreshing(false);
            _swipeRefreshLayout.setEnabled(true);

            if (isResumed()) {
                setListShown(true);
            } else {
                setListShownNoAnimation(true);
            }

            if (_feature.hasSetInfo()) {
                // Durations are summed in milliseconds over the whole response, not just the rows
                // shown, then formatted by formatInfoTime.
                long totalDuration = 0;
                for (SoundCloudTrack track : response) {
                    totalDuration += track.getDuration();
                }

                _info.setText(getString(R.string.feature_soundcloud_info_format,
                        response.size(), formatInfoTime(totalDuration)));
            }

            // Posted rather than called directly, so the adapter's new rows are in place before
            // checkMediaStatus looks for a row matching the service's stream.
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    checkMediaStatus();
                }
            });
        } else if (_readyListener != null) {
            _readyListener.onListFeatureReady(this, _feature, _adapter);
        }
    }

    @Override
    public void setOnListFeatureReadyListener(OnListFeatureReadyListener listener) {
        _readyListener = listener;
    }

    /**
     * Nothing happens before a track is selected or while unbound. A selected button means
     * playing, so it pauses; an uninitialized track is started fresh; anything else is resumed.
     */
    public void onPlayClick() {
        if (_mediaService == null || _linkUri == null) {
            return;
        }

        if (_playButton.isSelected()) {
            MediaService.pause(getActivity());
        } else if (!_isMediaInitialized) {
            _isMediaInitialized = true;
            MediaService.playPodcast(getActivity(), Uri.parse(_linkUri), _track.getTitle());
        } else {
            MediaService.resume(getActivity());
        }
    }

    /**
     * The new value is persisted by setAutoplay and also broadcast as an app setting change.
     */
    public void onAutoplayClick() {
        setAutoplay(!_autoplay);
        AppSettings.broadcastSettingChange(getActivity(), AppSettings.SettingType.AUTOPLAY_AUDIO, _autoplay);
    }

    public void onSoundCloudClick() {
        if (_track != null) {
            showWebsite(_track.getPermalinkUrl());
        }
    }

    public void onShareClick() {
        if (_track != null) {
            doShare(_track);
        }
    }

    /**
     * The share provider shows its choices plus a custom entry labelled from the
     * share-on-SoundCloud string; picking that entry calls the handler, which favorites the track.
     */
    private void doShare(SoundCloudTrack track) {
        String shareTo = getString(R.string.feature_soundcloud_share_on_soundcloud);
        _shareProvider.shareItem(track, shareTo, new ShareUtil.CustomShareHandler() {
            @Override
            public void onShareItem(Shareable item) {
                addFavorite((SoundCloudTrack) item);
            }
        });
    }

    /**
     * Three paths: with no usable token the connect flow starts and the track waits in
     * _sharingTrack; an expired token is refreshed first; otherwise the favorite request is sent.
     */
    private void addFavorite(final SoundCloudTrack track) {
        if (_soundCloudToken == null || !_soundCloudToken.isValid()) {
            _sharingTrack = track;
            String url = SoundCloudUtil.getConnectUrl(_feature.getClientId());
            FeatureColors colors = _feature.getColors();
            Bundle args = WebLinkFragment.createArguments(url, colors.getBackground(),
                    colors.getForeground(), "quavaren://oauth/soundcloud",
                    "com.quavaren.wallaby.SOUNDCLOUD_CONNNECT_RESULT");
            // When nested, the parent fragment starts the activity, so its onActivityResult
            // receives the result first.
            Fragment parent = getParentFragment();
            if (parent != null) {
                parent.startActivityForResult(FragmentContainerActivity.createIntent(getActivity(),
                        WebLinkFragment.class.getName(), args), REQUEST_SOUNDCLOUD_CONNECT);
            } else {
                startActivityForResult(FragmentContainerActivity.createIntent(getActivity(),
                        WebLinkFragment.class.getName(), args), REQUEST_SOUNDCLOUD_CONNECT);
            }
        } else if (_soundCloudToken.isExpired()) {
            // A successful refresh is persisted and the favorite retried with the new token; a
            // failed one clears the token, so the retry takes the connect-flow path.
            Request<SoundCloudToken> request = new SoundCloudToken.SoundCloudTokenRequest(
                    _feature.getClientId(), _feature.getClientSecret(), _soundCloudToken,
                    new Response.Listener<SoundCloudToken>() {
                        @Override
                        public void onResponse(SoundCloudToken response) {
                            _soundCloudToken = response;
                            _preferences.edit()
                                    .putString("soundcloudtoken", response.getJsonObject().toString())
                                    .apply();
                            addFavorite(track);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e(TAG, "Error while refreshing SoundCloud token: " + error.getMessage(), error);
                    clearSoundCloudToken();
                    addFavorite(track);
                }
            });
            request.setTag(this);
            _volleyProvider.getRequestQueue().add(request);
        } else {
            Request<?> request = new SoundCloudUtil.SoundCloudAddFavoriteRequest(_soundCloudToken,
                    track.getId(), new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Toast.makeText(getActivity(), R.string.feature_soundcloud_favorite_added, Toast.LENGTH_LONG).show();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // A 401 means the stored token was rejected, so it is cleared and the retry
                    // falls into the connect flow; any other error just shows an alert.
                    if (error.networkResponse != null && error.networkResponse.statusCode == 401) {
                        // Something went wrong with token -- dispose of it and start over:
                        Log.w(TAG, "Unexpected authorization error while adding favorite to SoundCloud: " +
                                error.getMessage(), error);
                        clearSoundCloudToken();
                        addFavorite(track);
                    } else {
                        Log.e(TAG, "Error adding favorite to SoundCloud: " + error.getMessage(), error);
                        AlertDialogFragment.newInstance(R.string.feature_soundcloud_unable_to_favorite,
                                false).show(getChildFragmentManager(), "alert");
                    }
                }
            });
            request.setTag(this);
            _volleyProvider.getRequestQueue().add(request);
        }
    }

    /**
     * Clears both the in-memory token and the stored copy, so a later addFavorite starts the
     * connect flow.
     */
    private void clearSoundCloudToken() {
        _soundCloudToken = null;
        _preferences.edit().remove("soundcloudtoken").apply();
    }

    /**
     * EXTERNAL opens the URL in another app when one can handle it and shows an alert otherwise;
     * any other display type shows the page in a WebLinkFragment placed by the feature support
     * host.
     */
    private void showWebsite(String url) {
        Feature.DetailDisplayType type = _feature.getContentDisplayType();
        if (type == Feature.DetailDisplayType.EXTERNAL) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                startActivity(intent);
            } else {
                AlertDialogFragment.newInstance(R.string.feature_feed_no_activity, false)
                        .show(getChildFragmentManager(), "alert");
            }
        } else {
            FeatureColors colors = _feature.getColors();
            Fragment fragment = WebLinkFragment.newInstance(url, colors.getBackground(), colors.getForeground());
            _featureSupport.showFeatureContentFragment(_feature, type, fragment);
        }
    }

    private void update(boolean showProgress) {
        // With showProgress the list is hidden and swipe disabled until onResponse restores both;
        // inside a scroller there are no views to change.
        if (!_isInScroller && showProgress) {
            if (isResumed()) {
                setListShown(false);
            } else {
                setListShownNoAnimation(false);
            }

            _swipeRefreshLayout.setEnabled(false);
        }

        if (_trackRequest == null || _trackRequest.hasHadResponseDelivered()) {
            // The absolute limit is passed as the track count, and this fragment is both the
            // success and the error listener.
            _trackRequest = new SoundCloudTrack.SoundCloudTrackListRequest(_trackListUrl, Math.abs(_feature.getLimit()),
                    this, this);
            _volleyProvider.getRequestQueue().add(_trackRequest);
        }
    }

    /**
     * An empty adapter selects nothing; an out-of-range position wraps to the first row, so
     * position 7 of 5 rows plays row 0.
     */
    private void selectTrack(int position) {
        int count = _adapter.getCount();
        if (count == 0) {
            return;
        }

        if (position >= count || position < 0) {
            position = 0;
        }

        _selectedIndex = position;
        _track = _adapter.getItem(position);
        _linkUri = _track.getStreamUrl(_feature.getClientId());

        // The player bar is null inside a scroller, so only playback state changes there.
        if (_playerView != null) {
            _playerView.setVisibility(View.VISIBLE);
            _title.setText(_track.getTitle());
            _time.setText(R.string.video_default_time);
            _seekBar.setProgress(0);
        }

        // The now-playing broadcast carries arguments that can rebuild this fragment, with the
        // track title given in two places.
        Bundle args = makeArguments(_feature, _isInScroller);
        NowPlayingBroadcast.sendNowPlayingBroadcast(getActivity(), _feature,
                SoundCloudFragment.class.getName(), args, _track.getTitle(),
                _track.getTitle(), null);

        // With the service bound, playback starts now; otherwise _autostart defers it to
        // checkMediaStatus, which runs when the connection arrives.
        if (_mediaService != null) {
            _autostart = false;
            _isMediaInitialized = true;
            MediaService.playPodcast(getActivity(), Uri.parse(_linkUri), _track.getTitle());
        } else {
            _isMediaInitialized = false;
            _autostart = true;
        }
    }

    private void checkMediaStatus() {
        // Only podcast-type streams are compared; with no service or another stream type the
        // player bar is left as it is.
        if (_mediaService == null || _mediaService.getStreamType() != MediaService.StreamType.PODCAST) {
            return;
        }

        String streamUrl = _mediaService.getStreamUrl();
        boolean matches = _linkUri != null && _linkUri.equals(streamUrl);

        // When the service holds the selected track, the bar mirrors it; a pending autostart
        // resumes a paused stream or starts a stopped one.
        if (matches) {
            if (_mediaService.isPlaying()) {
                _autostart = false;
                _isMediaInitialized = true;
                showPlaying(_mediaService.isBuffering());
            } else {
                // Paused keeps the track initialized so play resumes from the same place; a
                // stopped stream leaves it uninitialized.
                _isMediaInitialized = _mediaService.isPaused();
                showStopped();

                if (_isMediaInitialized) {
                    updateTime();
                    if (_autostart) {
                        _autostart = false;
                        MediaService.resume(getActivity());
                    }
                } else if (_autostart) {
                    _autostart = false;
                    _isMediaInitialized = true;
                    MediaService.playPodcast(getActivity(), Uri.parse(_linkUri), _track.getTitle());
                }
            }
        } else if (_linkUri != null && _autostart) {
            _autostart = false;
            _isMediaInitialized = true;
            MediaService.playPodcast(getActivity(), Uri.parse(_linkUri), _track.getTitle());
        } else if (_adapter != null) {
            // If not, we may need to check list and select first matching item:
            String clientId = _feature.getClientId();
            // With nothing pending, the first row whose stream URL equals the service's is
            // selected, which also shows the player bar for it.
            for (int i = 0; i < _adapter.getCount(); i++) {
                if (streamUrl.equals(_adapter.getItem(i).getStreamUrl(clientId))) {
                    selectTrack(i);
                    break;
                }
            }
        }
    }

    /**
     * While buffering the spinner shows and the timer is not started; once playing, the spinner
     * hides and the one-second updater begins.
     */
    private void showPlaying(boolean isBuffering) {
        if (_isInScroller) {
            return;
        }

        _playButton.setSelected(true);

        if (isBuffering) {
            _progress.setVisibility(View.VISIBLE);
        } else {
            _handler.post(_playerUpdater);
            _progress.setVisibility(View.INVISIBLE);
        }
    }

    private void showStopped() {
        if (_isInScroller) {
            return;
        }

        // The updater is removed so the time and seek bar stay frozen while paused or stopped.
        _handler.removeCallbacks(_playerUpdater);
        _playButton.setSelected(false);
        _progress.setVisibility(View.INVISIBLE);
    }

    private void updateTime() {
        if (_isInScroller) {
            return;
        }

        // The seek bar is null until onCreateView runs, and the service is null until it connects.
        if (_mediaService == null || _seekBar == null) {
            return;
        }

        int position = _mediaService.getCurrentPosition();
        int duration = _mediaService.getDuration();

        // A zero or unknown duration skips the update to avoid dividing by zero. For position
        // 60000 and duration 240000, progress is 250 and the label shows the 180000 ms remaining.
        if (duration > 0) {
            long seekPosition = 1000L * position / duration;
            _seekBar.setProgress((int) seekPosition);

            int time = Math.max(duration - position, 0);
            _time.setText(Formats.formatTime(time));
        }
    }

    /**
     * The button always reflects the value, but preferences are written only on a change, so
     * repeated calls with the same value are cheap.
     */
    private void setAutoplay(boolean autoplay) {
        if (_autoplayButton != null) {
            _autoplayButton.setSelected(autoplay);
        }

        if (autoplay != _autoplay) {
            _autoplay = autoplay;
            if (_mainSharedPreferences != null) {
                AudioRssFeed.setAudioAutoPlayEnabled(_mainSharedPreferences, autoplay);
            }
        }
    }

    /**
     * Seconds are dropped: 3930000 ms gives 1 hour and 65 - 60 = 5 minutes, "1h 5m", while 2700000
     * ms gives "45m".
     */
    private static String formatInfoTime(long duration) {
        long hours = TimeUnit.MILLISECONDS.toHours(duration);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(duration) -
                TimeUnit.HOURS.toMinutes(hours);

        if (hours > 0) {
            return String.format(Locale.US, "%dh %dm", hours, minutes);
        } else {
            return minutes + "m";
        }
    }

    /**
     * Before ICS the list counts as scrolled when the first visible row is past index 0 or its top
     * sits above the list's top padding.
     */
    private static boolean canListViewScrollUp(ListView listView) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return ViewCompat.canScrollVertically(listView, -1);
        } else {
            return listView.getChildCount() > 0 &&
                    (listView.getFirstVisiblePosition() > 0 || listView.getChildAt(0)
                            .getTop() < listView.getPaddingTop());
        }
    }

    /**
     * setBackground exists only from API 16, so older versions use the deprecated call.
     */
    @SuppressWarnings("deprecation")
    private static void setBackground(View view, Drawable drawable) {
        if (Build.VERSION.SDK_INT < 16) {
            view.setBackgroundDrawable(drawable);
        } else {
            view.setBackground(drawable);
        }
    }

    /**
     * Swipe-refresh layout whose pull-to-refresh depends on the fragment's list view rather than
     * its direct child.
     */
    private class ListFragmentSwipeRefreshLayout extends SwipeRefreshLayout {

        public ListFragmentSwipeRefreshLayout(Context context) {
            super(context);
        }

        @Override
        public boolean canChildScrollUp() {
            // Reports the list as scrollable only while it is visible and not at its top; while
            // hidden it returns false.
            ListView listView = getListView();
            return listView.getVisibility() == View.VISIBLE && canListViewScrollUp(listView);
        }
    }

    /**
     * Adapter for the track rows; it also supplies each row's date through DateAdapterInterface.
     */
    private class TrackAdapter extends ArrayAdapter<SoundCloudTrack> implements DateAdapterInterface {
        private final LayoutInflater _inflater;
        private final String _timeFormat;

        public TrackAdapter() {
            super(getActivity(), 0);
            _inflater = (LayoutInflater) getActivity().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            _timeFormat = getString(R.string.feature_soundcloud_time_format);
        }

        /**
         * Replaces all rows. Single-view mode shows one track; otherwise the absolute limit
         * applies and zero means no limit, so a limit of -3 shows one row in single-view mode and
         * three rows elsewhere.
         */
        public void setData(List<SoundCloudTrack> data) {
            clear();

            if (data != null) {
                int displayLimit;
                if (_isSingleViewMode) {
                    displayLimit = 1;
                } else {
                    displayLimit = Math.abs(_feature.getLimit());
                }

                if (displayLimit == 0) {
                    // If we're not restricted to a limit, use the addAll method on API 11 and
                    // higher, or add each track individually on older API versions:
                    if (Build.VERSION.SDK_INT >= 11) {
                        addAll(data);
                    } else {
                        for (SoundCloudTrack track : data) {
                            add(track);
                        }
                    }
                } else {
                    // Stops at whichever is smaller, the data size or the limit, so a short
                    // response is shown whole.
                    for (int i = 0; i < data.size() && i < displayLimit; i++) {
                        add(data.get(i));
                    }
                }
            }
        }

        /**
         * Rows are recycled through the convert view, and the Holder tagged on it is reused, so
         * colours and listeners are set only once per inflated row.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = _inflater.inflate(R.layout.soundcloud_list_item, parent, false);
            }

            Holder holder = Holder.get(convertView, _feature, SoundCloudFragment.this);
            SoundCloudTrack track = getItem(position);
            holder.title.setText(track.getTitle());
            // The formatted duration is placed into the time format string from resources.
            holder.time.setText(String.format(Locale.US, _timeFormat, Formats.formatTime(track.getDuration())));
            holder.plays.setText(String.valueOf(track.getPlaybackCount()));
            holder.favorites.setText(String.valueOf(track.getFavoriteCount()));
            holder.date.setText(DATE_FORMAT.format(track.getDate()));
            holder.soundCloudButton.setTag(track);
            // An invisible share button is not tagged, since it cannot be clicked.
            if (holder.shareButton.getVisibility() == View.VISIBLE) {
                holder.shareButton.setTag(track);
            }

            return convertView;
        }

        /**
         * Gives the row's track date to whatever reads dates through DateAdapterInterface.
         */
        @Override
        public Date getDateForItem(int position) {
            return getItem(position).getDate();
        }
    }

    /**
     * Caches the views of one track row, with colours, visibility and click listeners applied once
     * when the row is first inflated.
     */
    private static class Holder {
        ImageButton soundCloudButton;
        TextView title;
        TextView time;
        TextView plays;
        TextView favorites;
        TextView date;
        ColorableImageButton shareButton;

        /**
         * A view already tagged with a Holder reuses it; otherwise the constructor looks up the
         * views and sets the tag.
         */
        public static Holder get(View view, SoundCloud feature, View.OnClickListener clickListener) {
            if (view.getTag() instanceof Holder) {
                return (Holder) view.getTag();
            }

            return new Holder(view, feature, clickListener);
        }

        private Holder(View view, SoundCloud feature, View.OnClickListener clickListener) {
            soundCloudButton = (ImageButton) view.findViewById(R.id.soundCloudSoundCloudButton);
            // Buttons inside list rows are made non-focusable so tapping elsewhere on the row
            // still reaches onListItemClick.
            soundCloudButton.setFocusable(false);
            soundCloudButton.setOnClickListener(clickListener);
            title = (TextView) view.findViewById(R.id.soundCloudTrackTitle);
            time = (TextView) view.findViewById(R.id.soundCloudTime);
            plays = (TextView) view.findViewById(R.id.soundCloudPlays);
            favorites = (TextView) view.findViewById(R.id.soundCloudFavorites);
            date = (TextView) view.findViewById(R.id.soundCloudDate);
            shareButton = (ColorableImageButton) view.findViewById(R.id.soundCloudShare);
            shareButton.setFocusable(false);
            shareButton.setOnClickListener(clickListener);

            FeatureColors colors = feature.getColors();
            int foreground = colors.getForeground();

            soundCloudButton.setColorFilter(feature.getLogoColor(), PorterDuff.Mode.MULTIPLY);
            title.setTextColor(foreground);
            time.setTextColor(foreground);

            if (feature.hasDate()) {
                date.setTextColor(foreground);
            } else {
                date.setVisibility(View.INVISIBLE);
            }

            if (feature.hasShare()) {
                shareButton.setColors(colors);
            } else {
                shareButton.setVisibility(View.INVISIBLE);
            }

            setTextAndDrawablesColor(plays, foreground);
            setTextAndDrawablesColor(favorites, foreground);

            view.setTag(this);
        }

        /**
         * Each compound drawable is mutated before tinting so the colour filter does not spread to
         * other views sharing the same drawable resource.
         */
        private static void setTextAndDrawablesColor(TextView textView, int color) {
            textView.setTextColor(color);

            for (Drawable drawable : textView.getCompoundDrawables()) {
                if (drawable != null) {
                    drawable.mutate();
                    drawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
                }
            }
        }
    }
}

/*
 * Runs a configurable radio player screen. It picks a layout from the feature's player size,
 * colors it, places buttons and embedded ad views, and restores the last chosen stream from
 * preferences. Playback lives in a bound media service, and local broadcasts from that service
 * come back through a receiver that updates the play button, text, art and favorite state.
 * playStream may hand a preroll to PrerollManager, which answers through the play*Preroll
 * callbacks. Views are bound by inject after inflation and nulled by reset in onDestroyView, so
 * late callbacks check them for null.
 */
package com.quavaren.wallaby;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.MailTo;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.net.ConnectivityManagerCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.quavaren.media.MediaService;
import com.quavaren.media.Song;
import com.quavaren.view.ColorableImageButton;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.api.Api;
import com.quavaren.wallaby.api.Nielsen;
import com.quavaren.wallaby.data.Preroll;
import com.quavaren.wallaby.data.SimpleShareable;
import com.quavaren.wallaby.data.Stream;
import com.quavaren.wallaby.feature.AudioPlayer;
import com.quavaren.wallaby.feature.BannerAd;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.quavaren.wallaby.util.NowPlayingBroadcast;
import com.quavaren.wallaby.volley.AlbumArtLinkRequest;
import com.jacobsmedia.activity.VideoPlayerActivity;
import com.jacobsmedia.view.AlertDialogFragment;
import com.jacobsmedia.view.ListDialogFragment;
import com.tritondigital.ads.AdRequestBuilder;
import com.tritondigital.ads.BannerView;
import com.tritondigital.ads.Interstitial;
import com.tritondigital.ads.SyncBannerView;

import java.util.List;
import java.util.Locale;

/**
 * Listens for album art link lookups (Volley string responses), preroll dialog and manager
 * callbacks, the stream picker dialog, and Triton banner and interstitial events. The host
 * activity must also implement the four interfaces checked in onAttach.
 */
public class AudioPlayerFragment extends Fragment implements Response.ErrorListener,
        Response.Listener<String>, PrerollDialogFragment.PrerollDialogListener, PrerollManager.PrerollListener,
        ListDialogFragment.ListDialogFragmentListener, BannerView.BannerListener, Interstitial.InterstitialListener {
    private static final String TAG = "AudioPlayerFragment";

    /**
     * Optional view: absent in layouts without album art, so every use of it is null-checked.
     */
    NetworkImageView _image;
    /**
     * Triton rectangle ad, looked up only for the two LARGE sizes with album art when the feature
     * embeds ads; null otherwise.
     */
    private SyncBannerView _rectangleEmbedAdView;
    private SyncBannerView _bannerEmbedAdView;
    /**
     * Holds the DFP ad view built in code. It is made visible only once an ad loads, and
     * hideEmbededAds hides it again.
     */
    private FrameLayout _dfpAdViewContainer;

    /**
     * Five slots along the control row. Slot 3 starts out holding the play button, and
     * onCreateView fills up to four slots with feature buttons.
     */
    FrameLayout _button1Container;
    FrameLayout _button2Container;
    FrameLayout _button3Container;
    FrameLayout _button4Container;
    FrameLayout _button5Container;

    ColorableImageButton _selectStreamButton;
    ColorableImageButton _favoriteButton;
    /**
     * Optional overlay views, tinted with the background color for LARGE_WITH_ALBUM_ART and
     * MEDIUM_WITH_ALBUM_ART.
     */
    View _topOverlay;
    View _bottomOverlay;

    TextView _displayTextView;
    View _progress;
    ColorableImageButton _shareButton;
    /**
     * Its selected state is the fragment's record of whether a stream is playing or buffering. The
     * play, favorite, share and info actions all read it.
     */
    ColorableImageButton _playButton;

    private PublisherAdView _dfpAdView;

    /**
     * The preroll dialog on screen, or null. It is dismissed by _prerollRunnable or the player
     * receiver, or replaced when a new dialog is shown.
     */
    private PrerollDialogFragment _prerollDialogFragment;

    /**
     * True while an audio preroll plays, and set again when a preroll dialog closes. showStopped
     * does nothing while it is set, and playStream and playNoPreroll clear it.
     */
    private boolean _isInPreroll;
    /**
     * When true, a web button link from a video preroll opens in an outside app instead of a
     * WebLinkFragment.
     */
    private boolean _isPrerollButtonLinkExternal;
    private int _buttonSize;
    /**
     * Makes selectStream start playback. playStream also sets it while waiting for the service,
     * and clears it at the end of a started call; checkMedia clears it when a stream is already
     * playing.
     */
    private boolean _shouldAutoStart = false;
    /**
     * Read only in onListItemSelected. The first pick from the stream list does not force
     * autostart, but later picks do.
     */
    private boolean _firstLoad = true;
    /**
     * The latest album art lookup. onResponse reads its song back, and it is cancelled whenever a
     * new song arrives or playback stops.
     */
    private AlbumArtLinkRequest _artworkLinkRequest;
    /**
     * The song now playing, or null when stopped or when a new stream is chosen. Favorite, share
     * and info need it.
     */
    private Song _lastSong;
    /**
     * Link passed to PrerollManager.confirm once a preroll finishes; cleared after use.
     */
    private String _confirmationLink;
    private AudioPlayer _feature;
    /**
     * The stream currently shown. It stays null until checkMedia or selectStream runs after the
     * service connects.
     */
    private Stream _currentStream;
    /**
     * Carries the preroll choice across a start that was deferred while the service was unbound:
     * when true, the next playStream() skips the preroll.
     */
    private boolean _backFromPreroll;
    private String _prerollButtonLink;
    /**
     * URL of the audio preroll podcast. The player receiver accepts podcast broadcasts only for
     * this URL.
     */
    private String _prerollAudioLink;
    private SharedPreferences _sharedPreferences;
    private String _nielsenAppInfo;
    private String _advertisingId;
    /**
     * Whether any embedded ad view exists. It decides whether _adReceiver is registered in onStart
     * and unregistered in onStop, so it must not change between those calls.
     */
    private boolean _embedAds;
    /**
     * Stream names for the picker dialog, built once on first use.
     */
    private String[] _streamNames;
    /**
     * Index into the feature's streams. It starts at 0, or at the saved stream found in onAttach.
     */
    private int _currentStreamIndex = 0;
    /**
     * Records whether the last Triton request asked for video, so an interstitial error can retry
     * once with audio.
     */
    private boolean _tritonPrerollWasVideo;

    private MediaService _mediaService;
    private ConnectivityManager _connectivityManager;
    private AudioManager _audioManager;
    private Nielsen _nielsenSettings;
    private ShareProvider _shareProvider;
    private VolleyProvider _volleyProvider;
    private EventTrackerInterface _eventTracker;
    private SongManager _songManager;
    private Interstitial _tritonInterstitial;
    private FeatureSupportInterface _featureSupportInterface;

    /**
     * Stores the feature as the only argument. onAttach reads it back under the same key, and
     * sendNowPlayingBroadcast passes the same bundle on together with this class name.
     */
    public static AudioPlayerFragment newInstance(AudioPlayer feature) {
        AudioPlayerFragment fragment = new AudioPlayerFragment();
        Bundle b = new Bundle(1);
        b.putParcelable("com.quavaren.wallaby.feature", feature);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // All four casts must succeed. A host missing any of them fails here with one message that
        // names all four interfaces.
        try {
            _shareProvider = (ShareProvider)context;
            _volleyProvider = (VolleyProvider)context;
            _eventTracker = (EventTrackerInterface)context;
            _featureSupportInterface = (FeatureSupportInterface)context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement "
                    + ShareProvider.class.getSimpleName() + ", "
                    + VolleyProvider.class.getSimpleName() + ", "
                    + FeatureSupportInterface.class.getSimpleName() + ", and "
                    + EventTrackerInterface.class.getSimpleName());
        }

        _songManager = SongManager.getInstance(context);
        _connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        _audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        _feature = getArguments().getParcelable("com.quavaren.wallaby.feature");
        _buttonSize = getResources().getDimensionPixelSize(R.dimen.feature_audio_player_button_size);
        _sharedPreferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);

        // Autostart needs both the feature's autoplay flag and the user preference, which defaults
        // to allowed.
        _shouldAutoStart = _feature.isAutoplay() &&
                _sharedPreferences.getBoolean("com.quavaren.wallaby.ALLOW_AUTOSTART", true);

        // Restores the saved stream by its id, read from a per-feature key that selectStream
        // writes. An id of 0 means nothing was saved, and an id no longer in the list leaves the
        // index at 0. Example: saved id 42 found at position 2 sets _currentStreamIndex to 2.
        if (_sharedPreferences.getBoolean("com.quavaren.wallaby.SAVE_LAST_STREAM", true)) {
            String featureStreamKey = "com.quavaren.wallaby.LAST_STREAM_" + _feature.getId();
            int lastStreamId = _sharedPreferences.getInt(featureStreamKey, 0);

            if (lastStreamId > 0) {
                List<Stream> streams = _feature.getStreams();

                for (int i = 0; i < streams.size(); i++) {
                    if (lastStreamId == streams.get(i).getId()) {
                        _currentStreamIndex = i;
                        break;
                    }
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int layoutId;

        // Each player size maps to its own layout. Any other size uses fragment_audio_player_0,
        // and the later size switch handles those same sizes in its default branch.
        switch (_feature.getPlayerSize()) {
            case SMALL_WITH_ALBUM_ART:
                layoutId = R.layout.fragment_audio_player_2;
                break;
            case MEDIUM_WITH_ALBUM_ART:
                layoutId = R.layout.fragment_audio_player_3;
                break;
            case LARGE_WITH_ALBUM_ART:
                layoutId = R.layout.fragment_audio_player_4;
                break;
            case MEDIUM_WITH_ALBUM_ART_ON_TOP:
                layoutId = R.layout.fragment_audio_player_5;
                break;
            case LARGE_WITH_ALBUM_ART_ON_TOP:
                layoutId = R.layout.fragment_audio_player_6;
                break;
            case MEDIUM_NO_ALBUM_ART:
                layoutId = R.layout.fragment_audio_player_7;
                break;
            case LARGE_NO_ALBUM_ART:
                layoutId = R.layout.fragment_audio_player_8;
                break;
            case SMALL_WITH_BUTTONS:
                layoutId = R.layout.fragment_audio_player_1;
                break;
            default:
                layoutId = R.layout.fragment_audio_player_0;
                break;
        }

        View v = inflater.inflate(layoutId, container, false);

        // Consumes every touch on the root view, so touches do not reach views behind the
        // fragment, and turns each finger lift into a performClick call.
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if(motionEvent.getActionMasked() == MotionEvent.ACTION_UP){
                    view.performClick();
                }
                return true;
            }
        });
        // Binds the view fields and click handlers; it must run before any of those fields is used
        // below.
        inject(this, v);

        // Missing colors fall back to black text on a white background. The preroll dialog uses
        // the same defaults.
        FeatureColors colors = _feature.getColors();
        int fgColor = FeatureColors.getColorOrDefault(colors.getForeground(), Color.BLACK);
        int bgColor = FeatureColors.getColorOrDefault(colors.getBackground(), Color.WHITE);
        v.setBackgroundColor(bgColor);
        _displayTextView.setTextColor(fgColor);
        _playButton.setColors(colors);

        AudioPlayer.PlayerSize playerSize = _feature.getPlayerSize();

        if (_image != null && (playerSize == AudioPlayer.PlayerSize.LARGE_WITH_ALBUM_ART_ON_TOP ||
                playerSize == AudioPlayer.PlayerSize.MEDIUM_WITH_ALBUM_ART_ON_TOP)) {
            _image.setBackgroundColor(_feature.getAlbumArtBackgroundColor());
        }

        // LARGE sizes with art get the rectangle view and then fall through to also get the banner
        // and the DFP container. MEDIUM sizes with art get only those last two, and other sizes
        // get none. Each view is used only if the layout contains it.
        if (_feature.embedAds()) {
            switch (playerSize) {
                case LARGE_WITH_ALBUM_ART:
                case LARGE_WITH_ALBUM_ART_ON_TOP:
                    _rectangleEmbedAdView = (SyncBannerView)v.findViewById(R.id.audioPlayerRectangleEmbededAd);

                    if (_rectangleEmbedAdView != null) {
                        _rectangleEmbedAdView.setListener(this);
                        _rectangleEmbedAdView.setBannerSize(300, 250, 320, 250);
                    }
                    // fall through
                case MEDIUM_WITH_ALBUM_ART:
                case MEDIUM_WITH_ALBUM_ART_ON_TOP:
                    _bannerEmbedAdView = (SyncBannerView)v.findViewById(R.id.audioPlayerBannerEmbededAd);

                    if (_bannerEmbedAdView != null) {
                        _bannerEmbedAdView.setListener(this);
                        _bannerEmbedAdView.setBannerSize(320, 50, 300, 50);
                    }

                    _dfpAdViewContainer = (FrameLayout)v.findViewById(R.id.audioPlayerDfpAdContainer);
                    if (_dfpAdViewContainer != null) {
                        // The DFP view is created in code inside the container. It stays empty
                        // until _adReceiver gets a DFP_AD broadcast.
                        _dfpAdView = new PublisherAdView(_dfpAdViewContainer.getContext());
                        _dfpAdViewContainer.addView(_dfpAdView);
                        _dfpAdView.setAdListener(_adListener);
                    }
            }

            _embedAds = _bannerEmbedAdView != null || _rectangleEmbedAdView != null || _dfpAdView != null;
        }

        // LARGE_WITH_ALBUM_ART and MEDIUM_WITH_ALBUM_ART tint both overlays with the background
        // color, then continue into the favorite, share and button setup shared with the sizes
        // below.
        switch (playerSize) {
            case LARGE_WITH_ALBUM_ART:
            case MEDIUM_WITH_ALBUM_ART:
                _topOverlay.getBackground().setColorFilter(bgColor, PorterDuff.Mode.MULTIPLY);
                _bottomOverlay.getBackground().setColorFilter(bgColor, PorterDuff.Mode.MULTIPLY);
            case SMALL_WITH_ALBUM_ART:
            case SMALL_WITH_BUTTONS:
            case MEDIUM_NO_ALBUM_ART:
            case LARGE_NO_ALBUM_ART:
            case MEDIUM_WITH_ALBUM_ART_ON_TOP:
            case LARGE_WITH_ALBUM_ART_ON_TOP:
                // If only one of favorite and share is enabled, the other is INVISIBLE, so it
                // keeps its space in the row. If neither is enabled, both are GONE.
                if (_feature.hasFavorite()) {
                    _favoriteButton.setColors(colors);

                    if (_feature.hasShare()) {
                        _shareButton.setColors(colors);
                    } else {
                        _shareButton.setVisibility(View.INVISIBLE);
                    }
                } else if (_feature.hasShare()) {
                    _favoriteButton.setVisibility(View.INVISIBLE);
                    _shareButton.setColors(colors);
                } else {
                    _favoriteButton.setVisibility(View.GONE);
                    _shareButton.setVisibility(View.GONE);
                }

                List<AudioPlayer.AudioPlayerButton> buttons = _feature.getButtons();
                int numButtons = buttons.size();

                // With the play button centered in slot 3, feature buttons fill slots 2, 4, 5 and
                // then 1. Buttons past the fourth are ignored.
                if (_feature.isPlayButtonCentered()) {
                    if (numButtons > 0) {
                        addButton(buttons.get(0), _button2Container, colors);
                    }

                    if (numButtons > 1) {
                        addButton(buttons.get(1), _button4Container, colors);
                    }

                    if (numButtons > 2) {
                        addButton(buttons.get(2), _button5Container, colors);
                    }

                    if (numButtons > 3) {
                        addButton(buttons.get(3), _button1Container, colors);
                    }
                } else {
                    // Otherwise the play button moves to slot 1: the two containers swap layout
                    // params and the play view is moved across, then buttons fill slots 2 to 5 in
                    // order. Example: with two buttons the row reads play, button 1, button 2,
                    // empty, empty.
                    ViewGroup.LayoutParams playParams = _button3Container.getLayoutParams();
                    ViewGroup.LayoutParams buttonOneParams = _button1Container.getLayoutParams();

                    //detach the play button and move it over one spot
                    _button3Container.removeViewAt(0);
                    _button3Container.setLayoutParams(buttonOneParams);
                    _button1Container.addView(_playButton);
                    _button1Container.setLayoutParams(playParams);

                    if (numButtons > 0) {
                        addButton(buttons.get(0), _button2Container, colors);
                    }

                    if (numButtons > 1) {
                        addButton(buttons.get(1), _button3Container, colors);
                    }

                    if (numButtons > 2) {
                        addButton(buttons.get(2), _button4Container, colors);
                    }

                    if (numButtons > 3) {
                        addButton(buttons.get(3), _button5Container, colors);
                    }
                }

                break;
            default:
                // The remaining sizes use a single optional select-stream button instead of button
                // slots. It appears only when the feature has more than one stream, and its icon
                // comes from the first button of type 1, defaulting to the plain icon.
                if (_selectStreamButton != null) {
                    List<Stream> streams = _feature.getStreams();

                    if (streams.size() > 1) {
                        List<AudioPlayer.AudioPlayerButton> theseButtons = _feature.getButtons();
                        int theseNumButtons = theseButtons.size();

                        for (int i = 0; i < theseNumButtons; i++) {
                            AudioPlayer.AudioPlayerButton button = theseButtons.get(i);

                            // type 1 is the select stream button
                            if (button.type == 1) {
                                switch (button.icon) {
                                    case 2:
                                        _selectStreamButton.setImageResource(R.drawable.btn_select_stream_2);
                                        break;
                                    case 3:
                                        _selectStreamButton.setImageResource(R.drawable.btn_select_stream_3);
                                        break;
                                    case 4:
                                        _selectStreamButton.setImageResource(R.drawable.btn_select_stream_4);
                                        break;
                                    case 5:
                                        _selectStreamButton.setImageResource(R.drawable.btn_select_stream_5);
                                        break;
                                    default:
                                        _selectStreamButton.setImageResource(R.drawable.btn_select_stream);
                                }
                                break;
                            }
                        }

                        _selectStreamButton.setColors(colors);
                        _selectStreamButton.setOnClickListener(_selectStreamClickListener);
                    } else {
                        _selectStreamButton.setVisibility(View.GONE);
                    }
                }
        }

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Nielsen settings may be absent. The app info then stays null, and streams start without
        // Nielsen data.
        _nielsenSettings = (Nielsen)_featureSupportInterface.getApiOfType(Api.ApiType.NIELSEN);
        _nielsenAppInfo = generateNielsenAppInfo();
        _advertisingId = _featureSupportInterface.getAdvertisingId(true);
    }

    @Override
    public void onStart() {
        super.onStart();

        Context context = getActivity();

        // The first start binds the service and waits for onServiceConnected to call checkMedia.
        // Later starts call checkMedia at once, because the binding is kept until onDestroy.
        if (context != null) {
            if (_mediaService == null) {
                Intent intent = new Intent(context, MediaService.class);
                MediaService.safeStart(context); // make it persist after unbind
                context.bindService(intent, _mediaServiceConnect, Context.BIND_AUTO_CREATE);
            } else {
                checkMedia();
            }

            // Receivers registered here are unregistered in onStop, so the UI follows the service
            // only while the fragment is started.
            LocalBroadcastManager bm = LocalBroadcastManager.getInstance(context);
            IntentFilter f = new IntentFilter();
            f.addAction("com.quavaren.media.BUFFERING");
            f.addAction("com.quavaren.media.PLAYING");
            f.addAction("com.quavaren.media.PAUSED");
            f.addAction("com.quavaren.media.STOPPED");
            f.addAction("com.quavaren.media.NEW_SONG");
            bm.registerReceiver(_playerReceiver, f);

            if (_embedAds) {
                IntentFilter adFilter = new IntentFilter();
                adFilter.addAction("com.quavaren.media.DFP_AD");
                adFilter.addAction("com.quavaren.media.TRITON_AD");
                bm.registerReceiver(_adReceiver, adFilter);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Embedded ad views follow the fragment's resume and pause.
        if (_bannerEmbedAdView != null) _bannerEmbedAdView.onResume();
        if (_rectangleEmbedAdView != null) _rectangleEmbedAdView.onResume();
        if (_dfpAdView != null) _dfpAdView.resume();
    }

    @Override
    public void onPause() {
        super.onPause();

        if (_bannerEmbedAdView != null) _bannerEmbedAdView.onPause();
        if (_rectangleEmbedAdView != null) _rectangleEmbedAdView.onPause();
        if (_dfpAdView != null) _dfpAdView.pause();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Cleared so the UI shows stopped while away. onStart selects it again through checkMedia
        // if the service is still playing one of the feature's streams.
        _playButton.setSelected(false);
        // Drops pending preroll requests from the shared request queue.
        PrerollManager.cancelAll(_volleyProvider.getRequestQueue());
        LocalBroadcastManager bm = LocalBroadcastManager.getInstance(getContext());
        bm.unregisterReceiver(_playerReceiver);

        if (_embedAds) {
            bm.unregisterReceiver(_adReceiver);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Nulls every bound view. Non-view state and the service binding stay until onDestroy.
        AudioPlayerFragment.reset(this);
    }

    @Override
    public void onDestroy() {
        // Unbinding does not end playback, because onStart also started the service.
        if (_mediaService != null) {
            getContext().unbindService(_mediaServiceConnect);
            _mediaService = null;
        }

        if (_artworkLinkRequest != null) {
            _artworkLinkRequest.cancel();
        }

        // Removes a pending auto-dismiss so it cannot run against a destroyed fragment.
        _handler.removeCallbacks(_prerollRunnable);

        if (_tritonInterstitial != null) {
            _tritonInterstitial.release();
        }

        if (_bannerEmbedAdView != null) {
            _bannerEmbedAdView.release();
        }

        if (_rectangleEmbedAdView != null) {
            _rectangleEmbedAdView.release();
        }

        if (_dfpAdView != null) {
            _dfpAdView.destroy();
        }

        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 2115 is used by all three video preroll starters in this fragment.
        if (requestCode == 2115) {
            Log.d(TAG, "back from video preroll with result " + resultCode);

            // Result 1 opens the button link kept by playVideoWithLinkPreroll, and any other
            // result confirms the preroll. In both cases the stream then starts without another
            // preroll.
            if (resultCode == 1) {
                // open the link
                openPrerollLink();
                _prerollButtonLink = null;
            } else {
                PrerollManager.confirm(_confirmationLink, _volleyProvider.getRequestQueue());
                _confirmationLink = null;
            }

            playStream(false);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only a denied or cancelled request (empty results) is remembered in preferences; a grant
        // writes nothing.
        if (requestCode == 249) {
            if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                _sharedPreferences.edit()
                        .putBoolean("com.quavaren.wallaby.ASKED_FOR_RECORD_PERMISSION", true)
                        .apply();
            }
        }
    }

    @Override
    public void onListItemSelected(ListDialogFragment dialog, int which) {
        // The first pick only selects a stream. Later picks also force playback, even if nothing
        // was playing.
        if (_firstLoad) {
            _firstLoad = false;
        } else {
            _shouldAutoStart = true;
        }

        selectStream(which);
    }

    @Override
    public void onErrorResponse(VolleyError e) {
        Log.e(TAG, "Error loading album art link: " + e.getMessage(), e);
        onResponse(null); // show default art
    }

    @Override
    public void onResponse(String url) {
        // An empty or null link falls back to the stream's own image, so both onErrorResponse and
        // an empty answer show the stream art.
        if (TextUtils.isEmpty(url)) {
            url = _currentStream.getImageLink();
        }

        if (_image != null) {
            _image.setImageUrl(url, _volleyProvider.getImageLoader());
        }

        // The song comes from the request itself. That request is the latest one, because each new
        // song or stop cancels the previous lookup.
        Song song = _artworkLinkRequest.getSong();
        song.setImageLink(url);
        updateLastSong(song);
        sendNowPlayingBroadcast(song.getArtistName(), song.getTitle(), url);
    }

    @Override
    public void playNoPreroll() {
        // Clearing the flag lets later stop broadcasts reset the UI again.
        _isInPreroll = false;

        Intent playIntent = getPlayStreamIntent();

        // With no bound service, no current stream or no activity there is no intent, and nothing
        // plays.
        if (playIntent != null) {
            getContext().startService(playIntent);
        }
    }

    @Override
    public void playAudioPreroll(String link, String dialogText, String confirmationLink, boolean showStop) {
        // An empty link means a text-only preroll: the stream starts at once and only the dialog
        // is shown. Otherwise the preroll audio plays as a podcast, and its STOPPED broadcast,
        // caught by the player receiver, starts the stream.
        if (TextUtils.isEmpty(link)) {
            playNoPreroll();
        } else {
            _isInPreroll = true;
            _prerollAudioLink = link;
            MediaService.playPodcast(getContext(), Uri.parse(link), "Audio Pre-roll", _currentStream.getImageLink());
        }

        _confirmationLink = confirmationLink;

        // Any open dialog is dismissed first. A new one is shown only while the fragment is
        // resumed; otherwise no dialog is kept.
        if (!TextUtils.isEmpty(dialogText)) {
            if (_prerollDialogFragment != null) {
                _prerollDialogFragment.dismissAllowingStateLoss();
            }

            if (isResumed()) {
                FeatureColors colors = _feature.getColors();

                _prerollDialogFragment = PrerollDialogFragment.newInstance(
                        dialogText,
                        showStop,
                        FeatureColors.getColorOrDefault(colors.getBackground(), Color.WHITE),
                        FeatureColors.getColorOrDefault(colors.getForeground(), Color.BLACK));
                _prerollDialogFragment.setListener(this);
                _prerollDialogFragment.show(getChildFragmentManager(), "preroll");
            } else {
                _prerollDialogFragment = null;
            }

            // For a text-only preroll the stream is already playing, so the dialog is dismissed
            // after 15000 ms. An audio preroll keeps its dialog until the audio ends or the user
            // closes it.
            if (!_isInPreroll) {
                _handler.postDelayed(_prerollRunnable, 15000);
            }
        }
    }

    @Override
    public void playVideoPreroll(String link, String confirmationLink) {
        // Video prerolls stop the audio first and return through onActivityResult with request
        // code 2115.
        MediaService.stop(getContext());
        _confirmationLink = confirmationLink;

        Intent videoIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link), getContext(), VideoPlayerActivity.class);
        startActivityForResult(videoIntent, 2115);
    }

    @Override
    public void playVideoWithLinkPreroll(String link, String buttonLink, String buttonText, boolean linkExternal) {
        MediaService.stop(getContext());
        _confirmationLink = null;
        // The button link and its external flag are kept for openPrerollLink, and no confirmation
        // link is kept for this kind of preroll.
        _prerollButtonLink = buttonLink;
        _isPrerollButtonLinkExternal = linkExternal;

        Intent videoIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link), getContext(), VideoPlayerActivity.class)
                .putExtra("com.jacobsmedia.BUTTON_TEXT", buttonText);
        startActivityForResult(videoIntent, 2115);
    }

    @Override
    public void playXappPreroll(String link) {
        // The link is not used; the stream starts without a preroll.
        playNoPreroll();
    }

    @Override
    public void playDfpVideoPreroll(String link) {
        MediaService.stop(getContext());
        _confirmationLink = null;

        Intent videoIntent = VideoPlayerActivity.createDfpVideoIntent(getContext(), link);
        startActivityForResult(videoIntent, 2115);
    }

    @Override
    public void playTritonInterstitial() {
        // Only a Triton stream with a context gets an interstitial. Every other case, including a
        // null request builder, starts the stream directly.
        if (_currentStream != null && _currentStream.isTritonStream() && getContext() != null) {
            AdRequestBuilder builder = buildTritonAdRequestBuilder(true);

            if (builder == null) {
                playNoPreroll();
            } else {
                // One interstitial is created on first use and reused; onDestroy releases it.
                if (_tritonInterstitial == null) {
                    _tritonInterstitial = new Interstitial(getContext());
                    _tritonInterstitial.setListener(this);
                }

                _tritonInterstitial.showAd(builder);
            }
        } else {
            playNoPreroll();
        }
    }

    @Override
    public void onPrerollDialogClosed() {
        // Cancels the auto-dismiss, then posts the decision so it runs after whatever is already
        // queued on the main thread. If a queued call such as playStream or playNoPreroll clears
        // _isInPreroll first, the UI shows stopped. Otherwise the preroll is confirmed and the
        // stream starts.
        _handler.removeCallbacks(_prerollRunnable);

        _isInPreroll = true;

        _handler.post(new Runnable() {
            @Override
            public void run() {
                if (_isInPreroll) {
                    PrerollManager.confirm(_confirmationLink, _volleyProvider.getRequestQueue());
                    _confirmationLink = null;

                    if (_prerollDialogFragment != null) {
                        _prerollDialogFragment = null;
                    }

                    playStream(false);
                    showPlaying(true);
                } else {
                    showStopped();
                }
            }
        });
    }

    @Override
    public void onInterstitialClosed(Interstitial interstitial) {
        Log.d(TAG, "onInterstitialClosed");
        // Once the interstitial closes, the stream starts without another preroll.
        playStream(false);
    }

    @Override
    public void onInterstitialError(Interstitial interstitial, int error) {
        Log.d(TAG, "onInterstitialError: " + Interstitial.debugErrorToStr(error));

        // A failed video request is retried once as audio. Building the audio request sets
        // _tritonPrerollWasVideo to false, so a second error plays the stream. A failed audio
        // request plays the stream at once.
        if (_tritonPrerollWasVideo) {
            AdRequestBuilder builder = buildTritonAdRequestBuilder(false);

            if (builder != null) {
                interstitial.showAd(builder);
            } else {
                playStream(false);
            }
        } else {
            playStream(false);
        }
    }

    @Override
    public void onInterstitialStarted(Interstitial interstitial) {
        Log.d(TAG, "onInterstitialStarted");
    }

    @Override
    public void onBannerLoaded(BannerView bannerView) {
        Log.d(TAG, "onBannerLoaded: " + ((bannerView == _bannerEmbedAdView) ? "banner" : "rectangle"));
        // A loaded embedded ad takes the place of the art, and hideEmbededAds brings the art back.
        bannerView.setVisibility(View.VISIBLE);

        if (_image != null) {
            _image.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onBannerCleared(BannerView bannerView) {
        Log.d(TAG, "onBannerCleared: " + ((bannerView == _bannerEmbedAdView) ? "banner" : "rectangle"));
        hideEmbededAds();
    }

    @Override
    public void onBannerError(BannerView bannerView, int error) {
        // Errors are only logged; the ad views are left as they are.
        Log.d(TAG, "onBannerError: " + ((bannerView == _bannerEmbedAdView) ? "banner" : "rectangle")
                + " - " + BannerView.debugErrorToStr(error));
    }

    public void onPlayClick() {
        // Taps are ignored until the service is bound.
        if (_mediaService == null) {
            return;
        }

        // Selected means playing or buffering, so a tap stops playback and logs a stop event.
        // Otherwise the tap starts the stream, which may go through a preroll.
        if (_playButton.isSelected()) {
            MediaService.stop(getActivity());
            logStreamEvent(false, null);
            showStopped();
        } else {
            playStream();
        }
    }

    public void onFavoriteClick(View v) {
        // Works only while playing with a known song. The button's selected state mirrors whether
        // the song is a favorite.
        if (_lastSong != null && _playButton.isSelected()) {
            if (v.isSelected()) {
                _songManager.removeFavorite(_lastSong);
                v.setSelected(false);
            } else {
                _songManager.addFavorite(_lastSong);
                v.setSelected(true);
            }
        }
    }

    public void onShareClick() {
        // Sharing needs a playing song. The link is the stream's alternate share link or, when
        // that is empty, the store URL from the host.
        if (_lastSong != null && _playButton.isSelected()) {
            String url = _currentStream.getAlternateShareLink();

            if (TextUtils.isEmpty(url)) {
                url = _shareProvider.getStoreUrl();
            }

            SimpleShareable shareable = new SimpleShareable(
                    getString(R.string.feature_audio_player_share_song_format,
                            _lastSong.getByLine(Locale.getDefault(),
                                    getString(R.string.feature_audio_player_song_name_format)),
                            _currentStream.getName()),
                    url,
                    false);
            _shareProvider.shareItem(shareable);
        }
    }

    /**
     * Created during field initialization, so it posts to the looper of the thread that builds the
     * fragment.
     */
    private final Handler _handler = new Handler();

    private final Runnable _prerollRunnable = new Runnable() {
        @Override
        public void run() {
            // Auto-dismiss for text-only preroll dialogs, posted from playAudioPreroll. It can come
            // after the state is saved, while the app is away.
            if (_prerollDialogFragment != null) {
                _prerollDialogFragment.dismissAllowingStateLoss();
                _prerollDialogFragment = null;
            }
        }
    };

    /**
     * A new connection feeds checkMedia, which either adopts a stream that is already playing or
     * selects the saved one.
     */
    private ServiceConnection _mediaServiceConnect = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            _mediaService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            MediaService.LocalBinder binder = (MediaService.LocalBinder)service;
            _mediaService = binder.getService();
            checkMedia();
        }
    };

    private BroadcastReceiver _playerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Rejects broadcasts that arrive with no stream chosen or no URL, and podcast
            // broadcasts other than the current audio preroll. These show stopped, and showStopped
            // itself does nothing during a preroll.
            String url = intent.getStringExtra("com.quavaren.media.STREAM_URL");

            if (_currentStream == null || url == null ||
                    (MediaService.StreamType.PODCAST.name().equals(intent.getStringExtra("com.quavaren.media.STREAM_TYPE"))
                    && !url.equals(_prerollAudioLink))) {
                showStopped();
                return;
            }

            String action = intent.getAction();

            // Broadcasts for the current stream drive the UI. PAUSED matches none of these
            // branches and changes nothing.
            if (isCurrentStream(url)) {
                if ("com.quavaren.media.BUFFERING".equals(action)) {
                    showPlaying(true);
                } else if ("com.quavaren.media.PLAYING".equals(action)) {
                    Log.d(TAG, "PLAYING");
                    showPlaying(false);
                } else if ("com.quavaren.media.NEW_SONG".equals(action)) {
                    Song song = intent.getParcelableExtra("com.quavaren.media.SONG");
                    onNewSong(song);
                } else if ("com.quavaren.media.STOPPED".equals(action)) {
                    showStopped();
                }
            } else {
                // Any other URL reaching here is the audio preroll; its STOPPED during a preroll
                // confirms it, closes the dialog and starts the stream. Example: the preroll URL L
                // sends PLAYING. L is not the current stream and the action is not STOPPED, so
                // showStopped runs and returns at once because _isInPreroll is set.
                if ("com.quavaren.media.STOPPED".equals(action) && _isInPreroll) {
                    PrerollManager.confirm(_confirmationLink, _volleyProvider.getRequestQueue());
                    _confirmationLink = null;

                    if (_prerollDialogFragment != null) {
                        _prerollDialogFragment.dismiss();
                        _prerollDialogFragment = null;
                    }

                    playStream(false);
                    showPlaying(true);
                } else {
                    showStopped();
                }
            }
        }
    };

    private final AdListener _adListener = new AdListener() {
        // Names indexed by error code; codes beyond the list are logged as plain numbers.
        private final String[] errors = {"internal error", "invalid request", "network error", "no fill"};

        @Override
        public void onAdFailedToLoad(int errorCode) {
            Log.d(TAG, "onDfpAdFailedToLoad: " + (errorCode < errors.length ? errors[errorCode] : errorCode));
        }

        @Override
        public void onAdLoaded() {
            Log.d(TAG, "onDfpAdLoaded");
            // Shows the container and hides the art, as onBannerLoaded does for the Triton views.
            _dfpAdViewContainer.setVisibility(View.VISIBLE);

            if (_image != null) {
                _image.setVisibility(View.INVISIBLE);
            }
        }
    };

    private BroadcastReceiver _adReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A DFP broadcast needs both an ad unit and a size. The size string picks medium
            // rectangle, fluid, or banner for anything else, and a non-empty cart value is sent as
            // custom targeting.
            if ("com.quavaren.media.DFP_AD".equals(intent.getAction())) {
                if (_dfpAdView != null) {
                    String adUnit = intent.getStringExtra("com.quavaren.media.DFP_AD_UNIT");
                    String adSize = intent.getStringExtra("com.quavaren.media.DFP_SIZE");
                    String cart = intent.getStringExtra("com.quavaren.media.DFP_CART");

                    if (adUnit != null && adSize != null) {
                        if (BannerAd.AD_SIZE_300_250.equals(adSize)) {
                            _dfpAdView.setAdSizes(AdSize.MEDIUM_RECTANGLE);
                        } else if (BannerAd.AD_SIZE_320_320.equals(adSize)) {
                            _dfpAdView.setAdSizes(AdSize.FLUID);
                        } else {
                            _dfpAdView.setAdSizes(AdSize.BANNER);
                        }

                        _dfpAdView.setAdUnitId(adUnit);

                        PublisherAdRequest.Builder requestBuilder = new PublisherAdRequest.Builder();

                        if (!TextUtils.isEmpty(cart)) {
                            requestBuilder.addCustomTargeting("cart", cart);
                        }

                        _dfpAdView.loadAd(requestBuilder.build());
                    }
                }
            } else if ("com.quavaren.media.TRITON_AD".equals(intent.getAction())) {
                // Triton cue points go to each embedded view that exists and matches the stream's
                // configured ad size.
                Bundle adInfo = intent.getBundleExtra("com.quavaren.media.TRITON_CUE_POINT");

                if (adInfo != null && _currentStream != null) {
                    Stream.TritonValues tritonValues = _currentStream.getTritonValues();

                    if (_bannerEmbedAdView != null && tritonValues.isBannerSize()) {
                        _bannerEmbedAdView.loadCuePoint(adInfo);
                    }

                    if (_rectangleEmbedAdView != null && tritonValues.isRectangleSize()) {
                        _rectangleEmbedAdView.loadCuePoint(adInfo);
                    }
                }
            }
        }
    };

    private View.OnClickListener _selectStreamClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Names are built once and cached, so later changes to the stream list are not
            // reflected in the picker.
            if (_streamNames == null) {
                List<Stream> streams = _feature.getStreams();
                _streamNames = new String[streams.size()];

                for (int i = 0; i < _streamNames.length; i++) {
                    _streamNames[i] = streams.get(i).getName();
                }
            }

            ListDialogFragment dialog = ListDialogFragment.newInstance(R.string.feature_audio_player_select_stream, _streamNames, true);
            dialog.setListDialogFragmentListener(AudioPlayerFragment.this);
            dialog.show(getChildFragmentManager(), "list");
        }
    };

    private View.OnClickListener _buySongClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }
    };

    private View.OnClickListener _muteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The button's selected state tracks mute, and each tap flips both.
            if (v.isSelected()) {
                setStreamMute(false);
                v.setSelected(false);
            } else {
                setStreamMute(true);
                v.setSelected(true);
            }
        }
    };

    private View.OnClickListener _infoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Needs a playing song. The info event is logged whenever the stream has a
            // getTuneGenieLink value, even if the song has no info link to open.
            if (_lastSong == null || !_playButton.isSelected()) {
                return;
            }

            if (_currentStream != null && !TextUtils.isEmpty(_currentStream.getTuneGenieLink())) {
                _eventTracker.logEvent(EventTrackerInterface.EventType.PLAYER_INFO_BUTTON);
            }

            if (!TextUtils.isEmpty(_lastSong.getInfoLink())) {
                FeatureColors colors = _feature.getColors();

                Bundle b = WebLinkFragment.createArguments(_lastSong.getInfoLink(),
                        colors.getBackground(), colors.getForeground());

                startActivity(FragmentContainerActivity.createIntent(getActivity(),
                        WebLinkFragment.class.getName(), b));
            }
        }
    };

    private void setStreamMute(boolean mute) {
        // From M the mute goes through adjustStreamVolume with flags 0, so no volume UI is
        // requested. Older releases use setStreamMute.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            _audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                    mute ? AudioManager.ADJUST_MUTE : AudioManager.ADJUST_UNMUTE,
                    0);
        } else {
            //noinspection deprecation
            _audioManager.setStreamMute(AudioManager.STREAM_MUSIC, mute);
        }
    }

    private String generateNielsenAppInfo() {
        // Returns null when Nielsen is not configured or the package lookup fails, and callers
        // then leave out Nielsen data.
        if (_nielsenSettings == null) {
            return null;
        }

        String appInfo = null;

        try {
            PackageInfo info = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(),
                    PackageManager.GET_META_DATA);

            appInfo = _nielsenSettings.getAppInfo(
                    getString(R.string.app_name),
                    info.versionName,
                    getResources().getBoolean(R.bool.settings_is_production));
        } catch (PackageManager.NameNotFoundException e) {
            // ignore
        }

        return appInfo;
    }

    private void openPrerollLink() {
        // Handles the button link by kind, in this order: mailto opens an email composer, tel:
        // opens the dialer, a video file opens the in-app player, an audio file opens an outside
        // viewer, and anything else goes to a web view or an outside app. The email, dialer and
        // audio cases do nothing when no app can handle them.
        if (TextUtils.isEmpty(_prerollButtonLink)) {
            return;
        }

        if (MailTo.isMailTo(_prerollButtonLink)) {
            MailTo mailto = MailTo.parse(_prerollButtonLink);
            // The mailto parts become send extras. To and Cc are wrapped in one-element arrays,
            // the form EXTRA_EMAIL and EXTRA_CC take.
            Intent intent = new Intent(Intent.ACTION_SEND);

            if (mailto.getTo() != null) {
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{ mailto.getTo() });
            }

            intent.putExtra(Intent.EXTRA_TEXT, mailto.getBody());
            intent.putExtra(Intent.EXTRA_SUBJECT, mailto.getSubject());

            if (mailto.getCc() != null) {
                intent.putExtra(Intent.EXTRA_CC, new String[]{ mailto.getCc() });
            }

            intent.setType("message/rfc822");
            if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                startActivity(intent);
            }

            return;
        }

        if (_prerollButtonLink.startsWith("tel:")) {
            Intent dialerIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(_prerollButtonLink));
            if (dialerIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                startActivity(dialerIntent);
            }

            return;
        }

        // The MIME type is guessed from the URL's file extension. A link with no known extension
        // skips both media branches.
        String extension = MimeTypeMap.getFileExtensionFromUrl(_prerollButtonLink);
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        Intent intent;

        if (mime != null) {
            if (mime.startsWith("video/")) {
                intent = new Intent(getActivity(), VideoPlayerActivity.class);
                intent.setData(Uri.parse(_prerollButtonLink));
                startActivity(intent);
                return;
            }

            if (mime.startsWith("audio/")) {
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(_prerollButtonLink), normalizeMimeType(mime));

                if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                    startActivity(intent);
                }

                return;
            }
        }

        // An http or https link, matched case-insensitively, that is not marked external opens
        // fullscreen in a WebLinkFragment. Every other link goes to ACTION_VIEW, with an alert
        // when no app resolves it.
        if (!_isPrerollButtonLinkExternal && _prerollButtonLink.toLowerCase(Locale.US).startsWith("http")) {
            FeatureColors colors = _feature.getColors();

            try {
                FeatureSupportInterface supportInterface = (FeatureSupportInterface)getActivity();
                supportInterface.showFeatureContentFragment(
                        _feature,
                        Feature.DetailDisplayType.FULLSCREEN,
                        WebLinkFragment.newInstance(
                                _prerollButtonLink,
                                colors.getBackground(),
                                colors.getForeground()));
            } catch (ClassCastException e) {
                throw new ClassCastException(getActivity().toString() + " must implement "
                        + FeatureSupportInterface.class.getSimpleName());
            }
        } else {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(_prerollButtonLink));

            if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                startActivity(intent);
            } else {
                AlertDialogFragment.newInstance(R.string.feature_banner_ad_no_activity, false)
                        .show(getChildFragmentManager(), "alert");
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private static String normalizeMimeType(String mime) {
        // Before JELLY_BEAN the normalization is done here: trim, lower-case, then drop any
        // parameters after ';'. Example: ' Audio/MPEG; charset=x' becomes 'audio/mpeg; charset=x'
        // and then 'audio/mpeg'.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            return Intent.normalizeMimeType(mime);
        }

        if (mime == null) {
            return null;
        }

        mime = mime.trim().toLowerCase(Locale.getDefault());

        final int semicolonIndex = mime.indexOf(';');

        if (semicolonIndex != -1) {
            mime = mime.substring(0, semicolonIndex);
        }

        return mime;
    }

    private AdRequestBuilder buildTritonAdRequestBuilder(boolean isVideo) {
        Context context = getContext();

        // For a non-Triton stream or a detached fragment, returns null and marks the request as
        // not video.
        if (_currentStream == null || !_currentStream.isTritonStream() || context == null) {
            _tritonPrerollWasVideo = false;
            return null;
        }

        // The host comes from a format string filled with the stream's cmod domain. The query asks
        // for a preroll of the requested kind for the stream's tap id.
        _tritonPrerollWasVideo = isVideo;
        Stream.TritonValues tritonValues = _currentStream.getTritonValues();
        AdRequestBuilder builder = new AdRequestBuilder(context)
                .setHost(getString(R.string.feature_audio_player_triton_preroll_host_format,
                tritonValues.cmodDomain))
                .addQueryParameter("type", "preroll")
                .addQueryParameter("at", isVideo ? "video" : "audio")
                .addQueryParameter("stid", tritonValues.tapId);

        // Location tracking is turned on when either location permission is held.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            builder.enableLocationTracking(true);
        }

        return builder;
    }

    private void hideEmbededAds() {
        // Hides each embedded ad view and shows the art again. Called on new songs, on stops and
        // when a banner is cleared.
        if (_rectangleEmbedAdView != null) {
            _rectangleEmbedAdView.setVisibility(View.GONE);
        }

        if (_bannerEmbedAdView != null) {
            _bannerEmbedAdView.setVisibility(View.GONE);
        }

        if (_dfpAdViewContainer != null) {
            _dfpAdViewContainer.setVisibility(View.GONE);
        }

        if (_image != null) {
            _image.setVisibility(View.VISIBLE);
        }
    }

    private void showPlaying(boolean buffering) {
        // Returns quietly when detached or after the views are released. Buffering shows the
        // buffering text and spinner. Otherwise the text is the song byline, or the stream's
        // playing text when no song is known.
        if (getActivity() == null || _playButton == null) {
            Log.d(TAG, "showPlaying: not running");
            return;
        }

        Log.d(TAG, "showPlaying: running");
        _playButton.setSelected(true);

        if (buffering) {
            _displayTextView.setText(R.string.feature_audio_player_buffering);
            _progress.setVisibility(View.VISIBLE);
        } else if (_currentStream != null) {
            _displayTextView.setText(_lastSong == null ? _currentStream.getPlayingDisplayText() :
                    _lastSong.getByLine(Locale.getDefault(),
                            getString(R.string.feature_audio_player_song_name_format)));
            _progress.setVisibility(View.GONE);
        }
    }

    private void showStopped() {
        // Ignored during a preroll, so broadcasts about the preroll audio do not reset the player.
        if (_isInPreroll) return;

        hideEmbededAds();

        // Cancels a pending art lookup so a late answer cannot bring back a song after the stop.
        if (_artworkLinkRequest != null) {
            _artworkLinkRequest.cancel();
        }

        _playButton.setSelected(false);

        // A broadcast can arrive before the service connects and a stream is chosen: then there is
        // no stream image or text to show.
        if (_image != null && _currentStream != null && !TextUtils.isEmpty(_currentStream.getImageLink())) {
            _image.setImageUrl(_currentStream.getImageLink(), _volleyProvider.getImageLoader());
        }

        if (_currentStream != null) {
            _displayTextView.setText(_currentStream.getStoppedDisplayText());
        }
        _progress.setVisibility(View.GONE);
        _lastSong = null;

        if (_favoriteButton != null) {
            _favoriteButton.setSelected(false);
        }
    }

    private void onNewSong(Song song) {
        // A new song removes embedded ads and any pending art lookup before its own art is chosen.
        hideEmbededAds();

        if (_artworkLinkRequest != null) {
            _artworkLinkRequest.cancel();
        }

        // A null song only refreshes the playing text.
        if (song == null) {
            showPlaying(false);
        } else {
            // For a stream with album art, a song without an image link starts a lookup that
            // answers in onResponse or onErrorResponse, and a song with a link is shown at once.
            // Without album art, the song gets the stream's image and that image is broadcast.
            if (_currentStream.isHasAlbumArt()) {
                if (TextUtils.isEmpty(song.getImageLink())) {
                    _artworkLinkRequest = new AlbumArtLinkRequest(song, this, this);
                    _volleyProvider.getRequestQueue().add(_artworkLinkRequest);
                } else {
                    if (_image != null) {
                        _image.setImageUrl(song.getImageLink(), _volleyProvider.getImageLoader());
                    }

                    updateLastSong(song);
                    sendNowPlayingBroadcast(song.getArtistName(), song.getTitle(), song.getImageLink());
                }
            } else {
                if (TextUtils.isEmpty(song.getImageLink())) {
                    song.setImageLink(_currentStream.getImageLink());
                }

                updateLastSong(song);
                sendNowPlayingBroadcast(song.getArtistName(), song.getTitle(), _currentStream.getImageLink());
            }
        }
    }

    private void updateLastSong(Song song) {
        _lastSong = song;
        // An album art answer can come after onDestroyView has released the views.
        if (_displayTextView != null) {
            _displayTextView.setText(buildSongString(song));
        }

        // The favorite button shows whether the song is already a favorite.
        if (_favoriteButton != null) {
            _favoriteButton.setSelected(_songManager.isFavorite(song));
        }
    }

    private String buildSongString(Song song) {
        // Joins artist and title. Triton streams use ' - '; other streams use the stream's
        // delimiter with a space on each side, ordered by isArtistFirst. The small album-art
        // player uses a newline instead. Example: artist 'A', title 'T', delimiter '/', title
        // first gives 'T / A'. If one part is missing the other is returned alone; if the artist
        // is missing, the title is returned as given.
        String artist = song.getArtistName();
        String title = song.getTitle();

        if (!TextUtils.isEmpty(artist)) {
            if (!TextUtils.isEmpty(title)) {
                if (_currentStream.isTritonStream()) {
                    return artist
                            + (_feature.getPlayerSize() ==
                            AudioPlayer.PlayerSize.SMALL_WITH_ALBUM_ART ? "\n" : " - ") + title;
                }

                String delimiter;

                if (_feature.getPlayerSize() == AudioPlayer.PlayerSize.SMALL_WITH_ALBUM_ART) {
                    delimiter = "\n";
                } else {
                    delimiter = " " + _currentStream.getMetadataDelimiter() + " ";
                }

                if (_currentStream.isArtistFirst()) {
                    return artist + delimiter + title;
                }

                return title + delimiter + artist;
            }

            return artist;
        }

        return title;
    }

    private void selectStream(int whichStream) {
        // Saves the stream id under the same per-feature key that onAttach reads when saving the
        // last stream is enabled.
        _currentStreamIndex = whichStream;
        _currentStream = _feature.getStreams().get(whichStream);

        _sharedPreferences.edit()
                .putInt("com.quavaren.wallaby.LAST_STREAM_" + _feature.getId(), _currentStream.getId())
                .apply();

        // Song and favorite state belong to the previous stream, so they are cleared.
        _lastSong = null;

        if (_favoriteButton != null) {
            _favoriteButton.setSelected(false);
        }

        if (_image != null && !TextUtils.isEmpty(_currentStream.getImageLink())) {
            _image.setImageUrl(_currentStream.getImageLink(), _volleyProvider.getImageLoader());
            _image.setScaleType(_currentStream.isImageScaleFill() ? ImageView.ScaleType.CENTER_CROP :
                    ImageView.ScaleType.FIT_CENTER);
        }

        // Playback carries on across a switch when the player was already playing, or starts when
        // autostart is pending. Otherwise the new stream is shown stopped.
        if (_shouldAutoStart || _playButton.isSelected()) {
            playStream();
        } else {
            showStopped();
        }
    }

    private void playStream() {
        // Skips the preroll when the previous call was deferred with doPreroll false.
        playStream(!_backFromPreroll);
    }

    private void playStream(boolean doPreroll) {
        // Resets the preroll state and sends a now-playing update with the stream's playing text
        // before anything starts.
        _isInPreroll = false;
        _prerollAudioLink = null;
        sendNowPlayingBroadcast(null, null, null);

        // Without a bound service the request is parked: autostart is set, and _backFromPreroll
        // keeps the preroll choice. When the service connects, checkMedia calls selectStream,
        // which calls playStream() and so repeats the same choice. Example: playStream(false)
        // while unbound sets _backFromPreroll to true, so the later call runs with doPreroll
        // false.
        if (_mediaService == null) {
            showPlaying(true); // show buffering until mediaService ready

            _shouldAutoStart = true;
            _backFromPreroll = !doPreroll; // next time
            return;
        }

        // Fast means unmetered and on a fast network type; any metered network counts as slow.
        boolean isMetered = isNetworkMetered();
        boolean isFast = !isMetered && isNetworkFast();
        Preroll preroll = _currentStream.getPreroll();

        // The stream starts directly when told to skip, when there is no preroll, or when a
        // wifi-only preroll meets a slow or metered network. Otherwise PrerollManager fetches the
        // preroll and answers through one of the play*Preroll callbacks.
        if (_backFromPreroll || !doPreroll || preroll == null || (preroll.isWifiOnly() && !isFast)) {
            _backFromPreroll = false; // reset flag

            // Triton streams start from their station values. Nielsen data is added only when both
            // the settings and the app info exist.
            if (_currentStream.isTritonStream()) {
                Stream.TritonValues tritonValues = _currentStream.getTritonValues();

                if (_nielsenAppInfo != null && _nielsenSettings != null) {
                    MediaService.playTritonStream(getActivity(),
                            tritonValues.broadcasterId,
                            tritonValues.appId,
                            tritonValues.stationId,
                            tritonValues.callSign,
                            _currentStream.getId(),
                            _currentStream.getName(),
                            _currentStream.getImageLink(),
                            null,
                            _nielsenAppInfo,
                            _nielsenSettings.getMetadata());
                } else {
                    MediaService.playTritonStream(getActivity(),
                            tritonValues.broadcasterId,
                            tritonValues.appId,
                            tritonValues.stationId,
                            tritonValues.callSign,
                            _currentStream.getId(),
                            _currentStream.getName(),
                            _currentStream.getImageLink(),
                            null);
                }
            } else {
                String defaultUrl;
                String adtsUrl;
                AudioPlayer.StreamQuality quality = AudioPlayer.getStreamQuality(_sharedPreferences);

                // HIGH quality always takes the full URLs, and LOW always the low-bandwidth ones.
                // Any other setting takes the full URLs only on a fast network. Low-bandwidth
                // choices fall back to the full URL when empty. Example: default quality on
                // metered LTE gives isFast false, so the low-bandwidth URL is used.
                if (quality == AudioPlayer.StreamQuality.HIGH ||
                        (isFast && quality != AudioPlayer.StreamQuality.LOW)) {

                    defaultUrl = _currentStream.getUrl();
                    adtsUrl = _currentStream.getAacUrl();
                } else {
                    defaultUrl = TextUtils.isEmpty(_currentStream.getUrlLowBandwidth()) ? _currentStream.getUrl() : _currentStream.getUrlLowBandwidth();
                    adtsUrl = TextUtils.isEmpty(_currentStream.getAacUrlLowBandwidth()) ? _currentStream.getAacUrl() : _currentStream.getAacUrlLowBandwidth();
                }

                MediaService.PlayStreamCommandBuilder builder =
                        new MediaService.PlayStreamCommandBuilder(
                                getActivity(),
                                createStreamUri(defaultUrl),
                                _currentStream.getName())
                                .setStreamId(_currentStream.getId())
                                .setImageLink(_currentStream.getImageLink())
                                .setMetadataDelimiter(_currentStream.getMetadataDelimiter(),
                                        _currentStream.isArtistFirst())
                                .setLoadAlbumArt(_currentStream.isHasAlbumArt())
                                .setTuneGenieLink(_currentStream.getTuneGenieLink());

                // The ADTS URL is passed as an extra stream only when one is configured.
                if (!TextUtils.isEmpty(adtsUrl)) {
                    builder.setAdtsStream(createStreamUri(adtsUrl).toString());
                }

                if (_nielsenAppInfo != null && _nielsenSettings != null) {
                    builder.setNeilsenInfo(_nielsenAppInfo, _nielsenSettings.getMetadata());
                }

                // The *NOMETADATA* delimiter marks a stream whose metadata should not be captured.
                if ("*NOMETADATA*".equals(_currentStream.getMetadataDelimiter())) {
                    builder.setCaptureMetadata(false);
                }

                builder.execute();
            }

            // The start event reuses the metered flag computed above.
            logStreamEvent(true, isMetered);
        } else {
            // While the preroll is fetched, the button shows as playing.
            showPlaying(false);
            PrerollManager.doPreroll(preroll, _volleyProvider.getRequestQueue(), this);
        }

        _shouldAutoStart = false;
    }

    private Intent getPlayStreamIntent() {
        // Builds the same start command as playStream's direct path, with no preroll checks, but
        // returns it as an Intent for playNoPreroll to start. Returns null when the service, the
        // stream or the activity is missing.
        if (_mediaService == null || _currentStream == null || getActivity() == null) {
            return null;
        }

        Intent playIntent;
        boolean isMetered = isNetworkMetered();
        boolean isFast = !isMetered && isNetworkFast();

        if (_currentStream.isTritonStream()) {
            Stream.TritonValues tritonValues = _currentStream.getTritonValues();

            if (_nielsenAppInfo != null && _nielsenSettings != null) {
                playIntent = MediaService.createTritonPlayIntent(getActivity(),
                        tritonValues.broadcasterId,
                        tritonValues.appId,
                        tritonValues.stationId,
                        tritonValues.callSign,
                        _currentStream.getId(),
                        _currentStream.getName(),
                        _currentStream.getImageLink(),
                        null,
                        _nielsenAppInfo,
                        _nielsenSettings.getMetadata());
            } else {
                playIntent = MediaService.createTritonPlayIntent(getActivity(),
                        tritonValues.broadcasterId,
                        tritonValues.appId,
                        tritonValues.stationId,
                        tritonValues.callSign,
                        _currentStream.getId(),
                        _currentStream.getName(),
                        _currentStream.getImageLink(),
                        null);
            }
        } else {
            String defaultUrl;
            String adtsUrl;
            AudioPlayer.StreamQuality quality = AudioPlayer.getStreamQuality(_sharedPreferences);

            if (quality == AudioPlayer.StreamQuality.HIGH ||
                    (isFast && quality != AudioPlayer.StreamQuality.LOW)) {

                defaultUrl = _currentStream.getUrl();
                adtsUrl = _currentStream.getAacUrl();
            } else {
                defaultUrl = TextUtils.isEmpty(_currentStream.getUrlLowBandwidth()) ? _currentStream.getUrl() : _currentStream.getUrlLowBandwidth();
                adtsUrl = TextUtils.isEmpty(_currentStream.getAacUrlLowBandwidth()) ? _currentStream.getAacUrl() : _currentStream.getAacUrlLowBandwidth();
            }

            MediaService.PlayStreamCommandBuilder builder =
                    new MediaService.PlayStreamCommandBuilder(
                            getActivity(),
                            createStreamUri(defaultUrl),
                            _currentStream.getName())
                            .setStreamId(_currentStream.getId())
                            .setImageLink(_currentStream.getImageLink())
                            .setMetadataDelimiter(_currentStream.getMetadataDelimiter(),
                                    _currentStream.isArtistFirst())
                            .setLoadAlbumArt(_currentStream.isHasAlbumArt())
                            .setTuneGenieLink(_currentStream.getTuneGenieLink());

            if (!TextUtils.isEmpty(adtsUrl)) {
                builder.setAdtsStream(createStreamUri(adtsUrl).toString());
            }

            if (_nielsenAppInfo != null && _nielsenSettings != null) {
                builder.setNeilsenInfo(_nielsenAppInfo, _nielsenSettings.getMetadata());
            }

            builder.setCaptureMetadata(!"*NOMETADATA*".equals(_currentStream.getMetadataDelimiter()));
            playIntent = builder.build();
        }

        // The start event is logged when the intent is built, before the caller starts the
        // service.
        logStreamEvent(true, isMetered);

        return playIntent;
    }

    private void sendNowPlayingBroadcast(String artist, String title, String imageLink) {
        // The first line is artist and title on two lines, or whichever one is present, or the
        // stream's playing text when both are empty. A missing image falls back to the stream
        // image. Example: artist 'A' with no title gives 'A'.
        String line1;

        if (!TextUtils.isEmpty(artist)) {
            line1 = artist;

            if (!TextUtils.isEmpty(title)) {
                line1 += "\n" + title;
            }
        } else if (!TextUtils.isEmpty(title)) {
            line1 = title;
        } else {
            line1 = _currentStream.getPlayingDisplayText();
        }

        NowPlayingBroadcast.sendNowPlayingBroadcast(
                getActivity(),
                _feature,
                AudioPlayerFragment.class.getName(),
                getArguments(),
                line1,
                _currentStream.getStoppedDisplayText(),
                TextUtils.isEmpty(imageLink) ? _currentStream.getImageLink() : imageLink);
    }

    private void logStreamEvent(boolean start, Boolean isMetered) {
        if (_currentStream != null) {
            // A null flag means the caller did not check the network, so it is read now. Metered
            // networks are labelled mobile data and all others WiFi.
            if (isMetered == null) {
                isMetered = isNetworkMetered();
            }

            _eventTracker.logEvent(
                    start ? EventTrackerInterface.EventType.STREAM_START : EventTrackerInterface.EventType.STREAM_STOP,
                    _currentStream.getName(),
                    isMetered ? "Mobile Data" : "WiFi");
        }
    }

    private void checkMedia() {
        // Needs both the service and the views. It runs again from onStart or onServiceConnected.
        if (_mediaService == null || _playButton == null) {
            return;
        }

        // While the service plays, the first stream whose URLs match the service's original stream
        // URL is adopted. Autostart is cleared so nothing restarts, and the stream's art and
        // current song are shown.
        if (_mediaService.isPlaying()) {
            String currentStreamUrl = _mediaService.getOriginalStreamUrl();
            List<Stream> streams = _feature.getStreams();

            for (int i = 0; i < streams.size(); i++) {
                Stream stream = streams.get(i);
                if (isMatchingStream(stream, currentStreamUrl)) {
                    _currentStreamIndex = i;
                    _currentStream = stream;
                    _shouldAutoStart = false;

                    showPlaying(_mediaService.isBuffering());

                    if (_image != null && !TextUtils.isEmpty(_currentStream.getImageLink())) {
                        _image.setImageUrl(_currentStream.getImageLink(), _volleyProvider.getImageLoader());
                        _image.setScaleType(_currentStream.isImageScaleFill() ? ImageView.ScaleType.CENTER_CROP :
                                ImageView.ScaleType.FIT_CENTER);
                    }

                    Song song = _mediaService.getSong();

                    if (song != null) {
                        onNewSong(song);
                    }

                    break;
                }
            }

            // With no match, a stream already chosen stays as it is; only when none was chosen yet
            // is the saved index selected.
            if (_currentStream == null) {
                selectStream(_currentStreamIndex); // use default because current stream unknown
            }
        } else {
            // When nothing is playing, the saved index is selected, which starts playback only if
            // autostart is pending or the play button is selected.
            selectStream(_currentStreamIndex);
        }
    }

    private void addButton(AudioPlayer.AudioPlayerButton button, FrameLayout container, FeatureColors colors) {
        // Builds one feature button into a slot. An unknown type returns before anything is added,
        // leaving the slot empty.
        ColorableImageButton b = new ColorableImageButton(getActivity());

        // button types: 1 select stream, 2 buy, 3 mute, 4 info
        switch (button.type) {
            case 1:
                switch (button.icon) {
                    case 2:
                        b.setImageResource(R.drawable.btn_select_stream_2);
                        break;
                    case 3:
                        b.setImageResource(R.drawable.btn_select_stream_3);
                        break;
                    case 4:
                        b.setImageResource(R.drawable.btn_select_stream_4);
                        break;
                    case 5:
                        b.setImageResource(R.drawable.btn_select_stream_5);
                        break;
                    default:
                        b.setImageResource(R.drawable.btn_select_stream);
                }

                b.setOnClickListener(_selectStreamClickListener);
                b.setContentDescription(getString(R.string.feature_audio_player_select_stream));
                break;
            case 2:
                b.setImageResource(R.drawable.btn_buy_song);
                b.setOnClickListener(_buySongClickListener);
                b.setContentDescription(getString(R.string.feature_audio_player_buy));
                break;
            case 3:
                b.setImageResource(R.drawable.btn_mute);
                b.setOnClickListener(_muteClickListener);
                b.setContentDescription(getString(R.string.feature_audio_player_mute));

                // The starting mute state is read only from M on; on earlier releases the button
                // starts unselected.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    b.setSelected(_audioManager.isStreamMute(AudioManager.STREAM_MUSIC));
                }
                break;
            case 4:
                b.setImageResource(R.drawable.btn_song_info);
                b.setOnClickListener(_infoClickListener);
                b.setContentDescription(getString(R.string.feature_audio_player_info));
                break;
            default:
                return;
        }

        // The background is cleared, so only the colored icon shows.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            b.setBackground(null);
        } else {
            //noinspection deprecation
            b.setBackgroundDrawable(null);
        }

        b.setColors(colors);
        // Each button is a square of the size read in onAttach, centered in its slot.
        container.addView(b, new FrameLayout.LayoutParams(_buttonSize, _buttonSize, Gravity.CENTER));
    }

    private Uri createStreamUri(String url) {
        // Empty input gives null. When an advertising id is known, URLs on the one host named
        // below get L_ID=GAID:<id> appended, so id 'x' adds L_ID=GAID:x. isMatchingStream applies
        // the same transform, so URLs it compares carry the parameter too.
        if (TextUtils.isEmpty(url)) {
            return null;
        }

        Uri uri = Uri.parse(url);

        if (_advertisingId != null && uri.getHost().contains("abacast.net")) {
            uri = uri.buildUpon().appendQueryParameter("L_ID", "GAID:" + _advertisingId)
                    .build();
        }

        return uri;
    }

    private boolean isCurrentStream(String streamUrl) {
        // False when no stream has been chosen yet.
        return _currentStream != null && isMatchingStream(_currentStream, streamUrl);
    }

    private boolean isMatchingStream(Stream stream, String streamUrl) {
        // Triton streams compare against the URI built from their station values. Other streams
        // match if any of their four URLs, after the same transform used to start playback, equals
        // the given URL.
        if (stream.isTritonStream()) {
            Stream.TritonValues tritonValues = stream.getTritonValues();
            return MediaService.buildTritonUri(tritonValues.broadcasterId, tritonValues.appId,
                    tritonValues.stationId, tritonValues.callSign, null).toString().equals(
                    streamUrl);
        }

        Uri uri = createStreamUri(stream.getUrl());

        if (uri != null && uri.toString().equals(streamUrl)) {
            return true;
        }

        uri = createStreamUri(stream.getUrlLowBandwidth());

        if (uri != null && uri.toString().equals(streamUrl)) {
            return true;
        }

        uri = createStreamUri(stream.getAacUrl());

        if (uri != null && uri.toString().equals(streamUrl)) {
            return true;
        }

        uri = createStreamUri(stream.getAacUrlLowBandwidth());
        return uri != null && uri.toString().equals(streamUrl);
    }

    private boolean isNetworkMetered() {
        return ConnectivityManagerCompat.isActiveNetworkMetered(_connectivityManager);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private boolean isNetworkFast() {
        // Wifi, WiMAX and Ethernet count as fast. Mobile counts only for the 3G and 4G subtypes
        // listed. Any other mobile subtype, any other type, or no connection counts as slow.
        NetworkInfo info = _connectivityManager.getActiveNetworkInfo();

        if (info != null && info.isConnected()) {
            int type = info.getType();

            if (type == ConnectivityManager.TYPE_WIFI
                    || type == ConnectivityManager.TYPE_WIMAX
                    || type == ConnectivityManager.TYPE_ETHERNET) {
                return true;
            }

            if (type == ConnectivityManager.TYPE_MOBILE) {
                int subType = info.getSubtype();

                switch (subType) {
                    // 3G
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    // 4G
                    case TelephonyManager.NETWORK_TYPE_LTE:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                        return true;
                }
            }
        }

        return false;
    }

    public static void inject(final AudioPlayerFragment target, Object source) {
        // Binds views by id. Required views fail if the layout lacks them, while optional ones
        // stay null, which is why other code null-checks them.
        ButterKnife.Finder finder = ButterKnife.Finder.VIEW;
        target._button2Container = (FrameLayout)finder.findOptionalView(source, R.id.audioPlayerButton2);
        target._bottomOverlay = finder.findOptionalView(source, R.id.audioPlayer34BottomContainer);

        View favoriteView = finder.findOptionalView(source, R.id.audioPlayerFavoriteButton);
        target._favoriteButton = (ColorableImageButton)favoriteView;

        if (favoriteView != null) {
            // Click handlers forward to the fragment's methods and are set only on views that
            // exist.
            favoriteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    target.onFavoriteClick(v);
                }
            });
        }

        target._button3Container = (FrameLayout)finder.findOptionalView(source, R.id.audioPlayerButton3);
        target._image = (NetworkImageView)finder.findOptionalView(source, R.id.audioPlayerImage);
        target._button5Container = (FrameLayout)finder.findOptionalView(source, R.id.audioPlayerButton5);
        target._displayTextView = (TextView)finder.findRequiredView(source, R.id.audioPlayerTextView,
                "field '_displayTextView'");
        target._progress = finder.findRequiredView(source, R.id.audioPlayerProgress, "field '_progress'");

        View playView = finder.findRequiredView(source, R.id.audioPlayerPlayButton,
                "field '_playButton' and method 'onPlayClick'");
        target._playButton = (ColorableImageButton)playView;
        playView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                target.onPlayClick();
            }
        });

        View shareView = finder.findOptionalView(source, R.id.audioPlayerShareButton);
        target._shareButton = (ColorableImageButton)shareView;

        if (shareView != null) {
            shareView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    target.onShareClick();
                }
            });
        }

        target._button1Container = (FrameLayout)finder.findOptionalView(source, R.id.audioPlayerButton1);
        target._selectStreamButton = (ColorableImageButton)finder.findOptionalView(source,
                R.id.audioPlayerSelectStreamButton);
        target._button4Container = (FrameLayout)finder.findOptionalView(source, R.id.audioPlayerButton4);
        target._topOverlay = finder.findOptionalView(source, R.id.audioPlayer34TopContainer);
    }

    public static void reset(AudioPlayerFragment target) {
        // Clears each field that inject sets; runs from onDestroyView.
        target._button2Container = null;
        target._bottomOverlay = null;
        target._favoriteButton = null;
        target._button3Container = null;
        target._image = null;
        target._button5Container = null;
        target._displayTextView = null;
        target._progress = null;
        target._playButton = null;
        target._shareButton = null;
        target._button1Container = null;
        target._selectStreamButton = null;
        target._button4Container = null;
        target._topOverlay = null;
    }
}

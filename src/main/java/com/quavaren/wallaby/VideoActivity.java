/*
 * A video player screen that plays either one item from a feed list or a single item passed in
 * "media mode". It uses one of two playback paths: a MediaPlayer drawing into a SurfaceView for
 * NORMAL files, or the embedded YouTube player view for the other file types. The createIntent or
 * createMediaModeIntent builder packs a bundle, onCreate unpacks and styles the screen, and
 * selectItem loads the chosen item. On the NORMAL path, loading waits for the surface callback and
 * then runs initializeMediaPlayer, prepareAsync and onPrepared; the YouTube path reports back
 * through onReady and onStateChanged. The fields _wasPlaying, _lastPosition and _wasRestarted are
 * shared by these paths and saved across recreation, and they decide whether playback resumes or
 * autostarts. A weakly held Handler drives the overlay hide timer, the once-a-second progress
 * refresh and surface resizing.
 */
package com.quavaren.wallaby;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.android.volley.RequestQueue;
import com.quavaren.view.ColorableImageButton;
import com.quavaren.view.YTPlayerView;
import com.quavaren.volley.CacheImageLoader;
import com.quavaren.volley.QuavaRenVolley;
import com.quavaren.wallaby.api.Api;
import com.quavaren.wallaby.api.Twitter;
import com.quavaren.wallaby.data.AppConfig;
import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.data.Shareable;
import com.quavaren.wallaby.feature.AppSettings;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.RssFeed;
import com.quavaren.wallaby.feature.VideoRssFeed;
import com.quavaren.wallaby.feature.XmlTagSettings;
import com.quavaren.wallaby.util.ActionBarConfigurator;
import com.quavaren.wallaby.util.ShareUtil;
import com.jacobsmedia.util.Formats;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The activity registers itself as the listener for audio focus, MediaPlayer, surface, seek bar
 * and YouTube player events, so all of these callbacks share the fields below without any extra
 * objects.
 */
public class VideoActivity extends AppCompatActivity implements AudioManager.OnAudioFocusChangeListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, SurfaceHolder.Callback,
        SeekBar.OnSeekBarChangeListener, YTPlayerView.YTPlayerViewListener, ShareProvider {

    private static final String TAG = VideoActivity.class.getSimpleName();
    /**
     * Filled in the static block at the end of the class and passed with every YouTube load in
     * selectItem.
     */
    private static final Map<String, String> YT_PLAYER_VARS;

    /**
     * Holds the activity only through a WeakReference, so delayed messages queued on the main
     * looper don't keep it strongly reachable. When get() returns null, the message is dropped.
     */
    private static class MessageHandler extends Handler {

        private final WeakReference<VideoActivity> _activity;

        public MessageHandler(VideoActivity activity) {
            _activity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            VideoActivity activity = _activity.get();
            // For NORMAL files, every message is ignored until initializeMediaPlayer has created
            // the player; YouTube files always pass this check.
            if (activity == null ||
                    (activity._fileType == VideoRssFeed.FileType.NORMAL &&
                            activity._mediaPlayer == null)) {
                return;
            }
            switch (msg.what) {
                // Code 1 is the auto-hide timer that showControls(time) posts with a delay.
                case 1:
                    activity.hideControls();
                    break;
                case 2:
                    // Clears any other pending refresh first, so only one chain of code 2 messages
                    // exists even when several callers send it.
                    removeMessages(2);
                    int position = activity.setProgress();
                    // Aligns the next refresh to the next whole second: a position of 12345 ms
                    // gives 1000 - 345 = 655 ms, so the refresh lands at 13000. For YouTube,
                    // setProgress returns 0, so the delay is a full 1000 ms.
                    Log.d(TAG, "show progress update in ms: " + (1000 - (position % 1000)));
                    // The chain keeps going only while the overlay is visible, the thumb isn't
                    // held and something is playing or buffering. Otherwise it stops until
                    // showControls or a YouTube state change sends code 2 again.
                    if (!(activity._isDragging) && activity._isShowing &&
                            ((activity._mediaPlayer != null && activity._mediaPlayer.isPlaying()) ||
                                    activity._playerState == YTPlayerView.PlayerState.PLAYING ||
                                    activity._playerState == YTPlayerView.PlayerState.BUFFERING)) {
                        sendMessageDelayed(obtainMessage(2), (1000 - (position % 1000)));
                    }
                    break;
                // Code 3 comes from the layout listener in onCreate whenever the main view changes
                // size.
                case 3:
                    activity.updateVideoSize();
                    break;
            }
        }
    }

    /**
     * Uses INVISIBLE rather than GONE, so hidden control bars keep their space in the layout.
     */
    static final ButterKnife.Setter<View, Boolean> SHOWN = new ButterKnife.Setter<View, Boolean>() {
        @Override
        public void set(View view, Boolean value, int index) {
            view.setVisibility(value ? View.VISIBLE : View.INVISIBLE);
        }
    };

    /**
     * The views in the fields below are bound by inject(), which onCreate calls before any of them
     * is used.
     */
    Toolbar _toolbar;

    ImageView _bottomOverlay;
    SeekBar _seekBar;
    SurfaceView _surfaceView;
    YTPlayerView _ytPlayer;
    ImageView _topOverlay;

    View _mainView;
    TextView _title;
    TextView _subtitle;
    TextView _time;
    TextView _timeRemaining;
    TextView _date;
    TextView _author;

    TextView _autoPlayButton;
    /**
     * Holds the top and bottom control bars, which showControls and hideControls toggle together.
     */
    List<View> _controlViews;

    ColorableImageButton _favoriteButton;
    ColorableImageButton _shareButton;
    ColorableImageButton _playButton;
    ColorableImageButton _previousButton;
    ColorableImageButton _nextButton;

    /**
     * True only between onPrepared and the next reset in initializeMediaPlayer. It guards every
     * MediaPlayer call that needs a prepared player.
     */
    private boolean _mediaPlayerPrepared = false;
    /**
     * Chooses the playback path: NORMAL uses _mediaPlayer and _surfaceView, and every other type
     * uses _ytPlayer.
     */
    private VideoRssFeed.FileType _fileType;

    private MediaPlayer _mediaPlayer;
    private SimpleDateFormat _dateFormat;
    private Handler _handler = new MessageHandler(this);
    private List<FeedItem> _items;
    private FeedItem _item;
    private AppConfig _appConfig;
    /**
     * Records whether playback is wanted. Focus gain and restart only resume when it is true;
     * selectItem and the play and pause actions set it, and permanent focus loss and the end of
     * playback clear it.
     */
    private boolean _wasPlaying = false;
    /**
     * True after onRestart or after recreation from saved state. It makes onPrepared and onReady
     * restore the old state instead of autostarting, and both of them clear it.
     */
    private boolean _wasRestarted = false;
    /**
     * The position in milliseconds captured when pausing. It is restored by a seek after a restart
     * and zeroed on item change or once playback starts.
     */
    private int _lastPosition;
    private boolean _isMediaMode;
    /**
     * The last state the YouTube player reported. It stays UNKNOWN after a load until the player
     * calls back, and the key and play handlers ignore the player in that state.
     */
    private YTPlayerView.PlayerState _playerState = YTPlayerView.PlayerState.UNKNOWN;
    private int _selectedIndex;
    private FavoriteManager _favoriteManager;
    /**
     * Set once the surface exists, so that selectItem can reload the player for a new item right
     * away instead of waiting for a surface callback.
     */
    private boolean _surfaceCreated = false;
    private SharedPreferences _sharedPreferences;
    /**
     * Persisted in the "settings" preferences and shared with other screens through AppSettings
     * broadcasts.
     */
    private boolean _autoPlay;
    private ShareUtil _shareUtil;
    private Twitter _twitter;
    private RequestQueue _requestQueue;
    private CacheImageLoader _imageLoader;
    /**
     * _isShowing tracks whether the overlays are visible. _isDragging stops setProgress from
     * moving the thumb while the user holds it.
     */
    private boolean _isShowing;
    private boolean _isDragging;

    /**
     * Create an intent to launch this activity
     * @param context launching context
     * @param items the items to display
     * @param position the index of the item to initially display
     * @param feedSettings settings for the feed
     * @return an intent to be launched
     */
    public static Intent createIntent(Context context, VideoRssFeed feedSettings, ArrayList<FeedItem> items,
                                      int position) {
        // Everything goes into one nested bundle under the Items extra key. onCreate reads the
        // feature back as a VideoRssFeed, because this intent lacks the MEDIA_MODE flag.
        Intent intent = new Intent(context, VideoActivity.class);
        Bundle bundle = new Bundle(3);
        bundle.putParcelable("com.quavaren.wallaby.Feature", feedSettings);
        bundle.putParcelableArrayList("com.quavaren.wallaby.Items", items);
        bundle.putInt("com.quavaren.wallaby.SelectedIndex", position);
        intent.putExtra("com.quavaren.wallaby.Items", bundle);
        return intent;
    }

    /**
     * Uses the same extra key, but stores a single FeedItem instead of a list and sets MEDIA_MODE,
     * which sends onCreate down its single-item branch.
     */
    public static Intent createMediaModeIntent(Context context, RssFeed feedSettings, FeedItem item) {
        Intent intent = new Intent(context, VideoActivity.class);
        Bundle bundle = new Bundle(3);
        bundle.putParcelable("com.quavaren.wallaby.Feature", feedSettings);
        bundle.putParcelable("com.quavaren.wallaby.Items", item);
        bundle.putBoolean("com.quavaren.wallaby.MEDIA_MODE", true);
        intent.putExtra("com.quavaren.wallaby.Items", bundle);
        return intent;
    }

    @Override
    @TargetApi(16)
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        // Must run before any view field is touched, because until then all of them are null.
        inject(this, this);
        setSupportActionBar(_toolbar);

        Intent intent = getIntent();
        Bundle bundle = intent.getBundleExtra("com.quavaren.wallaby.Items");
        // A missing flag reads as false, so intents built by createIntent take the list branch.
        _isMediaMode = bundle.getBoolean("com.quavaren.wallaby.MEDIA_MODE");
        RssFeed feed;
        if (_isMediaMode) {
            // The class loader is set before getParcelable so the parcelable classes can be
            // resolved.
            bundle.setClassLoader(RssFeed.class.getClassLoader());
            feed = bundle.getParcelable("com.quavaren.wallaby.Feature");
            FeedItem item = bundle.getParcelable("com.quavaren.wallaby.Items");
            if (feed == null || item == null) {
                finishWithError();
                return;
            }
            // Media type 1 selects the YouTube path and any other value selects MediaPlayer.
            // YOUTUBE_JSON is never chosen in this branch.
            _fileType = feed.getMediaType() == 1 ?
                    VideoRssFeed.FileType.YOUTUBE : VideoRssFeed.FileType.NORMAL;
            // A one-element list: selectItem then always lands on index 0, with previous and next
            // both disabled.
            _items = Collections.singletonList(item);
            _selectedIndex = 0;
        } else {
            bundle.setClassLoader(VideoRssFeed.class.getClassLoader());
            VideoRssFeed videoFeed = bundle.getParcelable("com.quavaren.wallaby.Feature");
            if (videoFeed == null) {
                finishWithError();
                return;
            }
            feed = videoFeed;
            _fileType = videoFeed.getFileType();

            bundle.setClassLoader(FeedItem.class.getClassLoader());
            _items = bundle.getParcelableArrayList("com.quavaren.wallaby.Items");
            _selectedIndex = bundle.getInt("com.quavaren.wallaby.SelectedIndex", 0);
            if (_items == null || _items.size() == 0) {
                finishWithError();
                return;
            }
            // Clamps an index past the end, for example index 7 with 5 items becomes 4. A negative
            // index is left alone here, and selectItem maps it to 0.
            if (_selectedIndex >= _items.size()) {
                _selectedIndex = _items.size() - 1;
            }
        }

        _favoriteManager = FavoriteManager.getInstance(this, feed.getId());
        _sharedPreferences = getSharedPreferences("settings", MODE_PRIVATE);
        _autoPlay = _sharedPreferences.getBoolean("com.quavaren.wallaby.VideoActivity.AUTO_PLAY", false);

        // Saved state overrides the intent's index and restores the play intent and position.
        // Setting _wasRestarted makes the first onPrepared or onReady restore that state instead
        // of autostarting.
        if (savedInstanceState != null) {
            _appConfig = savedInstanceState.getParcelable("com.quavaren.wallaby.APP_CONFIG");
            _selectedIndex = savedInstanceState.getInt("com.quavaren.wallaby.SelectedIndex");
            _wasPlaying = savedInstanceState.getBoolean("com.quavaren.wallaby.WAS_PLAYING");
            _lastPosition = savedInstanceState.getInt("com.quavaren.wallaby.LAST_POSITION");
            _wasRestarted = true;
        } else {
            // The app config travels in a separate optional extra. When it is absent,
            // initializeApis and configureActionBar fall back to shared preferences.
            Bundle appBundle = intent.getBundleExtra("com.quavaren.wallaby.APP_CONFIG");
            if (appBundle != null) {
                appBundle.setClassLoader(AppConfig.class.getClassLoader());
                _appConfig = appBundle.getParcelable("com.quavaren.wallaby.APP_CONFIG");
            }
            _wasRestarted = false;
        }

        // The order matters: initializeApis reads _sharedPreferences set above, and
        // configureActionBar uses the _imageLoader that initializeVolley creates.
        initializeApis();
        initializeVolley();
        configureActionBar();

        FeatureColors colors = feed.getColors();
        // Missing feed colors fall back to opaque black text on an opaque white background.
        int foreground = FeatureColors.getColorOrDefault(colors.getForeground(), 0xFF000000);
        int background = FeatureColors.getColorOrDefault(colors.getBackground(), 0xFFFFFFFF);
        _mainView.setBackgroundColor(background);
        // Both overlay drawables are tinted with the background color using MULTIPLY.
        _topOverlay.getDrawable().setColorFilter(background, PorterDuff.Mode.MULTIPLY);
        _bottomOverlay.getDrawable().setColorFilter(background, PorterDuff.Mode.MULTIPLY);

        XmlTagSettings titleTag = feed.getTitleTag();
        // Each text field is shown only when its tag exists and is marked in-content; otherwise it
        // is removed.
        if (titleTag == null || !titleTag.isInContent) {
            _title.setVisibility(View.GONE);
        } else {
            _title.setTextColor(foreground);
        }
        XmlTagSettings subtitleTag = feed.getSubtitleTag();
        if (subtitleTag == null || !subtitleTag.isInContent) {
            _subtitle.setVisibility(View.GONE);
        } else {
            _subtitle.setTextColor(foreground);
        }
        XmlTagSettings dateTag = feed.getDateTag();
        if (dateTag == null || !dateTag.isInContent) {
            // The date is hidden with INVISIBLE rather than GONE, so the author check below can
            // tell whether the date is hidden.
            _date.setVisibility(View.INVISIBLE);
        } else {
            _dateFormat = new SimpleDateFormat(dateTag.outputFormat, Locale.getDefault());
            _date.setTextColor(foreground);
        }
        XmlTagSettings authorTag = feed.getAuthorTag();
        if (authorTag == null || !authorTag.isInContent) {
            // When both date and author are hidden, both become GONE and the row collapses. When
            // only the author is hidden, it stays INVISIBLE so the date keeps its place.
            if (_date.getVisibility() == View.INVISIBLE) {
                _date.setVisibility(View.GONE);
                _author.setVisibility(View.GONE);
            } else {
                _author.setVisibility(View.INVISIBLE);
            }
        } else {
            _author.setTextColor(foreground);
        }

        _time.setTextColor(foreground);
        _timeRemaining.setTextColor(foreground);

        if (_isMediaMode) {
            // Auto-play is hidden in media mode, where there is only one item to advance to.
            _autoPlayButton.setVisibility(View.INVISIBLE);
        } else {
            _autoPlayButton.setTextColor(foreground);
            // Also writes the current value back to preferences and sets the button label.
            setAutoPlay(_autoPlay);
        }

        _playButton.setColors(colors);
        _previousButton.setColors(colors);
        _nextButton.setColors(colors);

        if (_isMediaMode || !feed.hasFavorite()) {
            _favoriteButton.setVisibility(View.INVISIBLE);
        } else {
            _favoriteButton.setColors(colors);
        }

        if (!feed.hasShare()) {
            _shareButton.setVisibility(View.INVISIBLE);
        } else {
            _shareButton.setColors(colors);
        }

        _seekBar.setOnSeekBarChangeListener(this);
        // With a maximum of 1000, progress is measured in thousandths of the duration, and
        // onProgressChanged and setProgress convert with that scale.
        _seekBar.setMax(1000);
        // From API 16, getThumb is available to tint the existing thumb; older versions load the
        // thumb drawable, tint it and set it.
        if (Build.VERSION.SDK_INT >= 16) {
            _seekBar.getThumb().setColorFilter(foreground, PorterDuff.Mode.MULTIPLY);
        }
        else {
            Drawable thumbDrawable = getResources().getDrawable(R.drawable.player_thumb);
            if (thumbDrawable != null) {
                thumbDrawable.setColorFilter(foreground, PorterDuff.Mode.MULTIPLY);
                _seekBar.setThumb(thumbDrawable);
            }
        }
        _seekBar.getProgressDrawable().setColorFilter(foreground, PorterDuff.Mode.MULTIPLY);

        if (_fileType == VideoRssFeed.FileType.NORMAL) {
            // On the NORMAL path, layout changes resize the surface to the video's aspect ratio,
            // and the surface callback drives player creation.
            _mainView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                private int _height = 0;
                private int _width = 0;

                @Override
                public void onGlobalLayout() {
                    int height = _mainView.getHeight();
                    int width = _mainView.getWidth();
                    // The listener remembers the last size, starting at 0x0, so the first real
                    // layout always posts code 3 and later passes only post on a change.
                    if (height != _height || width != _width) {
                        _height = height;
                        _width = width;
                        _handler.sendEmptyMessage(3);
                    }
                }
            });
            _surfaceView.getHolder().addCallback(this);
        } else {
            _ytPlayer.setListener(this);
        }

        // Audio focus is requested before the first load. If it is refused, the activity closes
        // without selecting any item.
        if (!hasAudioFocus()) {
            finish();
        } else {
            selectItem(_selectedIndex);
        }
    }

    @Override
    protected void onRestart() {
        Log.d(TAG, "onRestart");
        super.onRestart();
        // This makes the player rebuilt after returning to the screen restore the saved position
        // instead of autostarting.
        _wasRestarted = true;
    }

    @Override
    protected void onStart() {
        Log.d(TAG, "onStart");
        super.onStart();
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
        // Shows the controls on resume and starts the hide timer and progress chain.
        showControls();

        // The receiver is registered here and unregistered in onPause, so auto-play changes from
        // elsewhere only arrive while the screen is resumed.
        AppSettings.registerSettingChangeReceiverForSetting(this, AppSettings.SettingType.AUTOPLAY_VIDEO,
                _settingChangedReceiver);
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
        // pauseVideo saves _lastPosition but leaves _wasPlaying as it is, so a later restart or
        // focus gain can resume.
        pauseVideo();
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Focus is given up here; the next hasAudioFocus call requests it again.
        audioManager.abandonAudioFocus(this);

        LocalBroadcastManager.getInstance(this).unregisterReceiver(_settingChangedReceiver);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.d(TAG, "onSaveInstanceState");
        super.onSaveInstanceState(outState);
        // Persists the four values that onCreate reads back when savedInstanceState is present.
        outState.putParcelable("com.quavaren.wallaby.APP_CONFIG", _appConfig);
        outState.putInt("com.quavaren.wallaby.SelectedIndex", _selectedIndex);
        outState.putBoolean("com.quavaren.wallaby.WAS_PLAYING", _wasPlaying);
        outState.putInt("com.quavaren.wallaby.LAST_POSITION", _lastPosition);
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
        // Removes all three message codes so that no queued message runs against a destroyed
        // screen.
        _handler.removeMessages(2);
        _handler.removeMessages(1);
        _handler.removeMessages(3);
        // The YouTube player is stopped only if it has ever reported a state.
        if (_playerState != YTPlayerView.PlayerState.UNKNOWN) {
            _ytPlayer.stopVideo();
        }
        if (_mediaPlayer != null) {
            _mediaPlayer.release();
        }
        if (_requestQueue != null) {
            _requestQueue.stop();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Landscape switches to full screen (hidden action bar plus the fullscreen window flag),
        // and portrait restores both.
        enableFullScreen(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch that reaches the activity shows the controls. Returning false leaves the event
        // unconsumed.
        showControls();
        return false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // On the NORMAL path before the player exists, every key, volume keys included, is
        // swallowed.
        if (_mediaPlayer == null && _fileType == VideoRssFeed.FileType.NORMAL) {
            return true;
        }
        int keyCode = event.getKeyCode();
        // Only the first ACTION_DOWN acts. Repeats and ACTION_UP fall through the checks below but
        // are still consumed.
        boolean uniqueDown = event.getRepeatCount() == 0 && event.getAction() == KeyEvent.ACTION_DOWN;
        switch (keyCode) {
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_SPACE:
                if (uniqueDown) {
                    doPauseResume();
                    showControls(5000);
                    if (_playButton != null) {
                        _playButton.requestFocus();
                    }
                }
                return true;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                if (uniqueDown) {
                    // MEDIA_PLAY only starts a prepared, paused player, and only after audio focus
                    // is granted.
                    if (_fileType == VideoRssFeed.FileType.NORMAL) {
                        if (_mediaPlayerPrepared && !(_mediaPlayer.isPlaying()) && hasAudioFocus()) {
                            _wasPlaying = true;
                            _mediaPlayer.start();
                            updatePausePlay();
                            showControls(5000);
                        }
                    } else {
                        // For YouTube, MEDIA_PLAY acts in any known state that isn't already
                        // playing or buffering.
                        if (_playerState != YTPlayerView.PlayerState.UNKNOWN &&
                                _playerState != YTPlayerView.PlayerState.BUFFERING &&
                                _playerState != YTPlayerView.PlayerState.PLAYING && hasAudioFocus()) {
                            _wasPlaying = true;
                            _ytPlayer.playVideo();
                            showControls(5000);
                        }
                    }
                }
                return true;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_STOP:
                if (uniqueDown) {
                    // Pause and stop are treated alike: clearing _wasPlaying keeps a later focus
                    // gain from restarting playback.
                    _wasPlaying = false;
                    pauseVideo();
                    updatePausePlay();
                    showControls();
                }
                return true;
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_MUTE:
                // Volume keys go straight to the system without showing the controls.
                return super.dispatchKeyEvent(event);
            default:
                // Any other key shows the controls for 5 seconds and is then dispatched normally.
                showControls(5000);
                return super.dispatchKeyEvent(event);
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                Log.d(TAG, "onAudioFocusChange: gain " + (_wasPlaying ? "(was playing)" : "(not playing)"));
                // Playback resumes on gain only if it was wanted, on whichever player is ready to
                // play.
                if (_wasPlaying) {
                    if (_playerState == YTPlayerView.PlayerState.PAUSED) {
                        _ytPlayer.playVideo();
                    }
                    if (_mediaPlayer != null && _mediaPlayerPrepared && !(_mediaPlayer.isPlaying())) {
                        _mediaPlayer.start();
                    }
                    updatePausePlay();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                // Permanent loss also clears the play intent. Transient losses keep it, so the
                // matching gain resumes.
                _wasPlaying = false;
                // falls through to pause
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            // Ducking is handled like a transient loss: the video pauses rather than playing
            // quietly.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                Log.d(TAG, "onAudioFocusChange: " +
                        (focusChange == AudioManager.AUDIOFOCUS_LOSS ? "loss" :
                                (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT ? "loss transient" :
                                        "loss can duck")));
                pauseVideo();
                updatePausePlay();
                break;
            default:
                Log.d(TAG, "onAudioFocusChange: " + focusChange);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.d(TAG, "surfaceChanged");
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d(TAG, "surfaceCreated");
        // This method is also called directly by selectItem to load a new item into the existing
        // surface, and in that case initializeMediaPlayer resets the current player.
        _surfaceCreated = true;
        initializeMediaPlayer();
        // A source the player rejected has already finished the screen: there is nothing to prepare.
        if (isFinishing()) {
            return;
        }
        _mediaPlayer.setDisplay(holder);
        _mediaPlayer.setScreenOnWhilePlaying(true);
        // Preparation is asynchronous; onPrepared continues the flow once the source is ready.
        _mediaPlayer.prepareAsync();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d(TAG, "surfaceDestroyed");
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Log.d(TAG, "onPrepared");
        _mediaPlayerPrepared = true;
        // The video dimensions are known now, so the surface is fitted to them.
        updateVideoSize();
        // After a restart, playback starts only if it was wanted and focus is granted, then seeks
        // to the saved position. A fresh load always starts.
        if (_wasRestarted) {
            if (_wasPlaying && hasAudioFocus()) {
                mp.start();
            }
            if (_lastPosition > 0) {
                mp.seekTo(_lastPosition);
            }
        } else {
            mp.start();
        }
        // Both values are cleared so the next item change autoplays from the start.
        _wasRestarted = false;
        _lastPosition = 0;
        showControls();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.d(TAG, "onCompletion");
        // Advances only when auto-play is on and this is not the last item: with 3 items,
        // finishing index 2 stops playback.
        if (_autoPlay && _selectedIndex < _items.size() - 1) {
            selectItem(_selectedIndex + 1);
        } else {
            _wasPlaying = false;
            _lastPosition = 0;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags seek. Programmatic setProgress calls arrive with fromUser false and are
        // ignored, so they cause no seek loop.
        if (_mediaPlayer == null || !_mediaPlayerPrepared || !fromUser) {
            return;
        }
        long duration = _mediaPlayer.getDuration();
        // Because duration is a long, the product can't overflow: progress 250 with a duration of
        // 200000 ms gives 250 * 200000 / 1000 = 50000 ms.
        long newPosition = progress * duration / 1000;
        _mediaPlayer.seekTo((int) newPosition);
        updateTimes((int) newPosition, (int) duration);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // An hour-long hide delay keeps the overlays up for the whole drag, and the progress chain
        // stops so it doesn't move the thumb.
        showControls(3600000);
        _isDragging = true;
        _handler.removeMessages(2);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // YouTube seeks only on release, because its duration arrives asynchronously. The NORMAL
        // path has already seeked during each onProgressChanged.
        if (_fileType == VideoRssFeed.FileType.YOUTUBE_JSON || _fileType == VideoRssFeed.FileType.YOUTUBE) {
            final int progress = seekBar.getProgress();
            _ytPlayer.getDuration(new ValueCallback<Integer>() {
                @Override
                public void onReceiveValue(Integer duration) {
                    _handler.removeMessages(2);
                    _isDragging = false;
                    // Uses the same thousandths scale as the MediaPlayer path: progress 500 of a
                    // duration d seeks to d / 2.
                    long position = duration.longValue() * progress / 1000L;
                    _ytPlayer.seekTo((int) position, true);
                    updateTimes((int) position, duration);
                    showControls(5000);
                    _handler.sendEmptyMessage(2);
                }
            });
        } else {
            _isDragging = false;
            setProgress();
            updatePausePlay();
            showControls(5000);
            // The drag has ended, so the progress chain is restarted.
            _handler.sendEmptyMessage(2);
        }
    }

    @Override
    public void onReady(YTPlayerView view) {
        Log.d(TAG, "onReady");
        // Playback autostarts on a fresh load, or after a restart only if it was playing before.
        if (!_wasRestarted || _wasPlaying) {
            if (hasAudioFocus()) {
                _handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // manual fake touch to see controls...
                        long now = SystemClock.uptimeMillis();
                        // Sends a down and up pair at (1,1) into the player view 10 ms after it is
                        // ready, then recycles both events.
                        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1f, 1f, 0);
                        MotionEvent up = MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 1f, 1f, 0);
                        _ytPlayer.dispatchTouchEvent(down);
                        _ytPlayer.dispatchTouchEvent(up);
                        down.recycle();
                        up.recycle();
                        showControls();
                    }
                }, 10L);

                if (_lastPosition > 0) {
                    // Copies the position into a final local, because the field is zeroed below
                    // before this runnable runs 510 ms later.
                    final int seekTo = _lastPosition;
                    _handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            _ytPlayer.seekTo(seekTo, true);
                            showControls();
                        }
                    }, 510L);
                }
            }
        }
        _wasRestarted = false;
        _lastPosition = 0;
    }

    @Override
    public void onStateChanged(YTPlayerView view, YTPlayerView.PlayerState state) {
        Log.d(TAG, "onStateChanged: " + state.name());
        _playerState = state;
        // The end of a video advances like onCompletion. Any other state updates the play button
        // and restarts the progress chain.
        if (state == YTPlayerView.PlayerState.ENDED) {
            if (_autoPlay && _selectedIndex < _items.size() - 1) {
                selectItem(_selectedIndex + 1);
            } else {
                _wasPlaying = false;
            }
        } else {
            _playButton.setSelected(state == YTPlayerView.PlayerState.PLAYING ||
                    state == YTPlayerView.PlayerState.BUFFERING);
            _handler.sendEmptyMessage(2);
        }
    }

    @Override
    public void onQualityChanged(YTPlayerView view, YTPlayerView.PlaybackQuality quality) {
        Log.d(TAG, "onQualityChanged: " + quality.name());
    }

    @Override
    public void onError(YTPlayerView view, YTPlayerView.PlayerError error) {
        Log.e(TAG, "onError: " + error.name());
    }

    @Override
    public void onTouch(YTPlayerView view) {
        showControls();
    }

    @Override
    public void shareItem(Shareable feedItem) {
        // The sharer is created on first use with whatever _twitter held at that moment, and
        // reused after that.
        if (_shareUtil == null) {
            _shareUtil = new ShareUtil(this, _twitter);
        }
        _shareUtil.shareItem(feedItem);
    }

    @Override
    public void shareItem(Shareable feedItem, String description, ShareUtil.CustomShareHandler customShareHandler) {
        if (_shareUtil == null) {
            _shareUtil = new ShareUtil(this, _twitter);
        }
        _shareUtil.shareItem(feedItem, description, customShareHandler);
    }

    @Override
    public String getStoreUrl() {
        String storeUrl = null;
        // Reads the config from the launching intent on every call rather than from _appConfig,
        // and returns null when that extra is absent.
        if (getIntent().hasExtra("com.quavaren.wallaby.APP_CONFIG")) {
            AppConfig appConfig = getIntent().getBundleExtra("com.quavaren.wallaby.APP_CONFIG").getParcelable("com.quavaren.wallaby.APP_CONFIG");
            storeUrl = appConfig.getSettings().storeUrl;
        }
        return storeUrl;
    }

    public void onPlayClick() {
        doPauseResume();
        showControls(5000);
    }

    public void onPreviousClick() {
        // At index 0 this passes -1, which selectItem maps to 0; the button is disabled there by
        // selectItem anyway.
        selectItem(_selectedIndex - 1);
    }

    public void onNextClick() {
        selectItem(_selectedIndex + 1);
    }

    public void onAutoPlayClick() {
        // Toggles the setting, persists it and broadcasts the new value to other listeners.
        setAutoPlay(!_autoPlay);
        AppSettings.broadcastSettingChange(this, AppSettings.SettingType.AUTOPLAY_VIDEO, _autoPlay);
    }

    public void onFavoriteClick(View button) {
        if (_item == null) {
            return;
        }
        // The button's selected state, set from the favorite manager by selectItem, decides
        // whether this click adds or removes the favorite.
        if (button.isSelected()) {
            _favoriteManager.removeFavorite(_item);
            button.setSelected(false);
        } else {
            _favoriteManager.addFavorite(_item);
            button.setSelected(true);
        }
    }

    public void onShareClick() {
        if (_item == null) {
            return;
        }
        shareItem(_item);
    }

    private void pauseVideo() {
        // For YouTube, the position comes back asynchronously, and the pause is issued only once
        // it is known. Neither path changes _wasPlaying.
        if (_playerState == YTPlayerView.PlayerState.PLAYING || _playerState == YTPlayerView.PlayerState.BUFFERING) {
            _ytPlayer.getCurrentPosition(new ValueCallback<Integer>() {
                @Override
                public void onReceiveValue(Integer value) {
                    _lastPosition = value;
                    _ytPlayer.pauseVideo();
                }
            });
        }
        // For the MediaPlayer, the position is read synchronously before pausing.
        if (_mediaPlayer != null && _mediaPlayerPrepared && _mediaPlayer.isPlaying()) {
            _lastPosition = _mediaPlayer.getCurrentPosition();
            _mediaPlayer.pause();
        }
    }

    private void doPauseResume() {
        if (_fileType == VideoRssFeed.FileType.NORMAL) {
            // Does nothing until the player is prepared, and records the new play intent together
            // with each toggle.
            if (_mediaPlayer == null || !_mediaPlayerPrepared) {
                return;
            }
            if (_mediaPlayer.isPlaying()) {
                _wasPlaying = false;
                _lastPosition = _mediaPlayer.getCurrentPosition();
                _mediaPlayer.pause();
            } else {
                _wasPlaying = true;
                _mediaPlayer.start();
            }
            updatePausePlay();
        } else {
            // Does nothing until the YouTube player has reported a state.
            if (_playerState == YTPlayerView.PlayerState.UNKNOWN) {
                return;
            }
            if (_playerState == YTPlayerView.PlayerState.PLAYING || _playerState == YTPlayerView.PlayerState.BUFFERING) {
                _wasPlaying = false;
                _ytPlayer.getCurrentPosition(new ValueCallback<Integer>() {
                    @Override
                    public void onReceiveValue(Integer value) {
                        _lastPosition = value;
                        _ytPlayer.pauseVideo();
                    }
                });
            } else {
                _wasPlaying = true;
                _ytPlayer.playVideo();
            }
            // The YouTube state changes later, so this reflects the old state until onStateChanged
            // updates the button.
            updatePausePlay();
        }
    }

    private void showControls() {
        showControls(5000);
    }

    private void showControls(int time) {
        // The progress is refreshed before the bars become visible, so they never show stale
        // times.
        if (!_isShowing) {
            setProgress();
            if (_playButton != null) {
                _playButton.requestFocus();
            }
            ButterKnife.apply(_controlViews, SHOWN, true);
        }
        updatePausePlay();
        _handler.sendEmptyMessage(2);
        Message msg;
        // A time of 0 schedules no hide, leaving the bars up until hideControls runs. Otherwise
        // any earlier timer is replaced: showControls(5000) always means 5 seconds from now.
        if (time != 0) {
            msg = _handler.obtainMessage(1);
            _handler.removeMessages(1);
            _handler.sendMessageDelayed(msg, time);
        }
        _isShowing = true;
    }

    private void hideControls() {
        ButterKnife.apply(_controlViews, SHOWN, false);
        // Ends the progress chain while the controls are hidden.
        _handler.removeMessages(2);
        _isShowing = false;
    }

    private void enableFullScreen(boolean fullscreen) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (fullscreen) {
                actionBar.hide();
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                actionBar.show();
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }
    }

    private int setProgress() {
        // Returns a position in milliseconds only on the NORMAL path, where the handler uses it to
        // align refreshes. Every other case returns 0.
        if (_isDragging) {
            return 0;
        }
        if (_fileType == VideoRssFeed.FileType.NORMAL) {
            if (_mediaPlayer == null || !_mediaPlayerPrepared) {
                return 0;
            }
            int position = _mediaPlayer.getCurrentPosition();
            int duration = _mediaPlayer.getDuration();
            if (_seekBar != null && duration > 0) {
                // A position of 50000 ms in a duration of 200000 ms gives progress 50000 * 1000 /
                // 200000 = 250.
                long pos = position * 1000L / duration;
                _seekBar.setProgress((int) pos);
            }
            updateTimes(position, duration);
            return position;
        } else {
            // The values arrive asynchronously as [duration, position], and a null array is
            // skipped.
            _ytPlayer.getDurationAndPosition(new ValueCallback<Integer[]>() {
                @Override
                public void onReceiveValue(Integer[] values) {
                    if (values != null) {
                        int position = values[1];
                        int duration = values[0];
                        if (_seekBar != null && duration > 0) {
                            long pos = position * 1000L / duration;
                            _seekBar.setProgress((int) pos);
                        }
                        updateTimes(position, duration);
                    }
                }
            });
            return 0;
        }
    }

    private void setAutoPlay(boolean autoPlay) {
        _autoPlay = autoPlay;
        if (_autoPlayButton != null) {
            // The label shows the new state, and the value is persisted under the same key that
            // onCreate reads.
            _autoPlayButton.setText(autoPlay ? R.string.video_auto_play_on : R.string.video_auto_play_off);
        }
        if (_sharedPreferences != null) {
            _sharedPreferences.edit().putBoolean("com.quavaren.wallaby.VideoActivity.AUTO_PLAY", autoPlay).apply();
        }
    }

    private void updatePausePlay() {
        // Does nothing before binding or before the NORMAL player is prepared, so the button keeps
        // its previous state.
        if (_playButton == null) {
            return;
        }

        if (_fileType == VideoRssFeed.FileType.NORMAL) {
            if (_mediaPlayer == null || !_mediaPlayerPrepared) {
                return;
            }
            _playButton.setSelected(_mediaPlayer.isPlaying());
        } else {
            _playButton.setSelected(_playerState == YTPlayerView.PlayerState.PLAYING ||
                    _playerState == YTPlayerView.PlayerState.BUFFERING);
        }
    }

    private void selectItem(int index) {
        int itemCount = _items.size();
        if (itemCount == 0) {
            return;
        }
        // Any out-of-range index wraps to the first item.
        if (index >= itemCount || index < 0) {
            index = 0;
        }
        _selectedIndex = index;
        _item = _items.get(index);
        _title.setText(_item.getTitle());
        _subtitle.setText(_item.getSubtitle());
        if (_dateFormat != null) {
            _date.setText(_item.getDateString(_dateFormat));
        }
        _author.setText(_item.getAuthor());

        _favoriteButton.setSelected(_favoriteManager.isFavorite(_item));
        // Previous and next are disabled at the ends of the list, and both are disabled for a
        // single item.
        _previousButton.setEnabled(index > 0);
        _nextButton.setEnabled(index < itemCount - 1);

        // A newly selected item always plays from the start.
        _wasPlaying = true;
        _lastPosition = 0;

        if (_fileType == VideoRssFeed.FileType.YOUTUBE_JSON || _fileType == VideoRssFeed.FileType.YOUTUBE) {
            // A playing video is stopped, and the state is reset to UNKNOWN so keys and play
            // clicks ignore the player until it reports again.
            if (_playerState == YTPlayerView.PlayerState.PLAYING || _playerState == YTPlayerView.PlayerState.BUFFERING) {
                _ytPlayer.stopVideo();
            }
            _playerState = YTPlayerView.PlayerState.UNKNOWN;
            // In media mode, a link that doesn't start with "http" is loaded as a video id;
            // everything else is loaded as a URL.
            if (_isMediaMode && !_item.getMediaLink().startsWith("http")) {
                _ytPlayer.loadVideoWithId(_item.getMediaLink(), YT_PLAYER_VARS);
            } else {
                _ytPlayer.loadVideoWithUrl(_item.getMediaLink(), YT_PLAYER_VARS);
            }
        } else if (_surfaceCreated) {
            surfaceCreated(_surfaceView.getHolder());
        }
    }

    private void updateTimes(int position, int duration) {
        _time.setText(Formats.formatTime(position));
        // Remaining time never goes below zero: a position of 5100 ms in a duration of 5000 ms
        // shows 0.
        _timeRemaining.setText(Formats.formatTime(Math.max(duration - position, 0)));
    }

    private void updateVideoSize() {
        if (_mediaPlayer == null) {
            return;
        }
        // update frame size
        int videoWidth = _mediaPlayer.getVideoWidth();
        int videoHeight = _mediaPlayer.getVideoHeight();
        // A height of 0, meaning the size is not yet known, gives a proportion of 0, which takes
        // the else branch with width 0.
        float videoProportion = videoHeight == 0 ? 0 : ((float)videoWidth)/videoHeight;
        int width = _mainView.getWidth();
        int height = _mainView.getHeight();
        float screenProportion = width / (float)height;

        ViewGroup.LayoutParams lp = _surfaceView.getLayoutParams();
        // Fits the video inside the main view: a 1920x1080 video (1.78) in a 1080x1920 view (0.56)
        // becomes 1080 wide by 1080 / 1.78 = 607 high.
        if (videoProportion > screenProportion) {
            lp.width = width;
            lp.height = (int) (width / videoProportion);
        } else {
            lp.width = (int) (videoProportion * height);
            lp.height = height;
        }
        _surfaceView.setLayoutParams(lp);
    }

    private boolean hasAudioFocus() {
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Sends a fresh focus request on every call instead of only checking, and any result other
        // than failed counts as granted.
        int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
        if (result == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
            Log.d(TAG, "Check Audio Focus: failed");
            return false;
        } else {
            Log.d(TAG, "Check Audio Focus: granted");
            return true;
        }
    }

    private void initializeMediaPlayer() {
        Log.d(TAG, "initializeMediaPlayer with item " + _selectedIndex + " at " + _item.getMediaLink());

        // The player object is created once and reused through reset for later items.
        if (_mediaPlayer == null) {
            _mediaPlayer = new MediaPlayer();
        } else {
            _mediaPlayer.reset();
        }

        // Cleared before the new source is set, so every prepared-state guard ignores the player
        // until onPrepared.
        _mediaPlayerPrepared = false;
        try {
            _mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            _mediaPlayer.setDataSource(_item.getMediaLink());
            _mediaPlayer.setOnPreparedListener(this);
            _mediaPlayer.setOnCompletionListener(this);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "IllegalArgumentException initializing media player: " + e.getMessage(), e);
            // finishWithError marks the activity as finishing, which surfaceCreated checks before
            // preparing.
            finishWithError();
        } catch (SecurityException e) {
            Log.e(TAG, "SecurityException initializing media player: " + e.getMessage(), e);
            finishWithError();
        } catch (IllegalStateException e) {
            Log.e(TAG, "IllegalStateException initializing media player: " + e.getMessage(), e);
            finishWithError();
        } catch (IOException e) {
            Log.e(TAG, "IOException initializing media player: " + e.getMessage(), e);
            finishWithError();
        }
    }

    private void initializeApis() {
        // The app config wins. Otherwise the first Twitter entry in the stored "apis" JSON is
        // used, and _twitter stays null if there is none.
        if (_appConfig != null) {
            _twitter = _appConfig.getTwitterApi();
        } else {
            if (!_sharedPreferences.contains("apis")) {
                return;
            }
            String json = _sharedPreferences.getString("apis", "");
            for (Api api : Api.fromJsonString(json)) {
                if (api instanceof Twitter) {
                    _twitter = (Twitter) api;
                    return;
                }
            }
        }
    }

    private void configureActionBar() {
        if (_appConfig != null) {
            // The toolbar is configured from the app config when present, or from preferences
            // otherwise, and full screen then follows the current orientation.
            ActionBarConfigurator.configureToolbar(this, _toolbar, _imageLoader, _appConfig.getSettings());
        } else {
            ActionBarConfigurator.configureToolbar(this, _toolbar, _imageLoader, _sharedPreferences);
        }
        int orientation = getResources().getConfiguration().orientation;
        enableFullScreen(orientation == Configuration.ORIENTATION_LANDSCAPE);
    }

    private void initializeVolley() {
        // Each object is created only once; the queue is stopped in onDestroy.
        if (_requestQueue == null) {
            _requestQueue = QuavaRenVolley.newRequestQueue(this);
        }
        if (_imageLoader == null) {
            _imageLoader = new CacheImageLoader(_requestQueue, QuavaRenVolley.getSharedImageCache());
        }
    }

    private void finishWithError() {
        // Shows the error, then finishes; every caller returns right after.
        Toast.makeText(this, R.string.video_error_initializing, Toast.LENGTH_LONG).show();
        finish();
    }

    /**
     * Binds the layout views to the fields of the target and wires up the click handlers.
     */
    public static void inject(final VideoActivity target, Object source) {
        ButterKnife.Finder finder = ButterKnife.Finder.ACTIVITY;
        // The label string only names the field in the error raised when a required view is
        // missing from the layout.
        target._toolbar = (Toolbar) finder.findRequiredView(source, R.id.toolbar, "field '_toolbar'");
        target._bottomOverlay = (ImageView) finder.findRequiredView(source, R.id.videoBottomOverlay,
                "field '_bottomOverlay'");
        target._seekBar = (SeekBar) finder.findRequiredView(source, R.id.videoSeekBar, "field '_seekBar'");

        View previousView = finder.findRequiredView(source, R.id.videoPrevButton,
                "field '_previousButton' and method 'onPreviousClick'");
        target._previousButton = (ColorableImageButton) previousView;
        // Each click listener forwards to the matching on...Click method of the target.
        previousView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                target.onPreviousClick();
            }
        });

        View favoriteView = finder.findRequiredView(source, R.id.videoFavoriteButton,
                "field '_favoriteButton' and method 'onFavoriteClick'");
        target._favoriteButton = (ColorableImageButton) favoriteView;
        favoriteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                target.onFavoriteClick(v);
            }
        });

        View shareView = finder.findRequiredView(source, R.id.videoShareButton,
                "field '_shareButton' and method 'onShareClick'");
        target._shareButton = (ColorableImageButton) shareView;
        shareView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                target.onShareClick();
            }
        });

        View autoPlayView = finder.findRequiredView(source, R.id.videoAutoPlay,
                "field '_autoPlayButton' and method 'onAutoPlayClick'");
        target._autoPlayButton = (TextView) autoPlayView;
        autoPlayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                target.onAutoPlayClick();
            }
        });

        View playView = finder.findRequiredView(source, R.id.videoPlayButton,
                "field '_playButton' and method 'onPlayClick'");
        target._playButton = (ColorableImageButton) playView;
        playView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                target.onPlayClick();
            }
        });

        target._surfaceView = (SurfaceView) finder.findRequiredView(source, R.id.videoSurface, "field '_surfaceView'");
        target._title = (TextView) finder.findRequiredView(source, R.id.videoTitle, "field '_title'");
        target._mainView = finder.findRequiredView(source, R.id.videoMain, "field '_mainView'");
        target._ytPlayer = (YTPlayerView) finder.findRequiredView(source, R.id.videoYTPlayer, "field '_ytPlayer'");

        View nextView = finder.findRequiredView(source, R.id.videoNextButton,
                "field '_nextButton' and method 'onNextClick'");
        target._nextButton = (ColorableImageButton) nextView;
        nextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                target.onNextClick();
            }
        });

        target._topOverlay = (ImageView) finder.findRequiredView(source, R.id.videoTopOverlay, "field '_topOverlay'");
        target._time = (TextView) finder.findRequiredView(source, R.id.videoTime, "field '_time'");
        target._timeRemaining = (TextView) finder.findRequiredView(source, R.id.videoTimeRemaining,
                "field '_timeRemaining'");
        target._date = (TextView) finder.findRequiredView(source, R.id.videoDate, "field '_date'");
        target._author = (TextView) finder.findRequiredView(source, R.id.videoAuthor, "field '_author'");
        target._subtitle = (TextView) finder.findRequiredView(source, R.id.videoSubtitle, "field '_subtitle'");
        // Both bars together form the list that the SHOWN setter toggles.
        target._controlViews = ButterKnife.Finder.listOf(
                finder.findRequiredView(source, R.id.videoControlsTop, "_controlViews"),
                finder.findRequiredView(source, R.id.videoControlsBottom, "_controlViews"));
    }

    private BroadcastReceiver _settingChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Boolean autoPlay = AppSettings.getBooleanBroadcastValueForSetting(
                    AppSettings.SettingType.AUTOPLAY_VIDEO, intent);
            // A null value means the broadcast didn't carry this setting, and it is ignored.
            if (autoPlay != null) {
                setAutoPlay(autoPlay);
            }
        }
    };

    static {
        // Sized for exactly the five entries put into it.
        YT_PLAYER_VARS = new HashMap<>(5);
        YT_PLAYER_VARS.put("playsinline", "1");
        YT_PLAYER_VARS.put("controls", "0");
        YT_PLAYER_VARS.put("autohide", "1");
        YT_PLAYER_VARS.put("showinfo", "0");
        YT_PLAYER_VARS.put("rel", "0");
    }
}

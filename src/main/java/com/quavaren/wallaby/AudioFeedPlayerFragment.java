/*
 * Plays one episode of an audio feed at a time from a list held in a view model, either by
 * streaming the item's media link or by playing a finished download from local storage, and shows
 * its download state, favorite state, share button and an autoplay toggle. In onStart it binds a
 * media service and, when the feature allows downloads, a download service, registering local
 * broadcast receivers that onStop undoes. The media service reports its state through broadcasts
 * tagged with a stream URL, and only those matching the current item's URL drive the play button,
 * the buffering spinner and a once-a-second time updater. selectItem sets the shared fields _item,
 * _download, _link, _linkUri and _isMediaInitialized and starts playback, or defers it until the
 * media service connects. The service connections, the download callbacks and the broadcast
 * receivers all read and change these same fields. The static inject binds the layout's views, and
 * reset releases them when the view is destroyed.
 */
package com.quavaren.wallaby;

import android.annotation.TargetApi;
import android.arch.lifecycle.ViewModel;
import android.arch.lifecycle.ViewModelProviders;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.media.MediaService;
import com.quavaren.view.ColorableImageButton;
import com.quavaren.view.ProgressRingController;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.feature.AppSettings;
import com.quavaren.wallaby.feature.AudioRssFeed;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.XmlTagSettings;
import com.quavaren.wallaby.util.NowPlayingBroadcast;
import com.jacobsmedia.util.Formats;
import com.jacobsmedia.view.AlertDialogFragment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

/**
 * Acts as its own seek bar listener, its own listener for taps on the download progress ring
 * (which offer to cancel the download), and its own download service listener while that service
 * is bound.
 */
public class AudioFeedPlayerFragment extends Fragment implements SeekBar.OnSeekBarChangeListener,
        ProgressRingController.OnClickListener, DownloadService.DownloadServiceListener {
    private static final String TAG = "AudioFeedPlayerFragment";

    /**
     * Filled by inject from the inflated layout and nulled by reset in onDestroyView; views looked
     * up with findOptionalView stay null when the chosen layout lacks them.
     */
    TextView _time;
    TextView _subtitle;
    ImageView _overlay;
    TextView _author;
    TextView _title;
    ColorableImageButton _previousButton;
    ColorableImageButton _shareButton;
    TextView _date;
    View _progress;
    TextView _elapsedTime;
    ColorableImageButton _nextButton;
    Button _downloadButton;
    TextView _featureTitle;
    ColorableImageButton _favoriteButton;
    View _downloadProgressContainer;
    NetworkImageView _image;
    View _playerTop;
    ColorableImageButton _playButton;
    SeekBar _seekBar;
    View _playerBottom;
    Button _autoplayButton;

    /**
     * Set when selectItem runs before the media service is bound; checkMediaStatus uses and clears
     * it on connection to start or resume playback.
     */
    private boolean _autostart = false;
    /**
     * True once playback of the current link has been requested or reported by the service;
     * onPlayClick uses it to choose between a fresh play and a resume, and onProgressChanged seeks
     * only when it is set.
     */
    private boolean _isMediaInitialized = false;

    /**
     * Milliseconds to seek to when the next matching PLAYING broadcast arrives, after which it is
     * cleared; zero means no seek.
     */
    private int _restartPosition = 0;
    /**
     * Last position read by updateTime, reset to zero on each selection; onPlayClick copies it
     * into _restartPosition so that playing again after a stop resumes near where it left off.
     */
    private int _lastPosition = 0;

    private FeedItemsViewModel _feedItemsViewModel;

    /**
     * Download record of the current item from the download manager, or null when the item has
     * none; it may be running or finished, which _activeDownloads tells apart.
     */
    private DownloadManager.Download _download;
    private AudioRssFeed _feature;
    private boolean _isFullScreen;
    private FeedItem _item;
    private SimpleDateFormat _dateFormat;
    /**
     * Compared against the stream URL in player broadcasts and against the service's URL in
     * checkMediaStatus: a file URI string for a finished download, otherwise equal to _link.
     */
    private String _linkUri;
    /**
     * Either a local file path (starting with the file separator) for a finished download or the
     * item's remote media link; the separator test picks playFile or playPodcast.
     */
    private String _link;

    private ShareProvider _shareProvider;
    private AudioFeedScrollerFragment _scrollerFragment;
    private FavoriteManager _favoriteManager;
    private DownloadManager _downloadManager;
    private EventTrackerInterface _eventTracker;
    private DownloadService _downloadService;
    private MediaService _mediaService;
    private ProgressRingController _downloadProgressController;
    private VolleyProvider _volleyProvider;
    /**
     * File names the download service is working on, seeded from its snapshot on connection and
     * kept current by the start, complete and cancel callbacks; an item whose file is listed here
     * is streamed rather than played from disk.
     */
    private HashSet<String> _activeDownloads = new HashSet<>(0);
    private SharedPreferences _sharedPreferences;
    /**
     * Mirrors the "com.quavaren.wallaby.AUDIO_AUTO_PLAY" preference; when set, a track that
     * finishes on its own moves playback to the next item.
     */
    private boolean _autoplay;

    private BroadcastReceiver _settingChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null result means the broadcast carried no autoplay value, and nothing changes.
            Boolean autoplay = AppSettings.getBooleanBroadcastValueForSetting(AppSettings.SettingType.AUTOPLAY_AUDIO, intent);
            if (autoplay != null) {
                setAutoplay(autoplay);
            }
        }
    };

    /**
     * Keeps _downloadService and _activeDownloads in step with the bound download service and
     * subscribes this fragment to its callbacks.
     */
    private ServiceConnection _downloadServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            _downloadService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            _downloadService = ((DownloadService.LocalBinder) service).getService();
            _activeDownloads = new HashSet<>(_downloadService.getActiveDownloads());
            _downloadService.addDownloadServiceListener(AudioFeedPlayerFragment.this);
            // An item selected before this snapshot took its running download for a finished one:
            // selecting it again streams it from its link.
            if ((_download != null) && _activeDownloads.contains(_download.fileName) && _download.filePath.equals(_link)) {
                selectItem(_feedItemsViewModel.selectedIndex);
            }
        }
    };

    /**
     * On connection, checkMediaStatus syncs the controls with whatever the service is already
     * doing and carries out a playback deferred by selectItem.
     */
    private ServiceConnection _mediaServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            _mediaService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            _mediaService = ((MediaService.LocalBinder) iBinder).getService();
            checkMediaStatus();
        }
    };


    /**
     * Handles two kinds of broadcasts: a download deleted elsewhere, and a change to this
     * feature's favorites.
     */
    private BroadcastReceiver _changeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.quavaren.wallaby.ACTION_DOWNLOAD_DELETED".equals(intent.getAction())) {
                // Only a deletion of the current item's file matters; others are ignored.
                if ((_download != null) && _download.fileName.equals(intent.getStringExtra("com.quavaren.wallaby.DOWNLOAD_FILENAME"))) {
                    if (_mediaService != null) {
                        // When the deleted file is what is playing right now, playback moves to
                        // the remote link; in any other case, with the service bound, the service
                        // is stopped.
                        if (_isMediaInitialized &&
                                _download.filePath.equals(_link) &&
                                _linkUri.equals(_mediaService.getStreamUrl()) &&
                                _mediaService.isPlaying()) {
                            // Captures the position so that the PLAYING broadcast for the stream
                            // seeks back to it, continuing the episode without a jump.
                            _restartPosition = _mediaService.getCurrentPosition();
                            _linkUri = _link = _item.getMediaLink();
                            MediaService.playPodcast(getActivity(), Uri.parse(_link),
                                    _feature.getTitleTag().isHtml ?
                                            Html.fromHtml(_item.getTitle()).toString() :
                                            _item.getTitle(),
                                    TextUtils.isEmpty(_item.getImageLink()) ?
                                            _feature.getDefaultImage() :
                                            _item.getImageLink()
                            );
                        } else {
                            _isMediaInitialized = false;
                            MediaService.stop(getActivity());
                        }
                    }
                    _download = null;
                    _linkUri = _link = _item.getMediaLink();
                    // With a null download this re-enables the download button and shows its
                    // not-yet-downloaded label.
                    updatePlayerDownloadProgress(_download, false);
                }
            } else {
                // Any other action received here is the favorite change action, so the heart is
                // refreshed from the favorite manager when the view and item exist.
                if ((_item != null) && (_favoriteButton != null) && (_favoriteManager != null)) {
                    _favoriteButton.setSelected(_favoriteManager.isFavorite(_item));
                }
            }
        }
    };

    /**
     * Ignores nothing by action but checks the stream URL first: broadcasts for the current item's
     * stream update the state machine, while any other stream (or an unbound service) shows this
     * player as stopped.
     */
    private BroadcastReceiver _playerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ((_mediaService != null) &&
                (_linkUri != null) &&
                (_linkUri.equals(intent.getStringExtra("com.quavaren.media.STREAM_URL")))) {
                String action = intent.getAction();
                Log.d(TAG, action + " restart = " + _restartPosition);
                // Buffering lights the spinner but does not start the time updater;
                // showPlaying(false) on PLAYING does that.
                if ("com.quavaren.media.BUFFERING".equals(action)) {
                    _isMediaInitialized = true;
                    showPlaying(true);
                } else if ("com.quavaren.media.PLAYING".equals(action)) {
                    _isMediaInitialized = true;
                    // The pending restart position is applied once, after the player is actually
                    // playing, and then cleared so later PLAYING broadcasts (e.g. after a resume)
                    // do not seek again.
                    if (_restartPosition > 0) {
                        _mediaService.seekTo(_restartPosition);
                        _restartPosition = 0;
                    }
                    showPlaying(false);
                } else if ("com.quavaren.media.PAUSED".equals(action)) {
                    showStopped();
                } else if ("com.quavaren.media.STOPPED".equals(action)) {
                    // Autoplay advances only on natural completion and only when a later item
                    // exists: with 5 items, completing index 3 selects 4, while completing index 4
                    // fails the 4 < 4 test and just shows stopped.
                    if (intent.getBooleanExtra("com.quavaren.media.WAS_COMPLETED", false) &&
                            _autoplay &&
                            (_feedItemsViewModel.selectedIndex < _feedItemsViewModel.items.size() - 1)) {
                        _isMediaInitialized = false;
                        selectItem(_feedItemsViewModel.selectedIndex + 1);
                    } else {
                        _isMediaInitialized = false;
                        showStopped();
                    }
                }
            } else {
                // Reaching here means the service is playing or reporting on some other stream, so
                // this item's playback is treated as not started.
                Log.d(TAG, "Player Broadcast NO MATCH " + intent.getAction() + " got " + intent.getStringExtra("com.quavaren.media.STREAM_URL") + " instead of " + _linkUri);
                _isMediaInitialized = false;
                showStopped();
            }
        }
    };

    private final Handler _handler = new Handler();

    /**
     * Removing itself before reposting keeps at most one pending copy, so repeated posts from
     * showPlaying never stack; it runs every 1000 ms until showStopped or onStop removes it.
     */
    private final Runnable _playerUpdater = new Runnable() {
        @Override
        public void run() {
            _handler.removeCallbacks(this);
            updateTime();
            _handler.postDelayed(this, 1000);
        }
    };

    /**
     * Builds the four argument entries that onCreate reads; selectItem also uses it in full-screen
     * mode so the now-playing broadcast can rebuild this fragment.
     */
    private static Bundle makeArguments(AudioRssFeed feature, ArrayList<FeedItem> items, int index, boolean isFullScreen) {
        Bundle args = new Bundle(4);
        args.putParcelable("com.quavaren.wallaby.Feature", feature);
        args.putParcelableArrayList("com.quavaren.wallaby.Items", items);
        args.putInt("com.quavaren.wallaby.SelectedIndex", index);
        args.putBoolean("com.quavaren.wallaby.FullScreen", isFullScreen);
        return args;
    }

    /**
     * Creates the compact, non-full-screen player.
     */
    public static AudioFeedPlayerFragment newInstance(AudioRssFeed feature, ArrayList<FeedItem> items, int index) {
        return newInstance(feature, items, index, false);
    }

    public static AudioFeedPlayerFragment newInstance(AudioRssFeed feature, ArrayList<FeedItem> items, int index, boolean isFullScreen) {
        AudioFeedPlayerFragment fragment = new AudioFeedPlayerFragment();
        fragment.setArguments(makeArguments(feature, items, index, isFullScreen));
        return fragment;
    }

    /**
     * The host activity must implement all three interfaces; a failed cast is rethrown with a
     * message naming them.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            _shareProvider = ((ShareProvider) context);
            _volleyProvider = (VolleyProvider) context;
            _eventTracker = (EventTrackerInterface) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement " + ShareProvider.class.getSimpleName() + ", "
                    + VolleyProvider.class.getSimpleName() + ", and "
                    + EventTrackerInterface.class.getSimpleName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _feedItemsViewModel = ViewModelProviders.of(this).get(FeedItemsViewModel.class);
        // Saved state is used only if it carries the feature. Items and index are read from the
        // arguments on a fresh start, and on a restore after the process was killed, when the view
        // model is new; on recreation they come from the view model, which outlives configuration
        // changes.
        Bundle args = savedInstanceState;
        if (args == null || !args.containsKey("com.quavaren.wallaby.Feature") || _feedItemsViewModel.items == null) {
            args = getArguments();
            if (args != null) {
                _feedItemsViewModel.items = args.getParcelableArrayList("com.quavaren.wallaby.Items");
                _feedItemsViewModel.selectedIndex = args.getInt("com.quavaren.wallaby.SelectedIndex");
            }
        }
        // Feature and full-screen flag come from whichever bundle was chosen above; without an
        // attached activity the managers and preferences stay null.
        Context context = getActivity();
        if ((args != null) && (context != null)) {
            _feature = args.getParcelable("com.quavaren.wallaby.Feature");
            _isFullScreen = args.getBoolean("com.quavaren.wallaby.FullScreen");
            // Favorites are kept per feature id, so each feed has its own favorite set.
            _favoriteManager = FavoriteManager.getInstance(context, _feature.getId());
            _downloadManager = DownloadManager.getInstance(context);

            _sharedPreferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
            // Starts from the stored autoplay value; the button is set to match in onCreateView.
            _autoplay = _sharedPreferences.getBoolean("com.quavaren.wallaby.AUDIO_AUTO_PLAY", false);
        }
        // A scroller attached before this point receives the item list now that it is known.
        if (_scrollerFragment != null) {
            _scrollerFragment.onItemsChanged(_feedItemsViewModel.items);
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The full-screen layout holds the optional metadata and navigation views that the
        // full-screen branch below and selectItem touch; the compact layout is used otherwise.
        View view = inflater.inflate(_isFullScreen ? R.layout.audio_rss_feed_full_player :
                R.layout.audio_rss_feed_player, container, false);
        // Consumes all touches on the root so they do not reach views beneath the player, turning
        // a finger lift into a click for accessibility.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getActionMasked() == MotionEvent.ACTION_UP) {
                    view.performClick();
                }
                return true;
            }
        });
        inject(this, view);
        // Feature colors fall back to black text on a white background when the feature does not
        // set them.
        FeatureColors colors = _feature.getColors();
        int foreground = FeatureColors.getColorOrDefault(colors.getForeground(), Color.BLACK);
        int background = FeatureColors.getColorOrDefault(colors.getBackground(), Color.WHITE);
        view.setBackgroundColor(background);
        _title.setTextColor(foreground);
        _time.setTextColor(foreground);
        _playButton.setColors(colors);

        if (_feature.hasFavorite()) {
            _favoriteButton.setColors(colors);
        } else {
            // INVISIBLE rather than GONE keeps the button's space so the row layout does not
            // shift.
            _favoriteButton.setVisibility(View.INVISIBLE);
        }


        if (_feature.hasShare()) {
            _shareButton.setColors(colors);
        } else {
            _shareButton.setVisibility(View.INVISIBLE);
        }

        _seekBar.setOnSeekBarChangeListener(this);
        // The seek bar works in per-mille of the track length; onProgressChanged and updateTime
        // convert between this range and milliseconds.
        _seekBar.setMax(1000);
        // getThumb is only available from API 16, so older systems tint a thumb drawable loaded
        // from resources and install it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            _seekBar.getThumb().setColorFilter(foreground, PorterDuff.Mode.MULTIPLY);
        } else {
            @SuppressWarnings("deprecation")
            Drawable thumb = getResources().getDrawable(R.drawable.player_thumb);
            if (thumb != null) {
                thumb.setColorFilter(foreground, PorterDuff.Mode.MULTIPLY);
                _seekBar.setThumb(thumb);
            }
        }
        _seekBar.getProgressDrawable().setColorFilter(foreground, PorterDuff.Mode.MULTIPLY);

        _autoplayButton.setTextColor(colors.getButtonText());
        _autoplayButton.setBackground(colors.getButtonBackgroundDrawable());
        // Called with the current value, so it only sets the button's selected state; no
        // preference is written because nothing changed.
        setAutoplay(_autoplay);

        // Without downloads, the second child of the autoplay button's parent is hidden instead of
        // styling the download button.
        if (_feature.hasDownload()) {
            _downloadButton.setTextColor(colors.getButtonText());
            _downloadButton.setBackground(colors.getButtonBackgroundDrawable());
        } else {
            ((ViewGroup) _autoplayButton.getParent()).getChildAt(1).setVisibility(View.GONE);
        }

        // The ring's maximum of 100 matches the download percent; tapping it calls onClick, which
        // offers to cancel the download.
        _downloadProgressController = new ProgressRingController(_downloadProgressContainer,
                R.id.audioFeedPlayerDownloadProgress, R.id.audioFeedPlayerDownloadProgressLabel,
                true);
        _downloadProgressController.setMax(100);
        _downloadProgressController.setTextColor(foreground);
        _downloadProgressController.setProgressColors(
                colors.getButtonText().getDefaultColor(), colors.getButtonDisabled());
        _downloadProgressController.setOnClickListener(this);

        // The compact player tints its two dividers; the full-screen player shows each metadata
        // view only when the feature's tag for it is marked as in content.
        if (!_isFullScreen) {
            int highlight = FeatureColors.getColorOrDefault(colors.getButtonNormal(), Color.BLACK);
            _playerTop.setBackgroundColor(highlight);
            _playerBottom.setBackgroundColor(highlight);
        } else {
            _featureTitle.setTextColor(foreground);
            _featureTitle.setText(_feature.getName());

            XmlTagSettings titleTag = _feature.getTitleTag();
            if (titleTag == null || !titleTag.isInContent) {
                _title.setVisibility(View.GONE);
            }

            XmlTagSettings subtitleTag = _feature.getSubtitleTag();
            if (subtitleTag == null || !subtitleTag.isInContent) {
                _subtitle.setVisibility(View.GONE);
            } else {
                _subtitle.setTextColor(foreground);
            }

            XmlTagSettings dateTag = _feature.getDateTag();
            if (dateTag == null || !dateTag.isInContent) {
                _date.setVisibility(View.GONE);
            } else {
                // The date view is filled by selectItem only when this format exists, so a missing
                // or hidden date tag leaves _dateFormat null.
                _dateFormat = new SimpleDateFormat(dateTag.outputFormat,
                        Locale.getDefault());
                _date.setTextColor(foreground);
            }

            XmlTagSettings authorTag = _feature.getAuthorTag();
            if (authorTag == null || !authorTag.isInContent) {
                _author.setVisibility(View.GONE);
            } else {
                _author.setTextColor(foreground);
            }

            _image.setScaleType(_feature.isImageScaleFill() ? ImageView.ScaleType.CENTER_CROP :
                    ImageView.ScaleType.CENTER_INSIDE);
            // The overlay over the artwork takes the background color so the image fades into the
            // page.
            _overlay.getDrawable().setColorFilter(background, PorterDuff.Mode.MULTIPLY);
            _previousButton.setColors(colors);
            _nextButton.setColors(colors);
            _elapsedTime.setTextColor(foreground);
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // _mediaService is null here, because onStop clears it and binding happens later in
        // onStart, so this first selection marks _autostart and playback begins when the media
        // service connects.
        selectItem(_feedItemsViewModel.selectedIndex);
    }

    @Override
    public void onStart() {
        super.onStart();
        Context context = getActivity();
        if (context != null) {
            // The download service is bound only for features that allow downloads; onStop unbinds
            // under the same condition.
            if (_feature.hasDownload()) {
                Intent intent = new Intent(context, DownloadService.class);
                context.bindService(intent, _downloadServiceConnection, Context.BIND_AUTO_CREATE);
            }

            Intent intent = new Intent(context, MediaService.class);
            // The media service is started as well as bound, so playback can continue after onStop
            // unbinds.
            MediaService.safeStart(context);
            context.bindService(intent, _mediaServiceConnection, Context.BIND_AUTO_CREATE);

            IntentFilter filter = new IntentFilter();
            if (_feature.hasFavorite()) {
                filter.addAction(FavoriteManager.getIntentActionForId(_feature.getId()));
            }
            if (_feature.hasDownload()) {
                filter.addAction("com.quavaren.wallaby.ACTION_DOWNLOAD_DELETED");
            }
            // The change receiver is registered only when at least one action applies to this
            // feature.
            if (filter.countActions() > 0) {
                LocalBroadcastManager.getInstance(context).registerReceiver(_changeReceiver, filter);
            }

            AppSettings.registerSettingChangeReceiverForSetting(context, AppSettings.SettingType.AUTOPLAY_AUDIO, _settingChangedReceiver);

            // Receives the four playback states; the stream URL inside each broadcast decides
            // whether it concerns this item.
            IntentFilter playerFilter = new IntentFilter();
            playerFilter.addAction("com.quavaren.media.BUFFERING");
            playerFilter.addAction("com.quavaren.media.PLAYING");
            playerFilter.addAction("com.quavaren.media.PAUSED");
            playerFilter.addAction("com.quavaren.media.STOPPED");
            LocalBroadcastManager.getInstance(context).registerReceiver(_playerReceiver, playerFilter);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Context context = getActivity();
        if (context != null) {
            // The bindings of onStart are undone whether or not they came up; the listener is
            // removed before unbinding.
            if (_downloadService != null) {
                _downloadService.removeDownloadServiceListener(this);
            }
            if (_feature.hasDownload()) {
                context.unbindService(_downloadServiceConnection);
                _downloadService = null;
            }
            context.unbindService(_mediaServiceConnection);
            _mediaService = null;
            LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
            manager.unregisterReceiver(_changeReceiver);
            manager.unregisterReceiver(_settingChangedReceiver);
            manager.unregisterReceiver(_playerReceiver);
        }
        // The media service's connection on the next start posts the updater again.
        _handler.removeCallbacks(_playerUpdater);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the feature and full-screen flag are saved; onCreate takes items and index from the
        // view model or the arguments.
        outState.putParcelable("com.quavaren.wallaby.Feature", _feature);
        outState.putBoolean("com.quavaren.wallaby.FullScreen", _isFullScreen);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        reset(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the download manager instance obtained in onCreate.
        _downloadManager.close();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only drags by the user seek, and only once playback is set up; setProgress calls from
        // updateTime arrive with fromUser false and do not loop back into a seek.
        if (fromUser && (_mediaService != null) && _isMediaInitialized) {
            long duration = _mediaService.getDuration();
            // Per-mille to milliseconds in long arithmetic: a 3,000,000 ms track times 1000 would
            // overflow an int; with 240,000 ms and progress 250 the seek goes to 60,000 ms.
            long time = (duration * progress) / 1000;
            _mediaService.seekTo((int) time);
            updateTime();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {}

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {}

    @Override
    public void onFileProgressUpdate(String fileName, int percent) {
        Log.d(TAG, "onFileProgressUpdate: " + fileName + " " + percent + "%");
        // Only the current item's download is shown; its stored percent lets
        // updatePlayerDownloadProgress show the right value when the item is selected again.
        if ((_download != null) && _download.fileName.equals(fileName)) {
            _download.percent = percent;
            _downloadProgressController.setProgress(percent);
        }
    }

    @Override
    public void onFileDownloadStarted(String fileName) {
        Log.d(TAG, "onFileDownloadStarted: " + fileName);
        _activeDownloads.add(fileName);
        // The item may have had no record when selected, for example when the download was started
        // after selection, so the record is looked up again before the name check.
        if (_download == null) {
            _download = _downloadManager.getDownload(_item);
        }
        if ((_download != null) && _download.fileName.equals(fileName)) {
            updatePlayerDownloadProgress(_download, true);
        }
    }

    @Override
    public void onFileDownloadComplete(String fileName) {
        Log.d(TAG, "onFileDownloadComplete: " + fileName);
        // _link and _linkUri are not switched to the file here; playback keeps its current source
        // until the item is selected again.
        _activeDownloads.remove(fileName);
        if (_download == null) {
            _download = _downloadManager.getDownload(_item);
        }
        if ((_download != null) && _download.fileName.equals(fileName)) {
            updatePlayerDownloadProgress(_download, false);
        }
    }

    @Override
    public void onFileDownloadCanceled(String fileName) {
        Log.d(TAG, "onFileDownloadCanceled: " + fileName);
        _activeDownloads.remove(fileName);
        // Clears the record only for the current item's file and turns the ring back into the
        // download button.
        if ((_download != null) && _download.fileName.equals(fileName)) {
            _download = null;
            updatePlayerDownloadProgress(null, false);
        }
    }

    @Override
    public void onClick(ProgressRingController controller) {
        // Tapping the progress ring asks for confirmation before cancelling.
        cancelDownload();
    }

    public void onPlayClick() {
        // Does nothing until the media service is bound and an item has been selected.
        if ((_mediaService == null) || (_linkUri == null)) return;

        // A selected play button means the player is playing or buffering, so a tap pauses.
        if (_playButton.isSelected()) {
            MediaService.pause(getActivity());
        } else {
            if (!_isMediaInitialized) {
                _isMediaInitialized = true;
                // After a stop, playing again resumes from the last seen position: stopping at
                // 42,000 ms stores that in _lastPosition and the next PLAYING broadcast seeks
                // there.
                _restartPosition = _lastPosition;
                // A path starting with the file separator is a finished download; playFile also
                // receives the item's remote media link.
                if (_link.startsWith(File.separator)) {
                    MediaService.playFile(getActivity(), Uri.fromFile(new File(_link)), _item.getMediaLink(),
                            _feature.getTitleTag().isHtml ?
                                    Html.fromHtml(_item.getTitle()).toString() :
                                    _item.getTitle(),
                            TextUtils.isEmpty(_item.getImageLink()) ?
                                    _feature.getDefaultImage() :
                                    _item.getImageLink());
                } else {
                    MediaService.playPodcast(getActivity(), Uri.parse(_linkUri),
                            _feature.getTitleTag().isHtml ?
                                    Html.fromHtml(_item.getTitle()).toString() :
                                    _item.getTitle(),
                            TextUtils.isEmpty(_item.getImageLink()) ?
                                    _feature.getDefaultImage() :
                                    _item.getImageLink());
                }
            } else {
                MediaService.resume(getActivity());
            }
        }
    }

    public void onPreviousClick() {
        // Going back from index 0 passes -1, which selectItem turns into 0, restarting the first
        // item.
        selectItem(_feedItemsViewModel.selectedIndex - 1);
    }

    public void onNextClick() {
        // Going past the last item passes an out-of-range index, which selectItem turns into 0,
        // wrapping to the first item.
        selectItem(_feedItemsViewModel.selectedIndex + 1);
    }

    public void onAutoplayClick() {
        // Stores the new value first, then broadcasts it so other screens can follow.
        setAutoplay(!_autoplay);
        AppSettings.broadcastSettingChange(getActivity(),
                AppSettings.SettingType.AUTOPLAY_AUDIO, _autoplay);
    }

    public void onDownloadClick() {
        // The button is disabled while a download runs, so a non-null record here is a finished
        // download and the tap offers to delete it.
        if (_download == null) {
            doDownload();
        } else {
            deleteDownload();
        }
    }

    public void onFavoriteClick(View view) {
        // The button's selected state stands for the current favorite state and is flipped along
        // with the manager.
        if (view.isSelected()) {
            _favoriteManager.removeFavorite(_item);
            view.setSelected(false);
        } else {
            _favoriteManager.addFavorite(_item);
            view.setSelected(true);
        }
    }

    public void onShareClick() {
        _shareProvider.shareItem(_item);
    }

    public void setItems(ArrayList<FeedItem> items, int selectedIndex) {
        // Replaces the shared list; selectItem then turns an out-of-range index into 0 and starts
        // playback of that item.
        _feedItemsViewModel.items = items;
        if (_scrollerFragment != null) {
            _scrollerFragment.onItemsChanged(items);
        }
        selectItem(selectedIndex);
    }

    public void setSelectedItem(int index) {
        selectItem(index);
    }

    public void setScrollerFragment(AudioFeedScrollerFragment fragment) {
        // A newly attached scroller is brought up to date at once with the list and the selection.
        _scrollerFragment = fragment;
        if (fragment != null) {
            fragment.onItemsChanged(_feedItemsViewModel.items);
            fragment.onSelectedItemChanged(_feedItemsViewModel.selectedIndex);
        }
    }

    private void setAutoplay(boolean autoplay) {
        // The button may not exist yet (before onCreateView), but the value is still stored; the
        // preference is written only when the value changes.
        if (_autoplayButton != null) {
            _autoplayButton.setSelected(autoplay);
        }
        if (autoplay != _autoplay) {
            _autoplay = autoplay;
            if (_sharedPreferences != null) {
                _sharedPreferences.edit().putBoolean("com.quavaren.wallaby.AUDIO_AUTO_PLAY", _autoplay).apply();
            }
        }
    }

    private void doDownload() {
        AlertDialogFragment alert = null;
        // Checks run in order, network, then storage, then the download manager, and the first
        // failure shows a single alert; a successful start changes no views here, as the download
        // callbacks do that.
        if (!_downloadManager.isNetworkConnected()) {
            alert = AlertDialogFragment.newInstance(R.string.audio_download_no_network, false);
        } else if (!_downloadManager.isStorageAvailable()) {
            alert = AlertDialogFragment.newInstance(R.string.audio_download_storage_unavailable, false);
        } else {
            _download = _downloadManager.newDownload(_feature, _item, _eventTracker);
            if (_download == null) {
                alert = AlertDialogFragment.newInstance(R.string.audio_could_not_start_download, false);
            }
        }
        if (alert != null) {
            alert.show(getChildFragmentManager(), "alert");
        }
    }

    private void deleteDownload() {
        if (_download == null) return;
        // Asks for confirmation with the episode name as title; nothing changes unless the
        // positive button is pressed.
        AlertDialogFragment alert = AlertDialogFragment.newInstance(_download.episodeName,
                getString(R.string.audio_download_delete_confirmation), true);
        alert.setAlertDialogFragmentListener(new AlertDialogFragment.AlertDialogFragmentListener() {
            @Override
            public void onAlertDialogPositiveButton(AlertDialogFragment alertDialogFragment) {
                if (_mediaService != null) {
                    // Same switch as for a deletion broadcast: the playing local file is replaced
                    // by the stream at the same position, otherwise the service is stopped.
                    if (_isMediaInitialized &&
                            _download.filePath.equals(_link) &&
                            _linkUri.equals(_mediaService.getStreamUrl()) &&
                            _mediaService.isPlaying()) {
                        _restartPosition = _mediaService.getCurrentPosition();
                        _linkUri = _link = _item.getMediaLink();
                        MediaService.playPodcast(getActivity(), Uri.parse(_link),
                                _feature.getTitleTag().isHtml ?
                                        Html.fromHtml(_item.getTitle()).toString() :
                                        _item.getTitle(),
                                TextUtils.isEmpty(_item.getImageLink()) ?
                                        _feature.getDefaultImage() :
                                        _item.getImageLink()
                        );
                    } else {
                        _isMediaInitialized = false;
                        MediaService.stop(getActivity());
                    }
                }
                // The file is deleted only after playback has moved off it, then the item falls
                // back to its remote link.
                _downloadManager.deleteDownload(_download.fileName);
                _download = null;
                _linkUri = _link = _item.getMediaLink();
                updatePlayerDownloadProgress(_download, false);
            }

            @Override
            public void onAlertDialogNegativeButton(AlertDialogFragment alertDialogFragment) {}
        });
        alert.show(getChildFragmentManager(), "alert");
    }

    private void cancelDownload() {
        if (_download == null) return;
        AlertDialogFragment alert = AlertDialogFragment.newInstance(_download.episodeName,
                getString(R.string.audio_download_cancel_confirmation), true);
        alert.setAlertDialogFragmentListener(new AlertDialogFragment.AlertDialogFragmentListener() {
            @Override
            public void onAlertDialogPositiveButton(AlertDialogFragment alertDialogFragment) {
                if (_downloadService != null) {
                    // The service is told to cancel only when it is bound; the manager's record
                    // and file are removed either way.
                    _downloadService.cancelDownload(_download.fileName);
                }
                _downloadManager.deleteDownload(_download.fileName);
                _download = null;
                updatePlayerDownloadProgress(_download, false);
            }

            @Override
            public void onAlertDialogNegativeButton(AlertDialogFragment alertDialogFragment) {}
        });
        alert.show(getChildFragmentManager(), "alert");
    }

    private void selectItem(int index) {
        // Items must already be set, by onCreate or setItems; an empty list selects nothing.
        int nofItems = _feedItemsViewModel.items.size();
        if (nofItems == 0) return;

        // Any out-of-range index becomes 0: with 3 items, both 3 and -1 select the first item.
        if ((index >= nofItems) || (index < 0)) index  = 0;

        if (_scrollerFragment != null) {
            _scrollerFragment.onSelectedItemChanged(index);
        }

        _feedItemsViewModel.selectedIndex = index;
        _item = _feedItemsViewModel.items.get(_feedItemsViewModel.selectedIndex);

        // update player status
        _download = _downloadManager.getDownload(_item);
        // A download still in progress is ignored for playback, so the item streams from its link
        // until the download finishes and the item is selected again.
        boolean isDownloading = (_download != null) && _activeDownloads.contains(_download.fileName);
        if ((_download != null) && !isDownloading) {
            // For a finished download, _link holds the file path and _linkUri the file URI string
            // that later broadcasts must match.
            _linkUri = Uri.fromFile(new File(_link = _download.filePath)).toString();
        } else {
            _linkUri = _link = _item.getMediaLink();
        }
        Log.d(TAG, "playing: " + _linkUri);

        // Plain text for the media service and now-playing broadcast; the title view below gets
        // the styled HTML when the tag is HTML.
        String title =  _feature.getTitleTag().isHtml ?
                        Html.fromHtml(_item.getTitle()).toString() :
                        _item.getTitle();

        _title.setText(_feature.getTitleTag().isHtml ?
                Html.fromHtml(_item.getTitle()) :
                title);

        // Time, seek bar and last position are reset so values from the previous item never show
        // or carry over into a restart.
        _time.setText(R.string.video_default_time);
        _seekBar.setProgress(0);
        _lastPosition = 0;
        _favoriteButton.setSelected(_favoriteManager.isFavorite(_item));
        updatePlayerDownloadProgress(_download, isDownloading);

        // Full screen fills the metadata views and publishes arguments that rebuild this
        // full-screen player; the compact player publishes the feed fragment's arguments instead.
        if (_isFullScreen) {
            // A feed without a subtitle or author tag has that view hidden, and it gets plain text.
            _subtitle.setText(_feature.getSubtitleTag() != null && _feature.getSubtitleTag().isHtml ?
                    Html.fromHtml(_item.getSubtitle()) :
                    _item.getSubtitle());
            if (_dateFormat != null) {
                _date.setText(_item.getDateString(_dateFormat));
            }
            _author.setText(_feature.getAuthorTag() != null && _feature.getAuthorTag().isHtml ?
                    Html.fromHtml(_item.getAuthor()) :
                    _item.getAuthor());
            _elapsedTime.setText(R.string.video_default_time);
            _image.setImageUrl(_item.getImageLink(), _volleyProvider.getImageLoader());
            // With 5 items, index 0 disables previous and index 4 disables next.
            _previousButton.setEnabled(index > 0);
            _nextButton.setEnabled(index < nofItems - 1);
            Bundle args = makeArguments(_feature, _feedItemsViewModel.items, index, true);
            NowPlayingBroadcast.sendNowPlayingBroadcast(getActivity(), _feature,
                    AudioFeedPlayerFragment.class.getName(), args,
                    title, title, null);
        } else {
            Bundle args = AudioRssFeedFragment.makeFragmentArguments(_feature, index);
            NowPlayingBroadcast.sendNowPlayingBroadcast(getActivity(), _feature,
                    AudioRssFeedFragment.class.getName(), args,
                    title, title, null);
        }

        // Selecting an item starts playback at once when the service is bound; otherwise
        // _autostart defers it to checkMediaStatus on connection.
        if (_mediaService != null) {
            _autostart = false;
            _isMediaInitialized = true;
            if (_link.startsWith(File.separator)) {
                MediaService.playFile(getActivity(), Uri.fromFile(new File(_link)), _item.getMediaLink(),
                        title,
                        TextUtils.isEmpty(_item.getImageLink()) ?
                                _feature.getDefaultImage() :
                                _item.getImageLink());
            } else {
                MediaService.playPodcast(getActivity(), Uri.parse(_link),
                        title,
                        TextUtils.isEmpty(_item.getImageLink()) ?
                                _feature.getDefaultImage() :
                                _item.getImageLink());
            }
        } else {
            _isMediaInitialized = false;
            _autostart = true;
        }
    }

    private void updatePlayerDownloadProgress(DownloadManager.Download download, boolean isDownloading) {
        // The in-progress branch assumes a non-null download; a negative percent is shown as 0.
        if (isDownloading) {
            _downloadButton.setEnabled(false);
            _downloadButton.setText("");
            _downloadProgressController.show();
            _downloadProgressController.setProgress(Math.max(0, download.percent));
        } else {
            _downloadButton.setEnabled(true);
            // The label tells whether a finished download exists for the item.
            _downloadButton.setText(download == null ?
                    R.string.audio_download : R.string.audio_downloaded);
            _downloadProgressController.hide();
        }
    }

    private void checkMediaStatus() {
        // Runs on media service connection and does nothing before an item is selected.
        if ((_mediaService == null) || (_linkUri == null)) return;

        String serviceUri = _mediaService.getOriginalStreamUrl();
        // Compares against the service's original stream URL: same stream playing shows playing;
        // same stream paused shows the time and resumes if a start was pending; same stream idle
        // or another stream starts this item only if a start was pending.
        if (_linkUri.equals(serviceUri)) {
            if (_mediaService.isPlaying()) {
                _autostart = false;
                _isMediaInitialized = true;
                showPlaying(_mediaService.isBuffering());
            } else {
                // Only a paused player counts as set up; a stopped one needs a fresh play.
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
                    if (_link.startsWith(File.separator)) {
                        MediaService.playFile(getActivity(), Uri.fromFile(new File(_link)), _item.getMediaLink(),
                                _feature.getTitleTag().isHtml ?
                                        Html.fromHtml(_item.getTitle()).toString() :
                                        _item.getTitle(),
                                TextUtils.isEmpty(_item.getImageLink()) ?
                                        _feature.getDefaultImage() :
                                        _item.getImageLink());
                    } else {
                        MediaService.playPodcast(getActivity(), Uri.parse(_linkUri),
                                _feature.getTitleTag().isHtml ?
                                        Html.fromHtml(_item.getTitle()).toString() :
                                        _item.getTitle(),
                                TextUtils.isEmpty(_item.getImageLink()) ?
                                        _feature.getDefaultImage() :
                                        _item.getImageLink());
                    }
                }
            }
        } else if (_autostart) {
            _autostart = false;
            _isMediaInitialized = true;
            if (_link.startsWith(File.separator)) {
                MediaService.playFile(getActivity(), Uri.fromFile(new File(_link)), _item.getMediaLink(),
                        _feature.getTitleTag().isHtml ?
                                Html.fromHtml(_item.getTitle()).toString() :
                                _item.getTitle(),
                        TextUtils.isEmpty(_item.getImageLink()) ?
                                _feature.getDefaultImage() :
                                _item.getImageLink());
            } else {
                MediaService.playPodcast(getActivity(), Uri.parse(_linkUri),
                        _feature.getTitleTag().isHtml ?
                                Html.fromHtml(_item.getTitle()).toString() :
                                _item.getTitle(),
                        TextUtils.isEmpty(_item.getImageLink()) ?
                                _feature.getDefaultImage() :
                                _item.getImageLink());
            }
        }
    }

    private void showPlaying(boolean isBuffering) {
        _playButton.setSelected(true);
        // Buffering shows the spinner and leaves the updater stopped; playing restarts the updater
        // once, without stacking copies.
        if (isBuffering) {
            _progress.setVisibility(View.VISIBLE);
        } else {
            _handler.removeCallbacks(_playerUpdater);
            _handler.post(_playerUpdater);
            _progress.setVisibility(View.INVISIBLE);
        }
    }

    private void showStopped() {
        _handler.removeCallbacks(_playerUpdater);
        // Broadcasts can arrive when the views are already released, so the view changes are
        // skipped then while the updater is still stopped.
        if (_playButton != null) {
            _playButton.setSelected(false);
            _progress.setVisibility(View.INVISIBLE);
        }
    }

    private void updateTime() {
        // The seek bar is null once reset has run, so a stray updater run does nothing.
        if ((_mediaService == null) || (_seekBar == null)) return;

        int time = _mediaService.getCurrentPosition();
        _lastPosition = time;
        int length = _mediaService.getDuration();
        // Example: length 200,000 ms and time 50,000 ms give progress 250 and 150,000 ms
        // remaining; 1000L keeps the product in long range, and a length of zero or less (not
        // known yet) leaves the seek bar and remaining time untouched.
        if (length > 0) {
            long progress = 1000L * time / length;
            _seekBar.setProgress((int) progress);
            _time.setText(Formats.formatTime(Math.max(length - time, 0)));
        }
        // Elapsed time exists only in the full-screen layout.
        if (_elapsedTime != null) {
            _elapsedTime.setText(Formats.formatTime(time));
        }
    }

    // Binds the layout's views and click handlers to the fragment.
    public static void inject(final AudioFeedPlayerFragment target, Object source) {
        // Required views throw with the given description when missing from the layout; optional
        // ones come back null.
        ButterKnife.Finder finder = ButterKnife.Finder.VIEW;
        target._time = (TextView) finder.findRequiredView(source, R.id.audioFeedPlayerTime, "field '_time'");
        target._subtitle = (TextView) finder.findOptionalView(source, R.id.audioFeedPlayerSubtitle);
        target._overlay = (ImageView) finder.findOptionalView(source, R.id.audioFeedPlayerOverlay);
        target._author = (TextView) finder.findOptionalView(source, R.id.audioFeedPlayerAuthor);
        target._title = (TextView) finder.findRequiredView(source, R.id.audioFeedPlayerTitle, "field '_title'");
        // Previous and next get click handlers only when the layout contains them.
        View view = finder.findOptionalView(source, R.id.audioFeedPlayerPrevButton);
        target._previousButton = (ColorableImageButton) view;
        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    target.onPreviousClick();
                }
            });
        }
        // Share, download, favorite, play and autoplay are required in both layouts and always get
        // click handlers.
        view = finder.findRequiredView(source, R.id.audioFeedPlayerShareButton,
                "field '_shareButton' and method 'onShareClick'");
        target._shareButton = (ColorableImageButton) view;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                target.onShareClick();
            }
        });
        target._date = (TextView) finder.findOptionalView(source, R.id.audioFeedPlayerDate);
        target._progress = finder.findRequiredView(source, R.id.audioFeedPlayerProgress, "field '_progress'");
        target._elapsedTime = (TextView) finder.findOptionalView(source, R.id.audioFeedPlayerTimeElapsed);
        view = finder.findOptionalView(source, R.id.audioFeedPlayerNextButton);
        target._nextButton = (ColorableImageButton) view;
        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    target.onNextClick();
                }
            });
        }
        view = finder.findRequiredView(source, R.id.audioFeedPlayerDownloadButton,
                "field '_downloadButton' and method 'onDownloadClick'");
        target._downloadButton = (Button) view;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                target.onDownloadClick();
            }
        });
        target._featureTitle = (TextView) finder.findOptionalView(source, R.id.audioFeedPlayerFeatureTitle);
        view = finder.findRequiredView(source, R.id.audioFeedPlayerFavoriteButton,
                "field '_favoriteButton' and method 'onFavoriteClick'");
        target._favoriteButton = (ColorableImageButton) view;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                target.onFavoriteClick(v);
            }
        });
        target._downloadProgressContainer = finder.findRequiredView(source, R.id.audioFeedPlayerDownloadProgressContainer,
                "field '_downloadProgressContainer'");
        target._image = (NetworkImageView) finder.findOptionalView(source, R.id.audioFeedPlayerImage);
        target._playerTop = finder.findOptionalView(source, R.id.audioFeedPlayerDividerTop);
        view = finder.findRequiredView(source, R.id.audioFeedPlayerPlayButton,
                "field '_playButton' and method 'onPlayClick'");
        target._playButton = (ColorableImageButton) view;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                target.onPlayClick();
            }
        });
        target._seekBar = (SeekBar) finder.findRequiredView(source, R.id.audioFeedPlayerSeekBar, "field '_seekBar'");
        target._playerBottom = finder.findOptionalView(source, R.id.audioFeedPlayerDividerBottom);
        view = finder.findRequiredView(source, R.id.audioFeedPlayerAutoplayButton,
                "field '_autoplayButton' and method 'onAutoplayClick'");
        target._autoplayButton = (Button) view;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                target.onAutoplayClick();
            }
        });
    }

    // Releases the bound views.
    public static void reset(AudioFeedPlayerFragment target) {
        // After this, code that runs from broadcasts or the handler must check views for null, as
        // showStopped and updateTime do.
        target._time = null;
        target._subtitle = null;
        target._overlay = null;
        target._author = null;
        target._title = null;
        target._previousButton = null;
        target._shareButton = null;
        target._date = null;
        target._progress = null;
        target._elapsedTime = null;
        target._nextButton = null;
        target._downloadButton = null;
        target._featureTitle = null;
        target._favoriteButton = null;
        target._downloadProgressContainer = null;
        target._image = null;
        target._playerTop = null;
        target._playButton = null;
        target._seekBar = null;
        target._playerBottom = null;
        target._autoplayButton = null;
    }

    /**
     * Holds the item list and selection across configuration changes; items is null until onCreate
     * or setItems fills it, and selectedIndex starts at 0.
     */
    public static class FeedItemsViewModel extends ViewModel {
        ArrayList<FeedItem> items;
        int selectedIndex;
    }
}

/*
 * Runs one playback at a time and reports it to the app. Static helpers turn calls into intents,
 * and onStartCommand routes them to play, doPause, doResume or finish. play ends the old playback,
 * increments _playId, copies the intent's settings into fields and starts a player whose data
 * source reads ICY metadata. Every player and metadata callback carries the _playId it was made
 * for and is dropped once that no longer matches. _status drives the broadcasts, the wake lock and
 * the notification, which keeps the service in the foreground except while paused.
 */
package com.quavaren.media;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.quavaren.media.exo.IcyHttpDataSourceFactory;
import com.quavaren.media.exo.IcyInputStream;
import com.quavaren.media.exo.PlaylistHttpDataSource;
import com.quavaren.wallaby.AlarmReceiver;
import com.quavaren.wallaby.R;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Plays live streams, podcasts and downloaded files, started and bound (it keeps running after
 * unbind). Commands arrive as intents (see the statics); state goes out as local broadcasts
 * "com.quavaren.media.BUFFERING|PLAYING|PAUSED|STOPPED|NEW_SONG|DFP_AD|TRITON_AD", each carrying
 * STREAM_URL (the Uri given to play, as a string) and STREAM_TYPE. Streams are read through
 * IcyHttpDataSource, so ICY titles become songs, and DFP or Triton cues in the metadata become
 * ads; each is kept, newest first, in the stream's recently played list.
 */
public class MediaService extends Service {
    private static final String TAG = "MediaService";

    /**
     * Sent by name in EXTRA_TYPE; play reads it back with valueOf, which throws on an unknown or
     * missing name. Only PODCAST changes behaviour here: it gets no metadata listener.
     */
    public enum StreamType {
        STREAM,
        TRITON,
        PODCAST
    }

    private static final String ACTION_PLAY = "com.quavaren.media.action.PLAY";
    private static final String ACTION_PAUSE = "com.quavaren.media.action.PAUSE";
    private static final String ACTION_RESUME = "com.quavaren.media.action.RESUME";
    private static final String ACTION_STOP = "com.quavaren.media.action.STOP";

    /**
     * Extras of ACTION_PLAY; play copies each into a field and resets the rest, so a play command
     * must be complete on its own.
     */
    private static final String EXTRA_TYPE = "com.quavaren.media.extra.TYPE";
    private static final String EXTRA_NAME = "com.quavaren.media.extra.NAME";
    private static final String EXTRA_STREAM_ID = "com.quavaren.media.extra.STREAM_ID";
    private static final String EXTRA_IMAGE = "com.quavaren.media.extra.IMAGE";
    private static final String EXTRA_DELIMITER = "com.quavaren.media.extra.DELIMITER";
    private static final String EXTRA_ARTIST_FIRST = "com.quavaren.media.extra.ARTIST_FIRST";
    private static final String EXTRA_CAPTURE_METADATA = "com.quavaren.media.extra.CAPTURE_METADATA";
    private static final String EXTRA_LOAD_ALBUM_ART = "com.quavaren.media.extra.LOAD_ALBUM_ART";
    private static final String EXTRA_TUNE_GENIE = "com.quavaren.media.extra.TUNE_GENIE";
    /**
     * Used both for the ADTS address of a stream and for the remote link of a downloaded file;
     * onError uses it at most once.
     */
    private static final String EXTRA_FALLBACK = "com.quavaren.media.extra.FALLBACK";
    private static final String EXTRA_NIELSEN_APP_INFO = "com.quavaren.media.extra.NIELSEN_APP_INFO";
    private static final String EXTRA_NIELSEN_METADATA = "com.quavaren.media.extra.NIELSEN_METADATA";

    /**
     * SharedPreferences file keyed by stream URL; each value is a JSON array of typed items,
     * newest first, at most MAX_RECENTLY_PLAYED long.
     */
    private static final String PREFS_RECENTLY_PLAYED = "com.quavaren.media.RECENTLY_PLAYED";
    private static final int MAX_RECENTLY_PLAYED = 100;

    private static final String CHANNEL_ID = "com.quavaren.media.PLAYBACK";
    private static final int NOTIFICATION_ID = 4711;

    /**
     * _status values; isPlaying and doPause treat BUFFERING like PLAYING.
     */
    private static final int STATUS_STOPPED = 0;
    private static final int STATUS_BUFFERING = 1;
    private static final int STATUS_PLAYING = 2;
    private static final int STATUS_PAUSED = 3;

    /** The Triton stream address pattern, read from the triton_stream_url setting. */
    private static String __tritonUrlFormat;

    private final IBinder _binder = new LocalBinder();
    /**
     * Main-looper handler, handed to the player and the ICY data source factory for their
     * callbacks.
     */
    private Handler _handler;
    private OkHttpClient _okHttpClient;
    /**
     * Not reference counted, so one release undoes any number of acquires; play and doResume
     * acquire it, doPause and finish release it.
     */
    private PowerManager.WakeLock _wakeLock;

    private SimpleExoPlayer _player;
    /** Counts plays, so metadata of an earlier play is dropped. */
    private int _playId;
    private int _status = STATUS_STOPPED;
    /**
     * True between startForeground and stopForeground, so finish and the paused notification call
     * stopForeground only while it is needed.
     */
    private boolean _isForeground;

    private StreamType _streamType;
    private String _streamUrl;
    private String _fallbackUrl;
    private String _streamName;
    private int _streamId;
    private String _imageLink;
    private String _metadataDelimiter;
    private boolean _artistFirst;
    private boolean _captureMetadata;
    private boolean _loadAlbumArt;
    private String _tuneGenieLink;

    private Song _song;
    private String _lastMetadata;
    private DfpAd _lastDfpAd;
    private TritonAd _lastTritonAd;

    /**
     * Binding returns the service itself, so bound clients in the same process call the state
     * getters directly.
     */
    public class LocalBinder extends Binder {
        public MediaService getService() {
            return MediaService.this;
        }
    }

    /**
     * Builds the command that plays a live stream. Metadata is captured and split on " - ",
     * artist first, unless told otherwise.
     */
    public static class PlayStreamCommandBuilder {
        private final Context _context;
        private final Intent _intent;

        /**
         * The name becomes the notification title and is passed to each song and ad created from
         * this stream's metadata.
         */
        public PlayStreamCommandBuilder(Context context, Uri uri, String name) {
            _context = context;
            _intent = new Intent(context, MediaService.class)
                    .setAction(ACTION_PLAY)
                    .setData(uri)
                    .putExtra(EXTRA_TYPE, StreamType.STREAM.name())
                    .putExtra(EXTRA_NAME, name)
                    .putExtra(EXTRA_DELIMITER, " - ")
                    .putExtra(EXTRA_ARTIST_FIRST, true)
                    .putExtra(EXTRA_CAPTURE_METADATA, true);
        }

        /**
         * Package-private; in this class only createTritonPlayIntent changes the type.
         */
        PlayStreamCommandBuilder setStreamType(StreamType type) {
            _intent.putExtra(EXTRA_TYPE, type.name());
            return this;
        }

        public PlayStreamCommandBuilder setStreamId(int streamId) {
            _intent.putExtra(EXTRA_STREAM_ID, streamId);
            return this;
        }

        public PlayStreamCommandBuilder setImageLink(String imageLink) {
            _intent.putExtra(EXTRA_IMAGE, imageLink);
            return this;
        }

        /** The delimiter is a regular expression; see Song.createFromMetadata. */
        public PlayStreamCommandBuilder setMetadataDelimiter(String delimiter, boolean artistFirst) {
            _intent.putExtra(EXTRA_DELIMITER, delimiter);
            _intent.putExtra(EXTRA_ARTIST_FIRST, artistFirst);
            return this;
        }

        /** With album art the player looks the art up itself; without, songs get the stream image. */
        public PlayStreamCommandBuilder setLoadAlbumArt(boolean loadAlbumArt) {
            _intent.putExtra(EXTRA_LOAD_ALBUM_ART, loadAlbumArt);
            return this;
        }

        /**
         * Becomes each song's info link; "%1$s" and "%2$s" in it take the encoded artist and
         * title.
         */
        public PlayStreamCommandBuilder setTuneGenieLink(String link) {
            _intent.putExtra(EXTRA_TUNE_GENIE, link);
            return this;
        }

        /** The AAC (ADTS) address, played when the main address cannot be opened. */
        public PlayStreamCommandBuilder setAdtsStream(String url) {
            _intent.putExtra(EXTRA_FALLBACK, url);
            return this;
        }

        /** Carried with the play command; there is no measurement SDK here to hand it to. */
        public PlayStreamCommandBuilder setNeilsenInfo(String appInfo, String metadata) {
            _intent.putExtra(EXTRA_NIELSEN_APP_INFO, appInfo);
            _intent.putExtra(EXTRA_NIELSEN_METADATA, metadata);
            return this;
        }

        public PlayStreamCommandBuilder setCaptureMetadata(boolean captureMetadata) {
            _intent.putExtra(EXTRA_CAPTURE_METADATA, captureMetadata);
            return this;
        }

        public Intent build() {
            // Returns a copy, so setter calls made later on the builder do not change an intent
            // already handed out.
            return new Intent(_intent);
        }

        public void execute() {
            startPlayCommand(_context, build());
        }
    }

    // ---- Commands ----

    /** Starts the service (so it outlives its bindings) where the system allows it. */
    public static void safeStart(Context context) {
        try {
            context.startService(new Intent(context, MediaService.class));
        } catch (IllegalStateException e) {
            // In the background on O and later; binding still creates the service.
            Log.w(TAG, "Could not start the service: " + e.getMessage());
        }
    }

    public static void stop(Context context) {
        // Pause, resume and stop use plain startService rather than the foreground path; if the
        // system refuses, the command is logged and dropped.
        sendCommand(context, ACTION_STOP);
    }

    public static void pause(Context context) {
        sendCommand(context, ACTION_PAUSE);
    }

    public static void resume(Context context) {
        sendCommand(context, ACTION_RESUME);
    }

    public static void playStream(Context context, Uri uri, String name) {
        new PlayStreamCommandBuilder(context, uri, name).execute();
    }

    public static void playPodcast(Context context, Uri uri, String title) {
        playPodcast(context, uri, title, null);
    }

    public static void playPodcast(Context context, Uri uri, String title, String imageLink) {
        startPlayCommand(context, createPodcastIntent(context, uri, title, imageLink));
    }

    /** Plays a downloaded file; the remote link is played instead if the file cannot be read. */
    public static void playFile(Context context, Uri fileUri, String remoteLink, String title, String imageLink) {
        // A file Uri is read by LocalFileDataSource; if that fails, onError switches to
        // remoteLink, which goes over HTTP like any podcast, still without metadata.
        startPlayCommand(context, createPodcastIntent(context, fileUri, title, imageLink)
                .putExtra(EXTRA_FALLBACK, remoteLink));
    }

    public static void playTritonStream(Context context, String broadcasterId, String appId, String stationId,
                                        String callSign, int streamId, String name, String imageLink, String dist) {
        startPlayCommand(context, createTritonPlayIntent(context, broadcasterId, appId, stationId, callSign,
                streamId, name, imageLink, dist));
    }

    public static void playTritonStream(Context context, String broadcasterId, String appId, String stationId,
                                        String callSign, int streamId, String name, String imageLink, String dist,
                                        String nielsenAppInfo, String nielsenMetadata) {
        startPlayCommand(context, createTritonPlayIntent(context, broadcasterId, appId, stationId, callSign,
                streamId, name, imageLink, dist, nielsenAppInfo, nielsenMetadata));
    }

    public static Intent createTritonPlayIntent(Context context, String broadcasterId, String appId, String stationId,
                                                String callSign, int streamId, String name, String imageLink,
                                                String dist) {
        // Keeps the builder's metadata defaults (captured, split on " - ", artist first); only the
        // type, stream id and image change.
        return new PlayStreamCommandBuilder(context,
                buildTritonUri(broadcasterId, appId, stationId, callSign, dist), name)
                .setStreamType(StreamType.TRITON)
                .setStreamId(streamId)
                .setImageLink(imageLink)
                .build();
    }

    public static Intent createTritonPlayIntent(Context context, String broadcasterId, String appId, String stationId,
                                                String callSign, int streamId, String name, String imageLink,
                                                String dist, String nielsenAppInfo, String nielsenMetadata) {
        // The extras are put on the intent already built, so the builder is not involved.
        return createTritonPlayIntent(context, broadcasterId, appId, stationId, callSign, streamId, name,
                imageLink, dist)
                .putExtra(EXTRA_NIELSEN_APP_INFO, nielsenAppInfo)
                .putExtra(EXTRA_NIELSEN_METADATA, nielsenMetadata);
    }

    /**
     * The Triton station's stream address: the triton_stream_url setting given the call sign
     * (%1$s), station id (%2$s), broadcaster id (%3$s) and app id (%4$s), plus "dist" when given.
     * The application hands the setting over when it starts.
     */
    public static Uri buildTritonUri(String broadcasterId, String appId, String stationId, String callSign,
                                     String dist) {
        // Throws NullPointerException if setTritonUrlFormat has not been called yet; arguments
        // that the format does not reference are ignored.
        Uri uri = Uri.parse(String.format(Locale.US, __tritonUrlFormat, callSign, stationId, broadcasterId, appId));
        if (!TextUtils.isEmpty(dist)) {
            // appendQueryParameter encodes dist and adds it after any query the format already
            // contains.
            uri = uri.buildUpon().appendQueryParameter("dist", dist).build();
        }
        return uri;
    }

    /** Songs and ads heard on the stream (as given to play), newest first; empty when none. */
    public static List<PlaylistItem> getRecentlyPlayed(Context context, String streamUrl) {
        List<PlaylistItem> items = new ArrayList<>();
        // A null URL gives the empty list without reading the preferences.
        if (streamUrl == null) {
            return items;
        }
        String json = context.getSharedPreferences(PREFS_RECENTLY_PLAYED, Context.MODE_PRIVATE)
                .getString(streamUrl, null);
        if (json != null) {
            try {
                // If the stored text is not a JSON array, the failure is logged and the list stays
                // empty.
                items.addAll(PlaylistItem.fromJsonArray(new JSONArray(json)));
            } catch (JSONException e) {
                Log.w(TAG, "Unreadable history for " + streamUrl, e);
            }
        }
        return items;
    }

    private static void addRecentlyPlayed(Context context, String streamUrl, PlaylistItem item) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_RECENTLY_PLAYED, Context.MODE_PRIVATE);
        try {
            // Builds a new array with the new item first, then copies old entries until the cap.
            // Example: with 100 stored, the new item and the first 99 old ones are kept, and the
            // oldest drops out.
            JSONArray array = new JSONArray();
            array.put(item.toTypedJson());
            String json = prefs.getString(streamUrl, null);
            if (json != null) {
                JSONArray old = new JSONArray(json);
                for (int i = 0; i < old.length() && array.length() < MAX_RECENTLY_PLAYED; i++) {
                    array.put(old.get(i));
                }
            }
            // apply writes to disk in the background, but getRecentlyPlayed sees the new value at
            // once through the in-memory preferences.
            prefs.edit().putString(streamUrl, array.toString()).apply();
        } catch (JSONException e) {
            Log.w(TAG, "Could not record " + item, e);
        }
    }

    private static Intent createPodcastIntent(Context context, Uri uri, String title, String imageLink) {
        // Podcasts and files never capture metadata and carry no delimiter, stream id or album-art
        // flag, so their intents bypass the builder.
        return new Intent(context, MediaService.class)
                .setAction(ACTION_PLAY)
                .setData(uri)
                .putExtra(EXTRA_TYPE, StreamType.PODCAST.name())
                .putExtra(EXTRA_NAME, title)
                .putExtra(EXTRA_IMAGE, imageLink)
                .putExtra(EXTRA_CAPTURE_METADATA, false);
    }

    /** Sets the Triton stream address pattern (the triton_stream_url setting). */
    public static void setTritonUrlFormat(String urlFormat) {
        __tritonUrlFormat = urlFormat;
    }

    private static void startPlayCommand(Context context, Intent intent) {
        // Play commands put the service in the foreground at once, so it may be started from the
        // background (an alarm, for example).
        try {
            ContextCompat.startForegroundService(context, intent);
        } catch (IllegalStateException e) {
            Log.w(TAG, "Could not start playback: " + e.getMessage());
        }
    }

    private static void sendCommand(Context context, String action) {
        try {
            context.startService(new Intent(context, MediaService.class).setAction(action));
        } catch (IllegalStateException e) {
            Log.w(TAG, "Could not send " + action + ": " + e.getMessage());
        }
    }

    // ---- Service ----

    @Override
    public void onCreate() {
        super.onCreate();
        _handler = new Handler(Looper.getMainLooper());
        // One client for the service's lifetime, shared by every data source it creates.
        _okHttpClient = new OkHttpClient();
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        _wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        _wakeLock.setReferenceCounted(false);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return _binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is null when the system restarts the service; with no action nothing happens,
        // and a plain start such as safeStart's does nothing either.
        String action = intent != null ? intent.getAction() : null;

        if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            doPause();
        } else if (ACTION_RESUME.equals(action)) {
            doResume();
        } else if (ACTION_STOP.equals(action)) {
            // Ends the playback as not completed; the service itself stays running.
            finish(false);
        }

        // Asks the system not to recreate the service after it is killed, so a killed playback
        // stays stopped.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Ends any playback, broadcasts STOPPED and drops the wake locks and foreground state
        // before the service goes.
        finish(false);
        super.onDestroy();
    }

    // ---- State for bound clients ----

    /** True while playing or buffering. */
    public boolean isPlaying() {
        return _status == STATUS_PLAYING || _status == STATUS_BUFFERING;
    }

    public boolean isBuffering() {
        return _status == STATUS_BUFFERING;
    }

    public boolean isPaused() {
        return _status == STATUS_PAUSED;
    }

    /** In ms. */
    public int getCurrentPosition() {
        return _player == null ? 0 : (int) _player.getCurrentPosition();
    }

    /** In ms; 0 when not known (live streams). */
    public int getDuration() {
        if (_player == null) {
            return 0;
        }
        long duration = _player.getDuration();
        // An unknown duration maps to 0, the same value as no player.
        return duration == SimpleExoPlayer.DURATION_UNKNOWN ? 0 : (int) duration;
    }

    public void seekTo(int positionMs) {
        // Ignored while stopped, when _player may already be released; negative targets clamp to
        // 0.
        if (_player != null && _status != STATUS_STOPPED) {
            _player.seekTo(Math.max(0, positionMs));
        }
    }

    /** The last song of the current stream, or null. */
    public Song getSong() {
        return _song;
    }

    public StreamType getStreamType() {
        return _streamType;
    }

    /** The Uri given to the last play, as a string. */
    public String getStreamUrl() {
        return _streamUrl;
    }

    /** The Uri given to the last play, as a string, even when its fallback address is playing. */
    public String getOriginalStreamUrl() {
        return _streamUrl;
    }

    // ---- Playback ----

    private void play(Intent intent) {
        Uri uri = intent.getData();
        // A play command without a Uri is ignored and leaves the current playback running.
        if (uri == null) {
            return;
        }
        // Releases the previous player first, so two never play at once; this broadcasts STOPPED
        // for the old stream before the new BUFFERING.
        finish(false);

        // Incremented before the new player exists, so callbacks from every older player are
        // ignored from here on.
        _playId++;
        _streamType = StreamType.valueOf(intent.getStringExtra(EXTRA_TYPE));
        _streamUrl = uri.toString();
        _fallbackUrl = intent.getStringExtra(EXTRA_FALLBACK);
        _streamName = intent.getStringExtra(EXTRA_NAME);
        _streamId = intent.getIntExtra(EXTRA_STREAM_ID, 0);
        _imageLink = intent.getStringExtra(EXTRA_IMAGE);
        _metadataDelimiter = intent.getStringExtra(EXTRA_DELIMITER);
        // These defaults cover intents without the extra: podcast intents come out with
        // artistFirst true and captureMetadata false.
        _artistFirst = intent.getBooleanExtra(EXTRA_ARTIST_FIRST, true);
        _captureMetadata = intent.getBooleanExtra(EXTRA_CAPTURE_METADATA, false);
        _loadAlbumArt = intent.getBooleanExtra(EXTRA_LOAD_ALBUM_ART, false);
        _tuneGenieLink = intent.getStringExtra(EXTRA_TUNE_GENIE);
        // The memory of the last song, title and ads is cleared, so the same title or ad on the
        // new stream counts as new.
        _song = null;
        _lastMetadata = null;
        _lastDfpAd = null;
        _lastTritonAd = null;

        // The EXTRA_NIELSEN_* values are only logged.
        if (intent.hasExtra(EXTRA_NIELSEN_APP_INFO)) {
            Log.d(TAG, "Nielsen info " + intent.getStringExtra(EXTRA_NIELSEN_APP_INFO) + " / "
                    + intent.getStringExtra(EXTRA_NIELSEN_METADATA));
        }

        // Set before startPlayer so early player events pass onPlayerState's stopped check;
        // updateNotification then calls startForeground, which a startForegroundService start
        // requires soon after.
        _status = STATUS_BUFFERING;
        startPlayer(uri);
        _wakeLock.acquire();
        updateNotification();
        broadcast("com.quavaren.media.BUFFERING");
    }

    private void startPlayer(Uri uri) {
        // Captured per player: when play runs again, _playId moves on (say from 4 to 5) and late
        // events from player 4 fail the check.
        final int playId = _playId;
        _player = new SimpleExoPlayer(createDataSourceFactory(uri, playId), _handler,
                new SimpleExoPlayer.EventListener() {
                    @Override
                    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                        if (playId == _playId) {
                            onPlayerState(playbackState);
                        }
                    }

                    @Override
                    public void onPlayerError(IOException error) {
                        if (playId == _playId) {
                            onError(error);
                        }
                    }
                });
        _player.setPlayWhenReady(true);
        _player.prepare(uri, 0);
    }

    private DataSource.Factory createDataSourceFactory(final Uri uri, final int playId) {
        // file: Uris skip HTTP and metadata entirely.
        if ("file".equals(uri.getScheme())) {
            return new DataSource.Factory() {
                @Override
                public DataSource createDataSource() {
                    return new LocalFileDataSource();
                }
            };
        }

        IcyInputStream.IcyMetadataListener metadataListener = null;
        // Podcasts get no metadata listener, so onMetadata never runs for them.
        if (_streamType != StreamType.PODCAST) {
            metadataListener = new IcyInputStream.IcyMetadataListener() {
                @Override
                public void onMetadataReceived(String metaKey, Map<String, String> metaContent) {
                    if (playId == _playId) {
                        onMetadata(metaKey, metaContent);
                    }
                }
            };
        }

        // The package name is the User-Agent of every request.
        final String userAgent = getPackageName();
        final IcyHttpDataSourceFactory icyFactory = new IcyHttpDataSourceFactory(_okHttpClient, userAgent,
                null, _handler, metadataListener);
        // Decided once from the URL text; for a playlist address each ICY source is passed into a
        // PlaylistHttpDataSource that is returned in its place.
        final boolean isPlaylist = PlaylistHttpDataSource.inferIsPlaylist(uri.toString());

        return new DataSource.Factory() {
            @Override
            public DataSource createDataSource() {
                // A new ICY source on each call; all of them share the client, handler and
                // metadata listener.
                HttpDataSource source = icyFactory.createDataSource();
                return isPlaylist ? new PlaylistHttpDataSource(_okHttpClient, userAgent, null, source, null) : source;
            }
        };
    }

    private void onPlayerState(int playbackState) {
        // Player states are ignored while stopped or paused; doResume sets the status itself.
        if (_status == STATUS_STOPPED || _status == STATUS_PAUSED) {
            return;
        }

        // The _status checks send each BUFFERING or PLAYING broadcast once per change, not on
        // every repeated state.
        if (playbackState == SimpleExoPlayer.STATE_BUFFERING && _status != STATUS_BUFFERING) {
            _status = STATUS_BUFFERING;
            broadcast("com.quavaren.media.BUFFERING");
        } else if (playbackState == SimpleExoPlayer.STATE_READY && _status != STATUS_PLAYING) {
            _status = STATUS_PLAYING;
            // An alarm's wake lock has done its job once its sound plays.
            AlarmReceiver.AlarmWakeLock.release();
            broadcast("com.quavaren.media.PLAYING");
        } else if (playbackState == SimpleExoPlayer.STATE_ENDED) {
            // STATE_ENDED counts as completed, so STOPPED carries WAS_COMPLETED true.
            finish(true);
        }
    }

    private void onError(IOException error) {
        Log.w(TAG, "Playback of " + _streamUrl + " failed", error);
        // One retry only: the field is cleared before the new player starts, so a second error
        // finishes. Example: the main address fails, the fallback is parsed, _fallbackUrl is
        // nulled, the old player is released and a new one starts under the same playId; if that
        // also fails, onError finds no fallback and calls finish(false). _streamUrl keeps the
        // original address, so broadcasts and history stay keyed by it.
        if (!TextUtils.isEmpty(_fallbackUrl)) {
            Uri fallback = Uri.parse(_fallbackUrl);
            _fallbackUrl = null;
            _player.release();
            startPlayer(fallback);
        } else {
            finish(false);
        }
    }

    private void doPause() {
        // Also applies while buffering, since isPlaying counts that as playing.
        if (isPlaying()) {
            _player.setPlayWhenReady(false);
            _status = STATUS_PAUSED;
            _wakeLock.release();
            broadcast("com.quavaren.media.PAUSED");
            updateNotification();
        }
    }

    private void doResume() {
        if (_status == STATUS_PAUSED) {
            _player.setPlayWhenReady(true);
            _wakeLock.acquire();
            // The status after resuming follows the player's actual state; when it is not ready,
            // onPlayerState later moves BUFFERING to PLAYING.
            if (_player.getPlaybackState() == SimpleExoPlayer.STATE_READY) {
                _status = STATUS_PLAYING;
                broadcast("com.quavaren.media.PLAYING");
            } else {
                _status = STATUS_BUFFERING;
                broadcast("com.quavaren.media.BUFFERING");
            }
            updateNotification();
        }
    }

    /** Ends the current play, if any, with STOPPED; completed means it ran to its end. */
    private void finish(boolean completed) {
        // Runs even when already stopped, but STOPPED is broadcast only on an actual change, so
        // repeated finish calls send a single STOPPED.
        if (_player != null) {
            _player.release();
        }
        if (_status != STATUS_STOPPED) {
            _status = STATUS_STOPPED;
            Intent intent = createBroadcast("com.quavaren.media.STOPPED")
                    .putExtra("com.quavaren.media.WAS_COMPLETED", completed);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
        // Both wake locks are released on every finish, including the alarm's if playback never
        // reached READY.
        AlarmReceiver.AlarmWakeLock.release();
        if (_wakeLock != null) {
            _wakeLock.release();
        }
        if (_isForeground) {
            // stopForeground(true) also removes the notification, so nothing stays after a stop,
            // unlike after a pause.
            stopForeground(true);
            _isForeground = false;
        }
    }

    // ---- Metadata ----

    private void onMetadata(String streamTitle, Map<String, String> metadata) {
        // Metadata from the current play can still arrive after finish; it is dropped once
        // stopped.
        if (_status == STATUS_STOPPED) {
            return;
        }

        // Each title is handled once per change: a repeat of the same StreamTitle does nothing
        // here.
        if (_captureMetadata && streamTitle != null && !streamTitle.equals(_lastMetadata)) {
            _lastMetadata = streamTitle;
            Song song = Song.createFromMetadata(streamTitle, _streamId, _streamName, _metadataDelimiter,
                    _artistFirst);
            if (song != null) {
                if (!_loadAlbumArt) {
                    song.setImageLink(_imageLink);
                }
                if (!TextUtils.isEmpty(_tuneGenieLink)) {
                    // Example: a link ending "?a=%1$s&t=%2$s" with artist "A B" and title "C&D"
                    // ends in "?a=A%20B&t=C%26D".
                    song.setInfoLink(String.format(Locale.US, _tuneGenieLink,
                            Uri.encode(song.getArtistName()), Uri.encode(song.getTitle())));
                }
                // Recorded under _streamUrl, which stays the original address even while the
                // fallback plays.
                addRecentlyPlayed(this, _streamUrl, song);
            }
            // A null song tells the player that the title was cleared.
            _song = song;
            broadcast(createBroadcast("com.quavaren.media.NEW_SONG").putExtra("com.quavaren.media.SONG", song));
            updateNotification();
        }

        // Collects every metadata field except StreamTitle across the whole map, for the cue point
        // check below.
        Bundle cuePoint = new Bundle();
        for (Map.Entry<String, String> entry : metadata.entrySet()) {
            if ("StreamTitle".equals(entry.getKey())) {
                continue;
            }
            cuePoint.putString(entry.getKey(), entry.getValue());

            // Every field value is tried as a DfpAd feed, not only one named field; an ad equal to
            // the last one is not recorded or sent again.
            DfpAd dfpAd = DfpAd.parseFeed(entry.getValue(), _streamName, _streamId);
            if (dfpAd != null && !dfpAd.equals(_lastDfpAd)) {
                _lastDfpAd = dfpAd;
                addRecentlyPlayed(this, _streamUrl, dfpAd);
                broadcast(createBroadcast("com.quavaren.media.DFP_AD")
                        .putExtra("com.quavaren.media.DFP_AD_UNIT", dfpAd.getAdUnit())
                        // "300, 250" is sent as "300x250".
                        .putExtra("com.quavaren.media.DFP_SIZE", dfpAd.getSize().replace(" ", "").replace(',', 'x'))
                        .putExtra("com.quavaren.media.DFP_CART", dfpAd.getCart()));
            }
        }

        // A Triton cue point is metadata with a "cue_type"; all its fields but the title go along.
        if (cuePoint.containsKey("cue_type")) {
            TritonAd tritonAd = new TritonAd(cuePoint, _streamName, _streamId);
            // The whole cue point goes into TritonAd, and one equal to the last is skipped.
            if (!tritonAd.equals(_lastTritonAd)) {
                _lastTritonAd = tritonAd;
                addRecentlyPlayed(this, _streamUrl, tritonAd);
                broadcast(createBroadcast("com.quavaren.media.TRITON_AD")
                        .putExtra("com.quavaren.media.TRITON_CUE_POINT", cuePoint));
            }
        }
    }

    // ---- Broadcasts and notification ----

    private Intent createBroadcast(String action) {
        // Every broadcast carries the play's URL and type name, so receivers can tell which stream
        // it is about; before any play the type goes out as null.
        return new Intent(action)
                .putExtra("com.quavaren.media.STREAM_URL", _streamUrl)
                .putExtra("com.quavaren.media.STREAM_TYPE", _streamType == null ? null : _streamType.name());
    }

    private void broadcast(String action) {
        broadcast(createBroadcast(action));
    }

    private void broadcast(Intent intent) {
        // Local broadcasts reach only receivers in this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void updateNotification() {
        // Nothing is posted while stopped; finish removes the notification instead.
        if (_status == STATUS_STOPPED) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating a channel whose id already exists only updates its name, so this may run on
            // every update.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.media_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(_status == STATUS_PAUSED ? android.R.drawable.ic_media_pause
                        : android.R.drawable.ic_media_play)
                .setContentTitle(_streamName)
                .setContentText(_song != null ? _song.getByLine() : null)
                .setOngoing(_status != STATUS_PAUSED)
                .setOnlyAlertOnce(true);

        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null) {
            // FLAG_IMMUTABLE exists from API 23 on; below that no flag is passed.
            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
            builder.setContentIntent(PendingIntent.getActivity(this, 0, launch, flags));
        }

        Notification notification = builder.build();
        if (_status == STATUS_PAUSED) {
            // Paused: no longer in the foreground, but the notification stays.
            if (_isForeground) {
                stopForeground(false);
                _isForeground = false;
            }
            NotificationManagerCompat.from(this).notify(NOTIFICATION_ID, notification);
        } else {
            // startForeground also replaces the notification when the service is already in the
            // foreground; the one NOTIFICATION_ID keeps a single notification throughout.
            startForeground(NOTIFICATION_ID, notification);
            _isForeground = true;
        }
    }

    /** Reads a local file (a downloaded episode) from the requested position. */
    private static class LocalFileDataSource implements DataSource {
        private RandomAccessFile _file;
        private Uri _uri;
        private long _bytesRemaining;

        @Override
        public long open(DataSpec dataSpec) throws IOException {
            _uri = dataSpec.uri;
            // Only the path of the Uri is used; a missing file throws FileNotFoundException, an
            // IOException, the type onPlayerError receives.
            _file = new RandomAccessFile(new File(dataSpec.uri.getPath()), "r");
            _file.seek(dataSpec.position);
            // Example: a 1000-byte file opened at position 400 with no length gives 600; position
            // 1200 gives -200, which throws below.
            _bytesRemaining = dataSpec.length == C.LENGTH_UNSET ? _file.length() - dataSpec.position
                    : dataSpec.length;
            if (_bytesRemaining < 0) {
                throw new IOException("Position past the end of " + _uri);
            }
            return _bytesRemaining;
        }

        @Override
        public int read(byte[] buffer, int offset, int readLength) throws IOException {
            if (_bytesRemaining == 0) {
                return C.RESULT_END_OF_INPUT;
            }
            // Capped at what is left, so a DataSpec length ends reading early; the cast cannot
            // lose value, since the minimum is at most readLength, an int.
            int read = _file.read(buffer, offset, (int) Math.min(readLength, _bytesRemaining));
            // At the file's end RandomAccessFile returns -1, which equals C.RESULT_END_OF_INPUT;
            // it is passed on as is and the count is left alone.
            if (read > 0) {
                _bytesRemaining -= read;
            }
            return read;
        }

        @Override
        public Uri getUri() {
            return _uri;
        }

        @Override
        public void close() throws IOException {
            // A second close does nothing more, since _file is nulled.
            _uri = null;
            if (_file != null) {
                _file.close();
                _file = null;
            }
        }
    }
}

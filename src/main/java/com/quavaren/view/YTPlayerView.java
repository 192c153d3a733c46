/*
 * Wraps a WebView page that plays the video and passes calls between Java and the page's script.
 * Commands go out through call, which runs script only once the page has reported ready. Events
 * come back on the Bridge, are reposted to the main thread, update _isReady, _state, _duration and
 * _position, and reach the single listener. loadPlayer resets that state, so any command issued
 * before the new page's onReady is dropped, and time queries wait in _timeCallbacks until the next
 * onTime report answers them together.
 */
package com.quavaren.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quavaren.wallaby.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A video player in a WebView. It loads the player page (the yt_player_url setting) with the
 * player variables and the video as query parameters, drives it through the page's functions and
 * hears back through the "YTPlayerBridge" JavaScript interface. All times are in milliseconds.
 * <p>
 * The page defines playVideo(), pauseVideo(), stopVideo(), seekTo(ms, allowSeekAhead) and
 * reportTime(); it calls YTPlayerBridge.onReady(), onStateChange(code) with the player state codes
 * (-1 unstarted, 0 ended, 1 playing, 2 paused, 3 buffering, 5 cued), onPlaybackQualityChange(name),
 * onError(code) and onTime(durationMs, positionMs), the last on every state change and when
 * reportTime() is called.
 */
public class YTPlayerView extends WebView {

    public interface YTPlayerViewListener {
        void onReady(YTPlayerView view);

        void onStateChanged(YTPlayerView view, PlayerState state);

        void onQualityChanged(YTPlayerView view, PlaybackQuality quality);

        void onError(YTPlayerView view, PlayerError error);

        void onTouch(YTPlayerView view);
    }

    public enum PlayerState {
        UNKNOWN, UNSTARTED, ENDED, PLAYING, PAUSED, BUFFERING, CUED;

        /**
         * Codes not listed, such as 4, map to UNKNOWN rather than failing.
         */
        static PlayerState fromCode(int code) {
            switch (code) {
                case -1: return UNSTARTED;
                case 0: return ENDED;
                case 1: return PLAYING;
                case 2: return PAUSED;
                case 3: return BUFFERING;
                case 5: return CUED;
                default: return UNKNOWN;
            }
        }
    }

    public enum PlaybackQuality {
        SMALL, MEDIUM, LARGE, HD720, HD1080, HIGHRES, AUTO, DEFAULT, UNKNOWN;

        static PlaybackQuality fromName(String name) {
            try {
                // Locale.US keeps the upper-casing independent of the device language, e.g.
                // "hd720" gives HD720; an unknown name makes valueOf throw, which maps to UNKNOWN.
                return valueOf(name.toUpperCase(Locale.US));
            } catch (RuntimeException e) {
                return UNKNOWN;
            }
        }
    }

    public enum PlayerError {
        INVALID_PARAM, HTML5, VIDEO_NOT_FOUND, NOT_EMBEDDABLE, UNKNOWN;

        /**
         * 101 and 150 both map to NOT_EMBEDDABLE; any other code, 0 included, is UNKNOWN.
         */
        static PlayerError fromCode(int code) {
            switch (code) {
                case 2: return INVALID_PARAM;
                case 5: return HTML5;
                case 100: return VIDEO_NOT_FOUND;
                case 101:
                case 150: return NOT_EMBEDDABLE;
                default: return UNKNOWN;
            }
        }
    }

    /**
     * Bridge calls arrive off the main thread; posting through this main-looper handler keeps
     * every field write and listener call on the UI thread.
     */
    private final Handler _handler = new Handler(Looper.getMainLooper());
    /**
     * The first request added to an empty list asks the page; later ones wait for the same answer.
     */
    private final List<ValueCallback<Integer[]>> _timeCallbacks = new ArrayList<>();
    private YTPlayerViewListener _listener;
    private PlayerState _state = PlayerState.UNKNOWN;
    /**
     * Set by the page's onReady and cleared by loadPlayer; while false, call drops every script
     * and time queries get the cached values.
     */
    private boolean _isReady;
    /**
     * Last duration and position reported by onTime, in milliseconds; zeroed on each load.
     */
    private int _duration;
    private int _position;

    public YTPlayerView(Context context) {
        super(context);
        initialize();
    }

    public YTPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void initialize() {
        getSettings().setJavaScriptEnabled(true);
        // Lets the page start playback without a user gesture, so playVideo from Java can start
        // the video.
        getSettings().setMediaPlaybackRequiresUserGesture(false);
        setWebChromeClient(new WebChromeClient());
        // A plain WebViewClient keeps page navigation inside this view instead of handing it to a
        // browser.
        setWebViewClient(new WebViewClient());
        // The name must match what the page calls; the Bridge methods run on a WebView thread, not
        // the main thread.
        addJavascriptInterface(new Bridge(), "YTPlayerBridge");
    }

    public void setListener(YTPlayerViewListener listener) {
        _listener = listener;
    }

    public void loadVideoWithId(String videoId, Map<String, String> playerVars) {
        // The key chooses which query parameter the page reads the video from.
        loadPlayer("videoId", videoId, playerVars);
    }

    public void loadVideoWithUrl(String videoUrl, Map<String, String> playerVars) {
        loadPlayer("videoUrl", videoUrl, playerVars);
    }

    public void playVideo() {
        call("playVideo()");
    }

    public void pauseVideo() {
        call("pauseVideo()");
    }

    public void stopVideo() {
        call("stopVideo()");
    }

    public void seekTo(int positionMs, boolean allowSeekAhead) {
        // Builds e.g. seekTo(90000,true) for a seek to 90 s; like the other commands it is dropped
        // before ready.
        call("seekTo(" + positionMs + "," + allowSeekAhead + ")");
    }

    public void getDuration(final ValueCallback<Integer> callback) {
        getDurationAndPosition(new ValueCallback<Integer[]>() {
            @Override
            public void onReceiveValue(Integer[] values) {
                // Index 0 is the duration and index 1 the position, as onTime packs them.
                callback.onReceiveValue(values[0]);
            }
        });
    }

    public void getCurrentPosition(final ValueCallback<Integer> callback) {
        getDurationAndPosition(new ValueCallback<Integer[]>() {
            @Override
            public void onReceiveValue(Integer[] values) {
                callback.onReceiveValue(values[1]);
            }
        });
    }

    /**
     * The callback gets {duration, position}. Before the page is ready it gets the last known
     * values at once; otherwise the page is asked and answers through onTime.
     */
    public void getDurationAndPosition(final ValueCallback<Integer[]> callback) {
        if (!_isReady) {
            // The values are captured now and delivered on a later main-loop turn, so the callback
            // never runs inside the caller's own call.
            final Integer[] values = {_duration, _position};
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onReceiveValue(values);
                }
            });
            return;
        }
        _timeCallbacks.add(callback);
        // Only the first queued request asks the page; e.g. three calls before the answer send one
        // reportTime() and all three get the same values.
        if (_timeCallbacks.size() == 1) {
            call("reportTime()");
        }
    }

    public PlayerState getPlayerState() {
        return _state;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            // A tap starts a video that is loaded but not playing yet, as a tap on the embedded
            // player does.
            if (_isReady && (_state == PlayerState.UNKNOWN || _state == PlayerState.UNSTARTED ||
                    _state == PlayerState.CUED)) {
                playVideo();
            }
            if (_listener != null) {
                _listener.onTouch(this);
            }
        }
        // The event still goes to the WebView, so the page gets its usual touch handling.
        return super.onTouchEvent(event);
    }

    private void loadPlayer(String videoKey, String video, Map<String, String> playerVars) {
        // Resets so that commands and time queries wait for the new page's onReady.
        _isReady = false;
        _state = PlayerState.UNKNOWN;
        _duration = 0;
        _position = 0;
        // The caller's player variables come first and the video parameter last; a variable with
        // the video key's name is appended as well, not replaced.
        Uri.Builder builder = Uri.parse(getContext().getString(R.string.yt_player_url)).buildUpon();
        if (playerVars != null) {
            for (Map.Entry<String, String> entry : playerVars.entrySet()) {
                builder.appendQueryParameter(entry.getKey(), entry.getValue());
            }
        }
        builder.appendQueryParameter(videoKey, video);
        loadUrl(builder.build().toString());
    }

    private void call(String script) {
        if (_isReady) {
            // No result callback: commands are sent without waiting for an answer.
            evaluateJavascript(script, null);
        }
    }

    void onTime(int duration, int position) {
        _duration = duration;
        _position = position;
        Integer[] values = {duration, position};
        // Copies, then clears before calling out, so a callback that asks for the time again is
        // queued fresh and triggers a new reportTime() instead of being caught in this loop.
        List<ValueCallback<Integer[]>> callbacks = new ArrayList<>(_timeCallbacks);
        _timeCallbacks.clear();
        for (ValueCallback<Integer[]> callback : callbacks) {
            callback.onReceiveValue(values);
        }
    }

    /**
     * Called by the page on the bridge thread; every call is passed on on the main thread.
     */
    private class Bridge {

        @JavascriptInterface
        public void onReady() {
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    // Set on the main thread, where call and getDurationAndPosition read it.
                    _isReady = true;
                    if (_listener != null) {
                        _listener.onReady(YTPlayerView.this);
                    }
                }
            });
        }

        @JavascriptInterface
        public void onStateChange(final int code) {
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    _state = PlayerState.fromCode(code);
                    if (_listener != null) {
                        _listener.onStateChanged(YTPlayerView.this, _state);
                    }
                }
            });
        }

        @JavascriptInterface
        public void onPlaybackQualityChange(final String quality) {
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    if (_listener != null) {
                        // String.valueOf turns a null name into "null", which fromName maps to
                        // UNKNOWN instead of throwing.
                        _listener.onQualityChanged(YTPlayerView.this, PlaybackQuality.fromName(String.valueOf(quality)));
                    }
                }
            });
        }

        @JavascriptInterface
        public void onError(final int code) {
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    if (_listener != null) {
                        _listener.onError(YTPlayerView.this, PlayerError.fromCode(code));
                    }
                }
            });
        }

        @JavascriptInterface
        public void onTime(final int durationMs, final int positionMs) {
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    // Qualified call: a plain onTime here would resolve to this Bridge method and
                    // post again.
                    YTPlayerView.this.onTime(durationMs, positionMs);
                }
            });
        }
    }
}

/*
 * Shows one video and reports how it ended through the activity result. onCreate wires the button
 * and the VideoView listeners, then either plays the intent's Uri directly or, for an ad tag,
 * fetches the tag with Volley. For a tag, findMediaFile pulls the first MediaFile out of the
 * returned XML and play plays it. The playback position is the only state kept across recreation:
 * onSaveInstanceState stores it and play seeks to it. onDestroy cancels a tag request still
 * pending and stops the VideoView.
 */
package com.jacobsmedia.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;
import android.view.View;
import android.widget.Button;
import android.widget.MediaController;
import android.widget.VideoView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.R;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;

/**
 * Plays the video at the intent's data Uri full screen. It finishes with RESULT_OK when the video
 * has played to its end and RESULT_CANCELED when it cannot play or is left with Back. With the
 * extra {@link #EXTRA_BUTTON_TEXT}, a button with that text is shown that finishes with result
 * {@link #RESULT_BUTTON}. An intent from {@link #createDfpVideoIntent} carries an ad tag URL: the
 * VAST answer at that URL is read and its first MediaFile is played.
 */
public class VideoPlayerActivity extends Activity {

    private static final String TAG = VideoPlayerActivity.class.getSimpleName();

    public static final String EXTRA_BUTTON_TEXT = "com.jacobsmedia.BUTTON_TEXT";
    public static final String EXTRA_IS_AD_TAG = "com.jacobsmedia.IS_AD_TAG";
    /**
     * Equal to Activity.RESULT_FIRST_USER, so it cannot be confused with RESULT_OK (-1) or
     * RESULT_CANCELED (0).
     */
    public static final int RESULT_BUTTON = 1;

    private VideoView _videoView;
    private View _progress;
    /**
     * Held only while the tag request is in flight; both response listeners clear it, so onDestroy
     * only cancels a request that has not yet answered.
     */
    private StringRequest _adTagRequest;
    /**
     * Milliseconds to resume from; it stays 0 on a fresh start, so play skips the seek.
     */
    private int _position;

    /**
     * An intent playing the video ad that the VAST ad tag at {@code adTagUrl} names.
     */
    public static Intent createDfpVideoIntent(Context context, String adTagUrl) {
        // The URL travels as the intent's data, so onCreate's null-data check covers it too; the
        // boolean extra is what sends it to loadAdTag instead of play.
        return new Intent(context, VideoPlayerActivity.class)
                .setData(Uri.parse(adTagUrl))
                .putExtra(EXTRA_IS_AD_TAG, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);
        // Set first so that every finish with no other setResult before it (error listener,
        // missing data, failed tag, Back) reports RESULT_CANCELED.
        setResult(RESULT_CANCELED);

        _videoView = (VideoView) findViewById(R.id.videoPlayerVideoView);
        _progress = findViewById(R.id.videoPlayerProgress);
        Button button = (Button) findViewById(R.id.videoPlayerButton);

        String buttonText = getIntent().getStringExtra(EXTRA_BUTTON_TEXT);
        // Null and empty text both hide the button, so RESULT_BUTTON can only come back when the
        // caller gave text.
        if (TextUtils.isEmpty(buttonText)) {
            button.setVisibility(View.GONE);
        } else {
            button.setText(buttonText);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setResult(RESULT_BUTTON);
                    finish();
                }
            });
        }

        _videoView.setMediaController(new MediaController(this));
        _videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // The progress view covers only the wait until the player is prepared; it is
                // hidden here and shown nowhere else in this class.
                _progress.setVisibility(View.GONE);
            }
        });
        _videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                setResult(RESULT_OK);
                finish();
            }
        });
        _videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.e(TAG, "Unable to play video: " + what + ", " + extra);
                finish();
                // Returning true marks the error as handled, so the VideoView neither shows its
                // own error dialog nor calls the completion listener, and the result stays
                // RESULT_CANCELED.
                return true;
            }
        });

        // After recreation the saved position is read before playback starts; with an ad tag the
        // tag is fetched again and its media file is sought to the same position.
        if (savedInstanceState != null) {
            _position = savedInstanceState.getInt("position");
        }

        Uri data = getIntent().getData();
        if (data == null) {
            finish();
        } else if (getIntent().getBooleanExtra(EXTRA_IS_AD_TAG, false)) {
            loadAdTag(data.toString());
        } else {
            play(data);
        }
    }

    private void play(Uri uri) {
        _videoView.setVideoURI(uri);
        // Called before start: the VideoView keeps the target and applies it once the player is
        // prepared.
        if (_position > 0) {
            _videoView.seekTo(_position);
        }
        _videoView.start();
    }

    private void loadAdTag(String url) {
        // Uses the application's shared queue when the application offers one, else a new queue
        // created just for this request.
        RequestQueue queue = getApplication() instanceof VolleyProvider ?
                ((VolleyProvider) getApplication()).getRequestQueue() : Volley.newRequestQueue(this);
        _adTagRequest = new StringRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Cleared first so that onDestroy, which follows finish(), has nothing to cancel.
                _adTagRequest = null;
                String mediaFile = findMediaFile(response);
                // findMediaFile gives null for unreadable XML and an empty string for an empty
                // MediaFile; both end the activity with RESULT_CANCELED.
                if (TextUtils.isEmpty(mediaFile)) {
                    Log.e(TAG, "No media file in ad tag answer");
                    finish();
                } else {
                    play(Uri.parse(mediaFile));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                _adTagRequest = null;
                Log.e(TAG, "Unable to load ad tag: " + error.getMessage(), error);
                finish();
            }
        });
        // Volley delivers both listeners on the main thread, so they may touch the views and call
        // finish.
        queue.add(_adTagRequest);
    }

    /**
     * The text of the first MediaFile element of a VAST document, or null.
     */
    static String findMediaFile(String vast) {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(vast));
            // Walks parser events until the first START_TAG whose name is exactly "MediaFile", at
            // any depth; any later MediaFile elements are never read.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "MediaFile".equals(parser.getName())) {
                    // nextText returns the element's text and fails if the element has child
                    // elements, which lands in the catch below; trim removes surrounding
                    // whitespace, so " v.mp4 " gives "v.mp4".
                    return parser.nextText().trim();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Unable to read ad tag answer: " + e.getMessage(), e);
        }
        return null;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read from the VideoView while it still exists; play seeks to it after recreation.
        outState.putInt("position", _videoView.getCurrentPosition());
    }

    @Override
    protected void onDestroy() {
        // Cancelling a request still in flight keeps its listeners from firing on a destroyed
        // activity.
        if (_adTagRequest != null) {
            _adTagRequest.cancel();
        }
        _videoView.stopPlayback();
        super.onDestroy();
    }
}

/*
 * Static helpers with no state of their own. doPreroll picks the preroll path and, for
 * server-driven types, sends one uncached JSON request whose success callback hands the answer to
 * play; confirm sends a GET whose result is only logged; cancelAll drops pending lookups by their
 * shared tag. Each doPreroll ends in exactly one listener call unless its request is cancelled.
 * Callbacks run on the thread Volley delivers on, the main thread by default.
 */
package com.quavaren.wallaby;

import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.quavaren.wallaby.data.Preroll;

import org.json.JSONObject;

/**
 * Decides what plays before a stream and tells the listener. Triton, Xapp and DFP video prerolls
 * go straight to the listener with the preroll's link. Audio and video prerolls ask the preroll
 * link (an ad server) what plays now; it answers JSON such as
 * {"media": "http://host/ad.mp3", "dialog_text": "...", "confirmation_link": "...",
 * "button_link": "...", "button_text": "..."}, every key optional and, when missing, taken from the
 * stream's preroll setting. No media means no preroll (an audio preroll still shows its text);
 * a failed request plays the stream at once.
 */
public class PrerollManager {
    private static final String TAG = "PrerollManager";
    /**
     * Shared by every preroll lookup so cancelAll can find them all; confirmation requests do not
     * carry it.
     */
    private static final Object REQUEST_TAG = PrerollManager.class;

    public interface PrerollListener {
        void playNoPreroll();

        void playAudioPreroll(String link, String dialogText, String confirmationLink, boolean showStop);

        void playVideoPreroll(String link, String confirmationLink);

        void playVideoWithLinkPreroll(String link, String buttonLink, String buttonText, boolean linkExternal);

        void playXappPreroll(String link);

        void playDfpVideoPreroll(String link);

        void playTritonInterstitial();
    }

    public static void doPreroll(final Preroll preroll, RequestQueue queue, final PrerollListener listener) {
        Preroll.PrerollType type = preroll.getType();

        // A preroll with no type plays the stream without touching the network.
        if (type == null) {
            listener.playNoPreroll();
            return;
        }

        switch (type) {
            case TRITON:
                listener.playTritonInterstitial();
                return;
            case XAPP:
                listener.playXappPreroll(preroll.getLink());
                return;
            case DFP_VIDEO:
                listener.playDfpVideoPreroll(preroll.getLink());
                return;
            // AUDIO, VIDEO, VIDEO_WITH_LINK and any other type fall through to the server lookup;
            // types play does not know still end in playNoPreroll, but only after the request
            // answers.
            default:
                break;
        }

        // Without a link there is no server to ask, so the stream plays straight away.
        if (TextUtils.isEmpty(preroll.getLink())) {
            listener.playNoPreroll();
            return;
        }

        Request<JSONObject> request = new JsonObjectRequest(Request.Method.GET, preroll.getLink(), null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject answer) {
                        play(preroll, answer, listener);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.w(TAG, "No preroll from " + preroll.getLink() + ": " + error);
                        listener.playNoPreroll();
                    }
                });
        request.setTag(REQUEST_TAG);
        // Not cached, so each play asks the server afresh instead of reusing an earlier answer.
        request.setShouldCache(false);
        queue.add(request);
    }

    /** Tells the preroll's server that it was heard or seen; an empty link sends nothing. */
    public static void confirm(String confirmationLink, RequestQueue queue) {
        if (TextUtils.isEmpty(confirmationLink)) {
            return;
        }

        StringRequest request = new StringRequest(Request.Method.GET, confirmationLink,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, "Preroll confirmed");
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.w(TAG, "Preroll confirmation failed: " + error);
                    }
                });
        request.setShouldCache(false);
        queue.add(request);
    }

    /** Drops the preroll requests still pending, so none calls back. Confirmations still go. */
    public static void cancelAll(RequestQueue queue) {
        queue.cancelAll(REQUEST_TAG);
    }

    private static void play(Preroll preroll, JSONObject answer, PrerollListener listener) {
        // Missing media becomes the empty string; the configured preroll has no fallback for it.
        String media = answer.optString("media", "");
        // An answer key overrides the configured value: an answer without confirmation_link uses
        // preroll.getConfirmationLink().
        String confirmationLink = answer.optString("confirmation_link", preroll.getConfirmationLink());

        switch (preroll.getType()) {
            case AUDIO:
                listener.playAudioPreroll(media, answer.optString("dialog_text", preroll.getDialogText()),
                        confirmationLink, preroll.isShowStop());
                break;
            case VIDEO:
                if (TextUtils.isEmpty(media)) {
                    listener.playNoPreroll();
                } else {
                    listener.playVideoPreroll(media, confirmationLink);
                }
                break;
            case VIDEO_WITH_LINK:
                if (TextUtils.isEmpty(media)) {
                    listener.playNoPreroll();
                } else {
                    listener.playVideoWithLinkPreroll(media,
                            answer.optString("button_link", preroll.getButtonLink()),
                            answer.optString("button_text", preroll.getButtonText()),
                            preroll.isButtonLinkExternal());
                }
                break;
            default:
                listener.playNoPreroll();
                break;
        }
    }
}

/*
 * Hosts a WebView with JavaScript and DOM storage enabled, in the colours from the arguments, with
 * a progress bar that hides at 100. Both shouldOverrideUrlLoading and onPageStarted check each url
 * against the optional redirect uri. A match goes through finishWithResult, which acts only once
 * and ends the activity. handleUrl keeps http and https in the page and hands other schemes to an
 * outside app. The WebView's state is saved and restored across recreation instead of reloading
 * the url, and the WebView is destroyed along with the fragment's view.
 */
package com.quavaren.wallaby;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

/**
 * Shows a web page in the given colours. With a redirect uri (the connect flows), loading any page
 * under that uri ends the hosting activity with RESULT_OK and the full url in the result extra.
 */
public class WebLinkFragment extends Fragment {

    private static final String TAG = WebLinkFragment.class.getSimpleName();

    private static final String ARG_URL = "com.quavaren.wallaby.URL";
    private static final String ARG_BACKGROUND = "com.quavaren.wallaby.BACKGROUND_COLOR";
    private static final String ARG_FOREGROUND = "com.quavaren.wallaby.FOREGROUND_COLOR";
    private static final String ARG_REDIRECT_URI = "com.quavaren.wallaby.REDIRECT_URI";
    private static final String ARG_RESULT_EXTRA = "com.quavaren.wallaby.RESULT_EXTRA";

    private WebView _webView;
    private ProgressBar _progress;
    private String _redirectUri;
    private String _resultExtra;
    private boolean _isFinished = false;

    public static Bundle createArguments(String url, int backgroundColor, int foregroundColor) {
        // A capacity of five also covers the two extra keys of the redirect overload.
        Bundle args = new Bundle(5);
        args.putString(ARG_URL, url);
        args.putInt(ARG_BACKGROUND, backgroundColor);
        args.putInt(ARG_FOREGROUND, foregroundColor);
        return args;
    }

    /**
     * @param redirectUri   pages starting with this uri are not loaded; the activity finishes instead
     * @param resultExtra   the result intent's extra that receives the redirect url
     */
    public static Bundle createArguments(String url, int backgroundColor, int foregroundColor,
                                         String redirectUri, String resultExtra) {
        Bundle args = createArguments(url, backgroundColor, foregroundColor);
        args.putString(ARG_REDIRECT_URI, redirectUri);
        args.putString(ARG_RESULT_EXTRA, resultExtra);
        return args;
    }

    public static WebLinkFragment newInstance(String url, int backgroundColor, int foregroundColor) {
        WebLinkFragment fragment = new WebLinkFragment();
        fragment.setArguments(createArguments(url, backgroundColor, foregroundColor));
        return fragment;
    }

    /**
     * Colours as the settings hold them, hex without '#'; a missing or invalid colour gives white
     * background and black text.
     */
    public static WebLinkFragment newInstance(String url, String backgroundColor, String foregroundColor) {
        // Example: zz becomes #zz, which fails to parse, so the fragment falls back to a white
        // background and black text.
        return newInstance(url, parseColor(backgroundColor, Color.WHITE), parseColor(foregroundColor, Color.BLACK));
    }

    private static int parseColor(String color, int defaultColor) {
        if (!TextUtils.isEmpty(color)) {
            try {
                // The # is added here because the settings store colours without it.
                // Color.parseColor throws IllegalArgumentException for anything it cannot read.
                return Color.parseColor('#' + color);
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "Invalid color: " + color);
            }
        }
        return defaultColor;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Both are null after the three-argument createArguments, which makes isRedirect always
        // false.
        _redirectUri = args.getString(ARG_REDIRECT_URI);
        _resultExtra = args.getString(ARG_RESULT_EXTRA);
        // These defaults apply when the arguments carry no colours.
        int background = args.getInt(ARG_BACKGROUND, Color.WHITE);
        int foreground = args.getInt(ARG_FOREGROUND, Color.BLACK);

        View view = inflater.inflate(R.layout.fragment_web_link, container, false);
        view.setBackgroundColor(background);
        _progress = (ProgressBar) view.findViewById(R.id.webLinkProgress);
        _progress.getProgressDrawable().setColorFilter(foreground, PorterDuff.Mode.SRC_IN);

        _webView = (WebView) view.findViewById(R.id.webLinkWebView);
        _webView.setBackgroundColor(background);
        WebSettings settings = _webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        _webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (_progress != null) {
                    _progress.setProgress(newProgress);
                    // The bar stays visible until the page reports 100.
                    _progress.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
                }
            }
        });
        _webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUrl(url);
            }

            @Override
            public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
                // Server redirects to the redirect uri may not pass shouldOverrideUrlLoading.
                if (isRedirect(url)) {
                    view.stopLoading();
                    finishWithResult(url);
                } else {
                    super.onPageStarted(view, url, favicon);
                }
            }
        });

        if (savedInstanceState != null) {
            // A restored WebView keeps its history and current page instead of reloading the start
            // url.
            _webView.restoreState(savedInstanceState);
        } else {
            _webView.loadUrl(args.getString(ARG_URL));
        }
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (_webView != null) {
            // _webView is null after onDestroyView, when there is no page state to save.
            _webView.saveState(outState);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (_webView != null) {
            // destroy releases the WebView. The field is cleared so later calls such as
            // onSaveInstanceState skip it.
            _webView.destroy();
            _webView = null;
        }
        _progress = null;
    }

    /**
     * @return true when the url is not to be loaded in the page
     */
    boolean handleUrl(String url) {
        if (isRedirect(url)) {
            finishWithResult(url);
            return true;
        }
        String scheme = Uri.parse(url).getScheme();
        // Returning false lets the WebView load web pages itself.
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            return false;
        }
        // mailto:, tel:, market: and the like go to the app that handles them.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // A scheme that no installed app handles is dropped without notice. Returning true keeps
        // the WebView from trying to load it.
        if (getActivity() != null && intent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivity(intent);
        }
        return true;
    }

    private boolean isRedirect(String url) {
        // A prefix match, so the redirect uri followed by any appended path or query counts.
        return _redirectUri != null && url != null && url.startsWith(_redirectUri);
    }

    private void finishWithResult(String url) {
        Activity activity = getActivity();
        // One redirect can reach both shouldOverrideUrlLoading and onPageStarted, so _isFinished
        // lets only the first one finish the activity. A detached fragment has no activity to
        // finish.
        if (activity == null || _isFinished) {
            return;
        }
        _isFinished = true;
        Intent data = new Intent();
        // The full url keeps whatever the redirect appended, for the caller to read under its own
        // extra name.
        data.putExtra(_resultExtra, url);
        activity.setResult(Activity.RESULT_OK, data);
        activity.finish();
    }
}

/*
 * Shows one RSS feed item in detail. onAttach picks the item by index from either the favorites
 * list or the feature's cached list. onCreateView then fills the title, subtitle, author and date
 * fields, an optional image and an HTML body in a WebView, all tinted with the feature's colors.
 * When the item has a media link, the feature's media type and display type decide whether a video
 * entry point or an inline audio player is added. For audio, onStart starts and binds MediaService
 * and registers for its local broadcasts, and onStop undoes both. The receiver, checkMediaStatus
 * and a once-per-second updater keep the play button, spinner, seek bar and remaining time in step
 * with the service.
 */
package com.quavaren.wallaby;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.MailTo;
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
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.media.MediaService;
import com.quavaren.view.ColorableImageButton;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.RssFeed;
import com.quavaren.wallaby.feature.XmlTagSettings;
import com.quavaren.wallaby.util.NowPlayingBroadcast;
import com.jacobsmedia.activity.VideoPlayerActivity;
import com.jacobsmedia.util.Formats;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class RssFeedItemFragment extends Fragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Argument keys written by newInstance and read back in onAttach. The same argument Bundle is
     * passed on in the now-playing broadcast.
     */
    private static final String PARAM_FEATURE = "com.quavaren.wallaby.FEATURE";
    private static final String PARAM_INDEX = "com.quavaren.wallaby.INDEX";
    private static final String PARAM_FROM_FAVORITES = "com.quavaren.wallaby.FROM_FAVORITES";

    private RssFeed _feature;
    private int _index;
    /**
     * Stays null when the list is null or the index is past its end, and onCreateView then returns
     * no view.
     */
    private FeedItem _feedItem;
    /**
     * Title of the following item, already converted from HTML when the title tag says so. It is
     * set only when a next item exists and the feature has a title tag, and it decides whether the
     * next-article links appear.
     */
    private CharSequence _nextTitle;
    private VolleyProvider _volleyProvider;

    private MediaService _mediaService;
    /**
     * True once this item's stream has been handed to the service, or the service reports it
     * buffering, playing or paused. While true, the play button resumes instead of starting a new
     * podcast. A STOPPED broadcast, or any broadcast for another stream, clears it.
     */
    private boolean _isMediaInitialized;
    /**
     * Position to seek to when the next PLAYING broadcast arrives. It is copied from _lastPosition
     * on a fresh start and reset to 0 after the seek.
     */
    private int _restartPosition;
    /**
     * Last playback position read from the service by updateTime.
     */
    private int _lastPosition;

    /**
     * The item's media link. It is compared with the stream URL in service broadcasts and in
     * checkMediaStatus to decide whether the service's state belongs to this item.
     */
    private String _linkUri;

    // Audio player views
    private TextView _time;
    /**
     * These player views are set only by addAudioView, so the code that touches them is reached
     * only for audio items (media type 3).
     */
    private SeekBar _seekBar;
    private ColorableImageButton _playButton;
    private View _progress;

    /**
     * Inputs travel in the argument Bundle rather than in fields, so they survive the fragment
     * being recreated; onAttach reads them back.
     */
    public static RssFeedItemFragment newInstance(RssFeed feature, int index, boolean fromFavorites) {
        RssFeedItemFragment fragment = new RssFeedItemFragment();

        Bundle args = new Bundle(3);
        args.putParcelable(PARAM_FEATURE, feature);
        args.putInt(PARAM_INDEX, index);
        args.putBoolean(PARAM_FROM_FAVORITES, fromFavorites);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Fragments are recreated through this public no-argument constructor, so every input must
     * come through the arguments set by newInstance.
     */
    public RssFeedItemFragment() {
        _isMediaInitialized = false;
        _restartPosition = 0;
        _lastPosition = 0;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host must implement VolleyProvider, or this cast fails. Its image loader later feeds
        // the NetworkImageView.
        _volleyProvider = (VolleyProvider)context;

        Bundle args = getArguments();
        _feature = args.getParcelable(PARAM_FEATURE);
        _index = args.getInt(PARAM_INDEX);

        List<FeedItem> list;
        // The index refers to whichever list the fragment was opened from, so the same number
        // selects from the favorites or from the cached feed list.
        if (args.getBoolean(PARAM_FROM_FAVORITES)) {
            list = FavoriteManager.getInstance(context, _feature.getId()).getFavorites();
        } else {
            list = _feature.getCachedList(false);
        }

        // For example, with a 5-item list, index 4 loads the item but finds no next title, and
        // index 5 leaves _feedItem null.
        if (list != null && _index < list.size()) {
            _feedItem = list.get(_index);
            _linkUri = _feedItem.getMediaLink();

            // See if there is another article after this one
            if (_index + 1 < list.size()) {
                XmlTagSettings tag = _feature.getTitleTag();
                if (tag != null) {
                    _nextTitle = (tag.isHtml) ? Html.fromHtml(list.get(_index + 1).getTitle()) : list.get(_index + 1).getTitle();
                }
            }
        }
    }

    @SuppressLint({"SetJavaScriptEnabled", "ClickableViewAccessibility"})
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Without an item there is nothing to show, so no view is created and the later lifecycle
        // checks on _feedItem skip the media work.
        if (_feedItem == null) {
            return null;
        }

        final View theView = inflater.inflate(R.layout.fragment_rss_feed_item, container, false);
        // The listener consumes every touch on the root view and turns each finished gesture into
        // a click.
        theView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    // Fix to make click listener called for this screen
                    theView.performClick();
                }

                return true;
            }
        });

        // Set the feature colors
        FeatureColors colors = _feature.getColors();
        theView.setBackgroundColor(colors.getBackground());
        int foreColor = colors.getForeground();

        // Initialize the views with the data from the feed item
        TextView titleView = (TextView)theView.findViewById(R.id.feedItemDetailTitle);
        XmlTagSettings tag = _feature.getTitleTag();
        initializeTextView(titleView, tag, _feedItem.getTitle(), foreColor);

        TextView subtitleView = (TextView)theView.findViewById(R.id.feedItemDetailSubtitle);
        tag = _feature.getSubtitleTag();
        initializeTextView(subtitleView, tag, _feedItem.getSubtitle(), foreColor);

        TextView authorView = (TextView)theView.findViewById(R.id.feedItemDetailAuthor);
        tag = _feature.getAuthorTag();
        initializeTextView(authorView, tag, _feedItem.getAuthor(), foreColor);

        TextView dateView = (TextView)theView.findViewById(R.id.feedItemDetailDate);
        tag = _feature.getDateTag();
        SimpleDateFormat dateFormat = null;
        // A date format is built only when the date tag is shown. Otherwise an empty string is
        // passed, and initializeTextView hides the view anyway.
        if (tag != null && tag.isInContent) {
            dateFormat = new SimpleDateFormat(tag.outputFormat, Locale.getDefault());
        }
        initializeTextView(dateView, tag, (dateFormat != null) ? _feedItem.getDateString(dateFormat) : "", foreColor);

        final NetworkImageView imageView = (NetworkImageView)theView.findViewById(R.id.feedItemDetailImage);
        tag = _feature.getImageTag();
        if (tag == null || !tag.isInContent) {
            // Hide if image not in content
            imageView.setVisibility(View.GONE);
        } else {
            // Volley loads the image through the host's image loader and shows it when it arrives.
            imageView.setImageUrl(_feedItem.getImageLink(), _volleyProvider.getImageLoader());
        }

        WebView contentView = (WebView) theView.findViewById(R.id.feedItemDetailContent);
        WebSettings webSettings = contentView.getSettings();
        // JavaScript and DOM storage are enabled so scripted embeds inside the article body can
        // run.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        // The chrome client handles fullscreen requests from embedded video in the body.
        contentView.setWebChromeClient(new MyWebChromeClient());

        contentView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                // A mailto link becomes an email send intent whose recipient, body, subject and cc
                // come from the parsed address; message/rfc822 narrows the choice to email apps.
                // This branch returns true even when no app resolves, so the WebView never tries
                // to load the mailto URL itself.
                if (MailTo.isMailTo(url)) {
                    MailTo mt = MailTo.parse(url);

                    Intent i = new Intent(Intent.ACTION_SEND);
                    if (mt.getTo() != null) {
                        i.putExtra(Intent.EXTRA_EMAIL, new String[]{mt.getTo()});
                    }
                    i.putExtra(Intent.EXTRA_TEXT, mt.getBody());
                    i.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());
                    if (mt.getCc() != null) {
                        i.putExtra(Intent.EXTRA_CC, new String[]{mt.getCc()});
                    }
                    i.setType("message/rfc822");

                    if (i.resolveActivity(getActivity().getPackageManager()) != null) {
                        startActivity(i);
                    }

                    return true;
                } else if (url.startsWith("tel:")) {
                    Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse(url));

                    if (i.resolveActivity(getActivity().getPackageManager()) != null) {
                        startActivity(i);
                    }

                    return true;
                } else {
                    // Other links are classed by their file extension. For example, "clip.mp4"
                    // maps to a video/ type and opens VideoPlayerActivity, while "show.mp3" maps
                    // to an audio/ type and goes to an outside viewer. A link with no known media
                    // extension falls through.
                    String extension = MimeTypeMap.getFileExtensionFromUrl(url);
                    if (extension != null) {
                        MimeTypeMap mime = MimeTypeMap.getSingleton();
                        String type = mime.getMimeTypeFromExtension(extension);
                        if (type != null) {
                            if (type.startsWith("video/")) {
                                Intent intent = new Intent(getActivity(), VideoPlayerActivity.class);
                                intent.setData(Uri.parse(url));
                                startActivity(intent);
                                return true;
                            } else if (type.startsWith("audio/")) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                // The type is normalized before it is set, so intent filters are
                                // matched against the lower-case form without parameters.
                                intent.setDataAndType(Uri.parse(url), normalizeMimeType(type));
                                if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                                    startActivity(intent);
                                }

                                return true;
                            }
                        }
                    }

                    // Open all other links in the WebView
                    return super.shouldOverrideUrlLoading(webView, url);
                }
            }
        });

        // Wraps the item's HTML in a page whose text and link colors follow the foreground color,
        // over a transparent body. Masking with 0x00ffffff drops the alpha so %06X yields six
        // digits; for example, 0xFF336699 becomes 336699. The replaceAll widens widths from 400 to
        // 699 to the page width: width="640" becomes width="100%", while width="320" or
        // width="700" stay as they are.
        String html = String.format(Locale.US, "<html><head>" +
                "<style type=\"text/css\">A:link {color:#%1$06X} A:visited {color:#%1$06X} html {margin:0;padding:0;} " +
                "body {background-color: transparent;color:#%1$06X;font-size:14px;line-height:22px; margin: 0; padding:0;}" +
                "</style><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\"/></head><body>%2$s</body></html>",
                foreColor & 0x00ffffff, _feedItem.getContent().replaceAll("width=\"(4\\d{2}|5\\d{2}|6\\d{2})\"", "width=\"100%\""));
        Log.d(RssFeedItemFragment.class.getSimpleName(), html);
        // Using the item's link as the base URL resolves relative links and images in the content
        // against the article's address.
        contentView.loadDataWithBaseURL(_feedItem.getLink(), html, "text/html", "utf-8", null);
        // Transparent, like the CSS body, so the feature background set on the root view shows
        // through.
        contentView.setBackgroundColor(Color.TRANSPARENT);

        // Show the next article links when inside a feed container and there is a next item
        Fragment parentFragment = getParentFragment();
        // The parent type check matters because onClick casts the parent to
        // RssFeedContainerFragment; the click listeners are attached only in this branch.
        if (_nextTitle != null && parentFragment != null && parentFragment instanceof RssFeedContainerFragment) {
            // Add next divider and button
            ImageView divider = (ImageView) theView.findViewById(R.id.feedItemDetailNextDivider);
            divider.setColorFilter(foreColor, PorterDuff.Mode.MULTIPLY);

            TextView nextButton = (TextView) theView.findViewById(R.id.feedItemDetailNextArticle);
            nextButton.setTextColor(foreColor);
            nextButton.setOnClickListener(this);

            String nextName = _feature.getNextName();
            // The feature's label replaces the layout's default text only when it is non-empty.
            if (!TextUtils.isEmpty(nextName)) {
                nextButton.setText(nextName);
            }

            TextView nextTitle = (TextView) theView.findViewById(R.id.feedItemDetailNextArticleTitle);
            nextTitle.setTextColor(foreColor);
            nextTitle.setOnClickListener(this);

            nextTitle.setText(_nextTitle);
        } else {
            theView.findViewById(R.id.feedItemDetailNextDivider).setVisibility(View.GONE);
            theView.findViewById(R.id.feedItemDetailNextArticle).setVisibility(View.GONE);
            theView.findViewById(R.id.feedItemDetailNextArticleTitle).setVisibility(View.GONE);
        }

        // Media types 1 and 2 add the video entry point, type 3 adds the audio player, and any
        // other value adds nothing. onStart and onStop test the same type-3 condition, so the
        // player views exist whenever the service is bound.
        if (_feedItem.hasMediaLink()) {
            switch(_feature.getMediaType()) {
                case 1:
                case 2:
                    // Video media
                    addVideoView(inflater, (ViewGroup) theView, container);
                    break;
                case 3:
                    // Audio media
                    addAudioView(inflater, (ViewGroup) theView, container);
                    break;
            }
        }

        return theView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs on every start, so a returning fragment rebinds and, through onServiceConnected,
        // picks up whatever the service is doing now. Only the four player actions are listened
        // for.
        if (_feedItem != null && _feedItem.hasMediaLink() && _feature.getMediaType() == 3) {
            Activity activity = getActivity();
            if (activity != null) {
                Intent intent = new Intent(activity, MediaService.class);
                MediaService.safeStart(activity);
                activity.bindService(intent, _mediaServiceConnection, Context.BIND_AUTO_CREATE);

                IntentFilter filter = new IntentFilter();
                filter.addAction("com.quavaren.media.BUFFERING");
                filter.addAction("com.quavaren.media.PLAYING");
                filter.addAction("com.quavaren.media.PAUSED");
                filter.addAction("com.quavaren.media.STOPPED");
                LocalBroadcastManager.getInstance(activity).registerReceiver(_playerReceiver, filter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // This condition must stay identical to the one in onStart, so unbinding and unregistering
        // happen exactly when binding and registering did.
        if (_feedItem != null && _feedItem.hasMediaLink() && _feature.getMediaType() == 3) {
            Activity activity = getActivity();
            // Bound in onStart whether or not the service has connected since.
            activity.unbindService(_mediaServiceConnection);
            // Cleared here because onServiceDisconnected is not called on a normal unbind.
            // Clearing it makes the receiver and the updater treat the player as unbound.
            _mediaService = null;
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(_playerReceiver);
            // The media service's connection on the next start posts the updater again.
            _handler.removeCallbacks(_playerUpdater);
        }
    }

    /**
     * Event fired when either the next button or the title of the next item is clicked.
     * @param v Next button or next article item title
     */
    @Override
    public void onClick(View v) {
        // Reached only from the next-article views, whose listeners onCreateView attaches only
        // after confirming the parent's type.
        RssFeedContainerFragment container = (RssFeedContainerFragment) getParentFragment();
        container.showFeedItem(_index + 1);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags seek, and only once the stream is loaded. Progress is in thousandths of
        // the duration: a duration of 200000 at progress 250 seeks to 50000. The long product
        // avoids int overflow, since 3,600,000 × 1000 exceeds the int range.
        if (fromUser && _mediaService != null && _isMediaInitialized) {
            long position = (long) _mediaService.getDuration() * progress / 1000;
            _mediaService.seekTo((int)position);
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
     * Show video activity for this feed item.
     */
    private void showVideo() {
        // Opens VideoActivity in media mode with the feature and this item.
        startActivity(VideoActivity.createMediaModeIntent(getActivity(), _feature, _feedItem));
    }

    private void addVideoView(LayoutInflater inflater, ViewGroup mainView, ViewGroup container) {
        FeatureColors colors = _feature.getColors();
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showVideo();
            }
        };

        // Display type 1 reuses the watch button that already sits in the main layout and tints
        // its background. Every other value inflates the separate video strip with its dividers,
        // play button and watch label.
        if (_feature.getMediaDisplayType() == 1) {
            // Display as a watch button
            ColorableImageButton watchButton = (ColorableImageButton)mainView.findViewById(R.id.feedItemDetailWatchVideoButton);
            watchButton.setVisibility(View.VISIBLE);
            Drawable bg = watchButton.getBackground();
            bg.setColorFilter(colors.getBackground(), PorterDuff.Mode.MULTIPLY);
            watchButton.setColors(colors);
            watchButton.setOnClickListener(listener);
        } else {
            int foreColor = colors.getForeground();

            // The container is passed only for layout parameters. The strip is attached by the
            // switch below, and for display values other than 2, 3 and 4 it is never attached.
            View videoView = inflater.inflate(R.layout.rss_feed_media_video, container, false);

            ImageView divider = (ImageView)videoView.findViewById(R.id.feedItemMediaVideoDivider1);
            divider.setColorFilter(foreColor, PorterDuff.Mode.MULTIPLY);

            divider = (ImageView)videoView.findViewById(R.id.feedItemMediaVideoDivider2);
            divider.setColorFilter(foreColor, PorterDuff.Mode.MULTIPLY);

            ColorableImageButton playButton = (ColorableImageButton)videoView.findViewById(R.id.feedItemMediaVideoPlayButton);
            playButton.setColors(colors);
            playButton.setOnClickListener(listener);

            TextView watchButton = (TextView)videoView.findViewById(R.id.feedItemMediaVideoWatch);
            String name = _feature.getMediaWatchName();
            if (!TextUtils.isEmpty(name)) {
                watchButton.setText(name);
            }
            // The label's color follows the button state through the four feature button colors.
            ColorStateList list = FeatureColors.createColorStateList(
                    colors.getButtonNormal(),
                    colors.getButtonDisabled(),
                    colors.getButtonPressed(),
                    colors.getButtonSelected()
            );
            watchButton.setTextColor(list);
            watchButton.setOnClickListener(listener);

            switch (_feature.getMediaDisplayType()) {
                case 2:
                    // Add at the top
                    mainView.addView(videoView, 0, new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                    break;
                case 3:
                    // Add at the end
                    mainView.addView(videoView, -1, new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                    break;
                case 4:
                    // Add just before the content
                    ViewGroup detailView = (ViewGroup)mainView.findViewById(R.id.feedItemDetailContainer);
                    View content = detailView.findViewById(R.id.feedItemDetailContent);
                    int index = detailView.indexOfChild(content);
                    detailView.addView(videoView, index, new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                    break;
            }
        }
    }

    private void addAudioView(LayoutInflater inflater, ViewGroup mainView, ViewGroup container) {
        FeatureColors colors = _feature.getColors();
        int foreColor = colors.getForeground();

        View audioView = inflater.inflate(R.layout.rss_feed_media_player, container, false);

        ImageView divider = (ImageView)audioView.findViewById(R.id.feedItemMediaPlayerDivider1);
        divider.setColorFilter(foreColor, PorterDuff.Mode.MULTIPLY);

        divider = (ImageView)audioView.findViewById(R.id.feedItemMediaPlayerDivider2);
        divider.setColorFilter(foreColor, PorterDuff.Mode.MULTIPLY);

        // The receiver, showPlaying, showStopped and updateTime all read these fields later.
        _time = (TextView)audioView.findViewById(R.id.feedItemMediaPlayerTime);
        _time.setTextColor(foreColor);

        _progress = audioView.findViewById(R.id.feedItemMediaPlayerProgress);

        _playButton = (ColorableImageButton)audioView.findViewById(R.id.feedItemMediaPlayerPlayButton);
        _playButton.setColors(colors);
        _playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPlayClick();
            }
        });

        _seekBar = (SeekBar)audioView.findViewById(R.id.feedItemMediaPlayerSeekBar);
        _seekBar.setOnSeekBarChangeListener(this);
        // A maximum of 1000 makes progress a count of thousandths, matching the arithmetic in
        // onProgressChanged and updateTime.
        _seekBar.setMax(1000);
        Drawable d;
        // SeekBar.getThumb exists only from API 16, so older versions replace the thumb with a
        // tinted player_thumb drawable instead.
        if (android.os.Build.VERSION.SDK_INT >= 16) {
            _seekBar.getThumb().setColorFilter(foreColor, PorterDuff.Mode.MULTIPLY);
        } else {
            d = getResources().getDrawable(R.drawable.player_thumb);
            if (d != null) {
                d.setColorFilter(foreColor, PorterDuff.Mode.MULTIPLY);
                _seekBar.setThumb(d);
            }
        }
        d = _seekBar.getProgressDrawable();
        d.setColorFilter(foreColor, PorterDuff.Mode.MULTIPLY);

        // Placement mirrors addVideoView. Only display values 2, 3 and 4 place the player in the
        // layout.
        switch(_feature.getMediaDisplayType()) {
            case 2:
                // Add at the top
                mainView.addView(audioView, 0, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                break;
            case 3:
                // Add at the end
                mainView.addView(audioView, -1, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                break;
            case 4:
                // Add just before the content
                ViewGroup detailView = (ViewGroup)mainView.findViewById(R.id.feedItemDetailContainer);
                View content = detailView.findViewById(R.id.feedItemDetailContent);
                int index = detailView.indexOfChild(content);
                detailView.addView(audioView, index, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                break;
        }
    }

    /**
     * Event fired when the play button is clicked.
     */
    private void onPlayClick() {
        // Clicks do nothing until the service is bound and the item has a media link.
        if (_mediaService == null || _linkUri == null) {
            return;
        }
        // showPlaying sets the selected state and showStopped clears it, so selected means this
        // item is playing or buffering.
        if (_playButton.isSelected()) {
            MediaService.pause(getActivity());
        } else {
            if (_isMediaInitialized) {
                MediaService.resume(getActivity());
            } else {
                // A fresh start resumes from the last position seen. For example, if updateTime
                // last read 45000 before a STOPPED broadcast, _restartPosition becomes 45000 and
                // the next PLAYING broadcast seeks there.
                _isMediaInitialized = true;
                _restartPosition = _lastPosition;

                XmlTagSettings titleTag = _feature.getTitleTag();
                // HTML titles are reduced to plain text for the player. When the item has no
                // image, the feature's default image is used.
                String title = (titleTag != null && titleTag.isHtml) ? Html.fromHtml(_feedItem.getTitle()).toString() : _feedItem.getTitle();
                String imageUrl = (TextUtils.isEmpty(_feedItem.getImageLink())) ? _feature.getDefaultImage() : _feedItem.getImageLink();
                MediaService.playPodcast(getActivity(), Uri.parse(_linkUri), title, imageUrl);
                // The now-playing broadcast carries this fragment's class name and argument Bundle
                // along with the title and image.
                NowPlayingBroadcast.sendNowPlayingBroadcast(getActivity(), _feature, RssFeedItemFragment.class.getName(), this.getArguments(), title, title, imageUrl);
            }
        }
    }

    private ServiceConnection _mediaServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The local binder hands over the service object itself. checkMediaStatus then brings
            // the views in line with any playback already under way.
            MediaService.LocalBinder binder = (MediaService.LocalBinder) service;
            _mediaService = binder.getService();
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
            // A broadcast counts only when it carries this item's stream URL. Anything else,
            // including every broadcast while unbound, resets the player to stopped, so starting
            // another item's stream shows this one as stopped.
            if (_mediaService != null && _linkUri != null && _linkUri.equals(intent.getStringExtra("com.quavaren.media.STREAM_URL"))) {
                String action = intent.getAction();
                if ("com.quavaren.media.BUFFERING".equals(action)) {
                    _isMediaInitialized = true;
                    showPlaying(true);
                } else if ("com.quavaren.media.PLAYING".equals(action)) {
                    _isMediaInitialized = true;
                    // The saved position is applied once, on the first PLAYING broadcast after a
                    // fresh start, and then cleared.
                    if (_restartPosition > 0) {
                        _mediaService.seekTo(_restartPosition);
                        _restartPosition = 0;
                    }
                    showPlaying(false);
                } else if ("com.quavaren.media.PAUSED".equals(action)) {
                    showStopped();
                } else if ("com.quavaren.media.STOPPED".equals(action)) {
                    _isMediaInitialized = false;
                    showStopped();
                }
            } else {
                _isMediaInitialized = false;
                showStopped();
            }
        }
    };

    private void checkMediaStatus() {
        if (_mediaService == null || _linkUri == null) {
            return;
        }
        // The views change only when the service's original stream URL is this item's link.
        // Otherwise they keep their inflated, stopped look.
        String url = _mediaService.getOriginalStreamUrl();
        if (_linkUri.equals(url)) {
            if (_mediaService.isPlaying()) {
                _isMediaInitialized = true;
                showPlaying(_mediaService.isBuffering());
            } else {
                // A paused stream counts as loaded, so the next click resumes it and the time is
                // shown; an idle or stopped stream leaves the flag false.
                _isMediaInitialized = _mediaService.isPaused();
                showStopped();
                if (_isMediaInitialized) {
                    updateTime();
                }
            }
        }
    }

    /**
     * While buffering, the spinner shows and no updates are posted. Once playing, the updater
     * starts and the spinner hides.
     */
    private void showPlaying(boolean buffering) {
        _playButton.setSelected(true);
        if (buffering) {
            _progress.setVisibility(View.VISIBLE);
        } else {
            _handler.post(_playerUpdater);
            _progress.setVisibility(View.INVISIBLE);
        }
    }

    private void showStopped() {
        // Stopping the updater leaves the seek bar and time at their last values.
        _handler.removeCallbacks(_playerUpdater);
        _playButton.setSelected(false);
        _progress.setVisibility(View.INVISIBLE);
    }

    private final Handler _handler = new Handler();
    private final Runnable _playerUpdater = new Runnable() {
        public void run() {
            // Dropping any pending run first keeps a single chain, even when showPlaying posts
            // again while one is already scheduled, so the tick stays at one per 1000 ms.
            _handler.removeCallbacks(this);

            updateTime();

            _handler.postDelayed(this, 1000);
        }
    };

    private void updateTime() {
        // Skipped for non-audio items, where the seek bar was never created, and before the
        // service is bound.
        if (_mediaService == null || _seekBar == null) {
            return;
        }
        int position = _mediaService.getCurrentPosition();
        _lastPosition = position;
        int duration = _mediaService.getDuration();
        // A zero duration would divide by zero, so nothing updates until it is known. For example,
        // position 30000 of 120000 gives progress 250 and passes 90000 remaining to formatTime;
        // the max keeps a position past the end from showing a negative time.
        if (duration > 0) {
            long pos = 1000L * position / duration;
            _seekBar.setProgress((int) pos);

            _time.setText(Formats.formatTime(Math.max(duration - position, 0)));
        }
    }

    private static void initializeTextView(TextView textView, XmlTagSettings tag, String text, int foreColor) {
        // The view is hidden when the feature has no tag or the tag is not shown in content. Null
        // text shows as empty, and the text is rendered as HTML when the tag says so.
        if (tag == null || !tag.isInContent) {
            textView.setVisibility(View.GONE);
        } else {
            if (text == null) {
                text = "";
            }

            textView.setText((tag.isHtml) ? Html.fromHtml(text) : text);
            textView.setTextColor(foreColor);
        }
    }

    @SuppressWarnings("deprecation")
    private static String normalizeMimeType(String type) {
        // API 16 and later use the platform method. Older versions apply the same steps here, so "
        // Audio/MPEG; charset=x" becomes "audio/mpeg".
        if (android.os.Build.VERSION.SDK_INT >= 16) {
            return Intent.normalizeMimeType(type);
        }

        if (type == null) {
            return null;
        }

        type = type.trim().toLowerCase(Locale.getDefault());

        final int semicolonIndex = type.indexOf(';');
        if (semicolonIndex != -1) {
            type = type.substring(0, semicolonIndex);
        }
        return type;
    }

    /**
     * Handles fullscreen requests from web content by laying the requested view over the whole
     * window and removing it on hide.
     */
    private class MyWebChromeClient extends WebChromeClient
    {
        private View _customView;
        private FullscreenLayout _fullscreenContainer;
        private CustomViewCallback _customViewCallback;
        private int _originalOrientation;

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // Only one custom view is shown at a time. A second request is dismissed at once
            // through its own callback.
            if (_customView != null) {
                callback.onCustomViewHidden();
                return;
            }

            Activity activity = getActivity();
            // The orientation is saved here and restored when the view is hidden.
            _originalOrientation = activity.getRequestedOrientation();

            FrameLayout decor = (FrameLayout) activity.getWindow().getDecorView();
            _fullscreenContainer = new FullscreenLayout(activity);
            _fullscreenContainer.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // Adding the container to the decor view lets it cover the whole window, above the
            // fragment's own layout.
            decor.addView(_fullscreenContainer, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            _customView = view;
            _customViewCallback = callback;
            activity.setRequestedOrientation(_originalOrientation);
        }

        @Override
        public void onHideCustomView() {
            if (_customView == null) {
                return;
            }

            Activity activity = getActivity();
            FrameLayout decor = (FrameLayout) activity.getWindow().getDecorView();
            decor.removeView(_fullscreenContainer);
            _customView = null;
            // The container is removed before the callback tells the WebView the custom view is
            // gone.
            _customViewCallback.onCustomViewHidden();
            activity.setRequestedOrientation(_originalOrientation);
        }
    }

    /**
     * Black backdrop for fullscreen web views. Consuming every touch keeps touches from reaching
     * the views beneath the overlay.
     */
    static private class FullscreenLayout extends FrameLayout {
        public FullscreenLayout(Context context) {
            super(context);
            setBackgroundColor(Color.BLACK);
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouchEvent(MotionEvent evt) {
            return true;
        }
    }
}

/*
 * Loads an XML feed's panels once through Volley and pages through them in a ViewPager, one image
 * or HTML panel per page, with optional dots and timed switching. onStart sends the request, and
 * onResponse or onErrorResponse filters the result and stores it in _panels. showPanels builds the
 * adapter and dots once both panels and a view exist, so it runs after whichever of the two comes
 * last. _switchRunnable advances the pager on a Handler, and scheduleSwitch restarts that timer
 * only while the fragment is resumed with more than one panel. Taps on image panels and links in
 * HTML panels go through openLink.
 */
package com.quavaren.wallaby;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.volley.VolleyErrorWithCachedResponse;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.data.FeedPanel;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureContainerFragment;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.quavaren.wallaby.feature.XmlFeed;
import com.jacobsmedia.view.AlertDialogFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the panels of an XML feed one at a time (images or HTML), with page dots, switching to the
 * next panel every switch duration.
 */
public class XmlFeedFragment extends Fragment implements Response.Listener<List<FeedPanel>>,
        Response.ErrorListener {

    private static final String TAG = XmlFeedFragment.class.getSimpleName();

    public static XmlFeedFragment newInstance(XmlFeed feature, int contentAreaHeight) {
        XmlFeedFragment fragment = new XmlFeedFragment();
        Bundle args = new Bundle(2);
        args.putParcelable("com.quavaren.wallaby.FEATURE", feature);
        args.putInt("com.quavaren.wallaby.FULL_HEIGHT", contentAreaHeight);
        fragment.setArguments(args);
        return fragment;
    }

    private XmlFeed _feature;
    /**
     * The height used for size 3, taken from the arguments or from the parent container.
     */
    private int _fullHeight;
    private VolleyProvider _volleyProvider;
    private FeatureSupportInterface _featureSupport;
    /**
     * Non-null only while a request is in flight; onStart checks it so a second request is never
     * sent.
     */
    private Request<?> _request;
    /**
     * Null until the first answer arrives. After that, an empty list means the feed had nothing to
     * show.
     */
    private List<FeedPanel> _panels;

    private ViewPager _pager;
    private View _progress;
    private TextView _empty;
    private LinearLayout _dots;

    /**
     * Bound to the looper of the thread that constructs the fragment, so the switch runs on that
     * thread.
     */
    private final Handler _handler = new Handler();

    /**
     * Moves to the next panel, wrapping to the first after the last one, and schedules itself
     * again.
     */
    private final Runnable _switchRunnable = new Runnable() {
        @Override
        public void run() {
            if (_pager != null && _panels != null && _panels.size() > 1) {
                // Example with 3 panels: from position 2, (2 + 1) % 3 gives 0, back to the first
                // panel.
                _pager.setCurrentItem((_pager.getCurrentItem() + 1) % _panels.size(), true);
            }
            // scheduleSwitch removes any pending post first. The reschedule from onPageSelected
            // and this one therefore leave a single switch queued.
            scheduleSwitch();
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The hosting context must implement both VolleyProvider and FeatureSupportInterface, or
        // these casts throw ClassCastException.
        _volleyProvider = (VolleyProvider) context;
        _featureSupport = (FeatureSupportInterface) context;
        Bundle args = getArguments();
        _feature = args.getParcelable("com.quavaren.wallaby.FEATURE");
        _fullHeight = args.getInt("com.quavaren.wallaby.FULL_HEIGHT");

        if (_feature == null) {
            throw new IllegalStateException("Missing required argument com.quavaren.wallaby.FEATURE");
        }

        // As for a static image, a container's measured content height wins over the passed one.
        Fragment parent = getParentFragment();
        if (parent instanceof FeatureContainerFragment) {
            int height = ((FeatureContainerFragment) parent).getContentAreaHeight();
            if (height > 0) {
                _fullHeight = height;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_xml_feed, container, false);
        FeatureColors colors = _feature.getColors();
        view.setBackgroundColor(colors.getBackground());

        _pager = (ViewPager) view.findViewById(R.id.xmlFeedPager);
        _progress = view.findViewById(R.id.xmlFeedProgress);
        _empty = (TextView) view.findViewById(R.id.xmlFeedEmpty);
        _empty.setTextColor(colors.getForeground());

        // Size: 1 = small, 2 = medium, 3 = full content area, 4 = between; others keep the
        // layout's height.
        View frame = view.findViewById(R.id.xmlFeedFrame);
        ViewGroup.LayoutParams params = frame.getLayoutParams();
        switch (_feature.getSize()) {
            case 1:
                params.height = getResources().getDimensionPixelSize(R.dimen.feature_static_image_size_small);
                break;
            case 2:
                params.height = getResources().getDimensionPixelSize(R.dimen.feature_static_image_size_medium);
                break;
            case 3:
                // Size 3 without a known height keeps the layout's height.
                if (_fullHeight > 0) {
                    params.height = _fullHeight;
                }
                break;
            case 4:
                params.height = getResources().getDimensionPixelSize(R.dimen.feature_static_image_size_between);
                break;
        }
        frame.setLayoutParams(params);

        XmlFeed.DotLocation dotLocation = _feature.getDotLocation();
        int dotsId = 0;
        // A null or unlisted dot location leaves _dots null, so no dots are drawn.
        if (dotLocation != null) {
            switch (dotLocation) {
                case ABOVE:
                    dotsId = R.id.xmlFeedDotsAbove;
                    break;
                case TOP:
                    dotsId = R.id.xmlFeedDotsTop;
                    break;
                case BOTTOM:
                    dotsId = R.id.xmlFeedDotsBottom;
                    break;
                case BELOW:
                    dotsId = R.id.xmlFeedDotsBelow;
                    break;
                default:
                    break;
            }
        }
        _dots = dotsId != 0 ? (LinearLayout) view.findViewById(dotsId) : null;

        _pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Runs for timed switches as well, so the dots follow both kinds of change.
                updateDots(position);
                // A panel chosen by hand gets a full switch duration too.
                scheduleSwitch();
            }
        });

        // Panels that arrived while there was no view are shown as soon as a new view exists.
        if (_panels != null) {
            showPanels();
        }
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sends only when nothing has loaded and no request is pending, so loaded panels are kept
        // across stop and start.
        if (_panels == null && _request == null) {
            _request = _feature.getFeedRequest(this, this);
            _volleyProvider.getRequestQueue().add(_request);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The timer runs only while resumed: scheduleSwitch checks isResumed, and onPause removes
        // the pending switch.
        scheduleSwitch();
    }

    @Override
    public void onPause() {
        super.onPause();
        _handler.removeCallbacks(_switchRunnable);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (_request != null) {
            // A cancelled request delivers nothing, so _request is cleared here to let onStart
            // send a new one.
            _request.cancel();
            _request = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Views are dropped while _panels is kept. showPanels and updateDots see the nulls and
        // skip their work until a new view exists.
        _pager = null;
        _progress = null;
        _empty = null;
        _dots = null;
    }

    @Override
    public void onResponse(List<FeedPanel> response) {
        _request = null;
        // A limit of 0 or less shows every panel.
        int limit = _feature.getLimit();
        List<FeedPanel> panels = new ArrayList<>(response != null ? response.size() : 0);
        if (response != null) {
            for (FeedPanel panel : response) {
                // The limit counts the panels kept, not the panels read: limit 2 over panels A,
                // empty, B, C keeps A and B.
                if (limit > 0 && panels.size() >= limit) {
                    break;
                }
                // Panels with empty content have nothing to show and are left out.
                if (!TextUtils.isEmpty(panel.getContent())) {
                    panels.add(panel);
                }
            }
        }
        _panels = panels;
        showPanels();
        // Starts the timer now that panels exist, since onResume may have run before they arrived.
        scheduleSwitch();
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // VolleyErrorWithCachedResponse carries earlier data, which is shown as if it had just
        // arrived.
        if (error instanceof VolleyErrorWithCachedResponse) {
            try {
                @SuppressWarnings("unchecked")
                List<FeedPanel> cached = (List<FeedPanel>) ((VolleyErrorWithCachedResponse) error).response;
                onResponse(cached);
                return;
            } catch (ClassCastException e) {
                Log.e(TAG, "Cached data was not of the correct type: " + e.getMessage(), e);
            }
        }
        Log.e(TAG, "Error loading xml feed: " + error.getMessage(), error);
        // With nothing to show, an empty list still ends loading: the spinner hides and the empty
        // text appears.
        onResponse(new ArrayList<FeedPanel>(0));
    }

    private void showPanels() {
        // Without a view the panels wait in _panels until onCreateView calls this again.
        if (_pager == null) {
            return;
        }
        _progress.setVisibility(View.GONE);
        _empty.setVisibility(_panels.isEmpty() ? View.VISIBLE : View.GONE);
        // A new adapter each time, reading _panels whenever the pager asks.
        _pager.setAdapter(new PanelAdapter());

        if (_dots != null) {
            _dots.removeAllViews();
            // A single panel needs no dots.
            if (_panels.size() > 1) {
                // The 8 dp size in pixels: at density 2 a dot is 16 px wide with 8 px on each
                // side.
                int size = (int) (8 * getResources().getDisplayMetrics().density);
                for (int i = 0; i < _panels.size(); i++) {
                    View dot = new View(getActivity());
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
                    lp.setMargins(size / 2, 0, size / 2, 0);
                    _dots.addView(dot, lp);
                }
                _dots.setVisibility(View.VISIBLE);
                // Colours the dots right away for the page that is already current.
                updateDots(_pager.getCurrentItem());
            } else {
                _dots.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The current panel's dot is drawn in the foreground colour, the others in a translucent
     * version of it.
     */
    private void updateDots(int position) {
        if (_dots == null) {
            return;
        }
        int foreground = FeatureColors.getColorOrDefault(_feature.getColors().getForeground(), Color.BLACK);
        // Keeps the RGB and sets alpha to 0x60, about 38 percent opaque: 0xFF336699 becomes
        // 0x60336699.
        int faded = (foreground & 0x00FFFFFF) | 0x60000000;
        for (int i = 0; i < _dots.getChildCount(); i++) {
            // Each dot gets its own oval drawable, rebuilt on every page change.
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(i == position ? foreground : faded);
            _dots.getChildAt(i).setBackgroundDrawable(dot);
        }
    }

    private void scheduleSwitch() {
        // Removing first keeps at most one switch pending, however often this is called.
        _handler.removeCallbacks(_switchRunnable);
        long duration = _feature.getSwitchDuration();
        // No timer runs for a zero or negative duration, while not resumed, before panels arrive,
        // or with fewer than two panels.
        if (duration > 0 && isResumed() && _panels != null && _panels.size() > 1) {
            _handler.postDelayed(_switchRunnable, duration);
        }
    }

    /**
     * Redirect panels open their link outside the app; other links open in a web link detail.
     */
    private void openLink(FeedPanel panel, String link) {
        // Links are ignored when empty or when the fragment is detached.
        if (TextUtils.isEmpty(link) || getActivity() == null) {
            return;
        }
        if (panel.isRedirect()) {
            Intent external = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            // With no app for the link an alert is shown instead, since startActivity would throw.
            if (external.resolveActivity(getActivity().getPackageManager()) != null) {
                startActivity(external);
            } else {
                AlertDialogFragment.newInstance(R.string.screens_no_activity, false)
                        .show(getChildFragmentManager(), "alert");
            }
        } else {
            FeatureColors colors = _feature.getColors();
            // In-app links use the feature's detail display type and colours.
            _featureSupport.showFeatureContentFragment(_feature, _feature.getDetailDisplayType(),
                    WebLinkFragment.newInstance(link, colors.getBackground(), colors.getForeground()));
        }
    }

    private class PanelAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return _panels.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key, so an identity comparison
            // is enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            final FeedPanel panel = _panels.get(position);
            View view;
            // For HTML panels the content is markup; for the others it is an image url.
            if (panel.isHtml()) {
                WebView webView = new WebView(container.getContext());
                webView.setBackgroundColor(Color.TRANSPARENT);
                // Links inside the HTML open like a panel link.
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // Returning true keeps the panel's WebView from navigating; the link opens
                        // through openLink instead.
                        openLink(panel, url);
                        return true;
                    }
                });
                // The markup is loaded directly as UTF-8 HTML, with no base url.
                webView.loadDataWithBaseURL(null, panel.getContent(), "text/html", "utf-8", null);
                view = webView;
            } else {
                NetworkImageView image = new NetworkImageView(container.getContext());
                // Fill crops the image to cover the frame; otherwise the whole image fits inside
                // it.
                image.setScaleType(_feature.isScaleFill() ? ImageView.ScaleType.CENTER_CROP :
                        ImageView.ScaleType.FIT_CENTER);
                image.setImageUrl(panel.getContent(), _volleyProvider.getImageLoader());
                // Image panels without a link get no click listener.
                if (!TextUtils.isEmpty(panel.getLink())) {
                    image.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openLink(panel, panel.getLink());
                        }
                    });
                }
                view = image;
            }
            // Each page fills the pager.
            container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The page view is removed once the pager lets go of its position.
            container.removeView((View) object);
        }
    }
}

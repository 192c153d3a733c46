/*
 * Shows one audio RSS feed as a player fragment above a scroller fragment, on the feed's
 * background color. createIntent parks the item list on the application object and puts only the
 * feed and the selected index in the intent; onCreate takes the list back and clears it. App
 * configuration comes from the intent on a first start and from saved state after recreation, and
 * it decides how the toolbar, the Twitter API used for sharing and analytics are set up. Volley
 * objects come from the application and are fetched lazily wherever needed.
 */
package com.quavaren.wallaby;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.api.Api;
import com.quavaren.wallaby.api.Twitter;
import com.quavaren.wallaby.data.AppConfig;
import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.data.Shareable;
import com.quavaren.wallaby.feature.AudioRssFeed;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.util.ActionBarConfigurator;
import com.quavaren.wallaby.util.AnalyticsUtil;
import com.quavaren.wallaby.util.ShareUtil;

import java.util.ArrayList;

public class AudioFeedActivity extends AppCompatActivity implements VolleyProvider, EventTrackerInterface, ShareProvider {
    private Toolbar _toolbar;
    private ImageLoader _imageLoader;
    private RequestQueue _requestQueue;
    private SharedPreferences _sharedPreferences;
    private Twitter _twitter;
    private ShareUtil _shareUtil;

    private AnalyticsUtil _analyticsUtil;
    private AppConfig _appConfig;

    public static Intent createIntent(Context context, AudioRssFeed feature, ArrayList<FeedItem> items, int index) {
        ((WallabyApplication) context.getApplicationContext()).setAudioRssFeedItems(items);
        Intent intent = new Intent(context, AudioFeedActivity.class);
        Bundle extras = new Bundle(2);
        extras.putParcelable("com.quavaren.wallaby.Feature", feature);
        extras.putInt("com.quavaren.wallaby.SelectedIndex", index);
        intent.putExtra("com.quavaren.wallaby.Items", extras);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_audio_feed);

        _toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(_toolbar);
        Intent intent = getIntent();
        Bundle extras = intent.getBundleExtra("com.quavaren.wallaby.Items");

        // The class loader must be able to load AudioRssFeed before getParcelable can rebuild it
        // from the bundle.
        extras.setClassLoader(AudioRssFeed.class.getClassLoader());
        AudioRssFeed audioRssFeed = extras.getParcelable("com.quavaren.wallaby.Feature");

        extras.setClassLoader(FeedItem.class.getClassLoader());
        WallabyApplication application = (WallabyApplication) getApplication();
        ArrayList<FeedItem> items = application.getAudioRssFeedItems();
        // After this the application no longer holds the list; only the local variable carries it
        // on to the player fragment.
        application.setAudioRssFeedItems(null);
        int selected = extras.getInt("com.quavaren.wallaby.SelectedIndex", 0);

        // A missing feature or an empty list ends the screen with a toast. An index past the end
        // is clamped, e.g. 5 items and index 9 -> 4. A recreated screen has no list here: its
        // restored player fragment keeps the items.
        if (audioRssFeed == null || (savedInstanceState == null && (items == null || items.size() == 0))) {
            finishWithError();
            return;
        } else if (items != null && selected >= items.size()) {
            selected = items.size() - 1;
        }

        _sharedPreferences = getSharedPreferences("settings", MODE_PRIVATE);

        // Runs before configureActionBar, which passes _imageLoader to the toolbar setup.
        initializeVolley();

        // Saved state wins after recreation; on a first start the config is read from an optional
        // "APP_CONFIG" bundle in the intent, and without one _appConfig stays null and preferences
        // are used instead.
        if (savedInstanceState != null) {
            _appConfig = savedInstanceState.getParcelable("com.quavaren.wallaby.APP_CONFIG");
        } else {
            Bundle appConfigBundle = intent.getBundleExtra("com.quavaren.wallaby.APP_CONFIG");
            if (appConfigBundle != null) {
                appConfigBundle.setClassLoader(AppConfig.class.getClassLoader());
                _appConfig = appConfigBundle.getParcelable("com.quavaren.wallaby.APP_CONFIG");
            }
        }

        _analyticsUtil = new AnalyticsUtil(this, _appConfig, false);
        _analyticsUtil.initialize(_sharedPreferences, false);

        // Must run before any share request, since ShareUtil is built lazily with whatever
        // _twitter holds at that moment.
        initializeApis();
        configureActionBar();

        findViewById(R.id.audioFeedMainView).setBackgroundColor(FeatureColors.getColorOrDefault(audioRssFeed.getColors().getBackground(), Color.WHITE));

        FragmentManager fragmentManager = getSupportFragmentManager();
        // After recreation the fragment manager has already restored both fragments, so only
        // missing ones are created and added, which avoids stacking duplicates in the containers.
        AudioFeedPlayerFragment playerFragment = (AudioFeedPlayerFragment) fragmentManager.findFragmentById(R.id.audioFeedActivityPlayerContainer);
        AudioFeedScrollerFragment scrollerFragment = (AudioFeedScrollerFragment) fragmentManager.findFragmentById(R.id.AudioFeedActivityScrollerContainer);

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (playerFragment == null) {
            playerFragment = AudioFeedPlayerFragment.newInstance(audioRssFeed, items, selected, true);
            transaction.add(R.id.audioFeedActivityPlayerContainer, playerFragment);
        }

        if (scrollerFragment == null) {
            scrollerFragment = AudioFeedScrollerFragment.newInstance(audioRssFeed.getColors());
            transaction.add(R.id.AudioFeedActivityScrollerContainer, scrollerFragment);
        }

        // commitNow adds the fragments synchronously, so both exist before they are linked below;
        // the links are set on every onCreate, including after recreation.
        transaction.commitNow();
        playerFragment.setScrollerFragment(scrollerFragment);
        scrollerFragment.setPlayerFragment(playerFragment);
    }

    @Override
    protected void onResume() {
        super.onResume();
        _analyticsUtil.onResume(_sharedPreferences);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("com.quavaren.wallaby.APP_CONFIG", _appConfig);
    }

    @Override
    protected void onStop() {
        super.onStop();
        _analyticsUtil.onStop(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public RequestQueue getRequestQueue() {
        // Fetches lazily so callers get the shared queue even if they ask before onCreate reaches
        // initializeVolley.
        initializeVolley();
        return _requestQueue;
    }

    @Override
    public ImageLoader getImageLoader() {
        initializeVolley();
        return _imageLoader;
    }

    @Override
    public void shareItem(Shareable item) {
        // ShareUtil is created on the first share and then reused, so a later change to _twitter
        // does not reach it.
        if (_shareUtil == null) {
            _shareUtil = new ShareUtil(this, _twitter);
        }

        _shareUtil.shareItem(item);
    }

    @Override
    public void shareItem(Shareable item, String mimeType, ShareUtil.CustomShareHandler customShareHandler) {
        if (_shareUtil == null) {
            _shareUtil = new ShareUtil(this, _twitter);
        }

        _shareUtil.shareItem(item, mimeType, customShareHandler);
    }

    @Override
    public String getStoreUrl() {
        // Without an app config there is no store URL, and null is returned.
        if(_appConfig == null)
            return null;

        return _appConfig.getSettings().storeUrl;
    }

    @Override
    public void logEvent(EventType eventType, String... params) {
        // The guard covers events logged before onCreate creates _analyticsUtil, or after onCreate
        // ended early through finishWithError.
        if (_analyticsUtil != null) {
            _analyticsUtil.logEvent(eventType, false, params);
        }
    }

    private void finishWithError() {
        Toast.makeText(this, R.string.audio_error_initializing, Toast.LENGTH_LONG).show();
        finish();
    }

    private void initializeApis() {
        if (_appConfig == null) {
            // Without a config, the first Twitter entry among the APIs stored as JSON under "apis"
            // is used; if none is stored or none is Twitter, _twitter stays null.
            if (!_sharedPreferences.contains("apis")) {
                return;
            }
            for (Api api : Api.fromJsonString(_sharedPreferences.getString("apis", ""))) {
                if (api instanceof Twitter) {
                    _twitter = (Twitter) api;
                    break;
                }
            }
        } else {
            _twitter = _appConfig.getTwitterApi();
        }
    }

    private void configureActionBar() {
        if(_appConfig != null) {
            AppConfig.Settings settings = _appConfig.getSettings();

            ActionBarConfigurator.configureToolbar(this,_toolbar,_imageLoader,settings);
        } else {
            ActionBarConfigurator.configureToolbar(this,_toolbar,_imageLoader,_sharedPreferences);
        }
    }

    private void initializeVolley() {
        // Each object is fetched from the application once and cached; the application must
        // implement VolleyProvider or the cast fails.
        if (_requestQueue == null) {
            _requestQueue = ((VolleyProvider) getApplication()).getRequestQueue();
        }

        if(_imageLoader == null) {
            _imageLoader = ((VolleyProvider) getApplication()).getImageLoader();
        }
    }
}

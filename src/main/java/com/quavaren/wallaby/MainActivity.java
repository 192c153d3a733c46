/*
 * Hosts the app's single screen and every feature fragment placed in its main content area. A
 * configuration is shown at once from Volley's cache when one is there, and again when the network
 * copy arrives; each time the toolbar, drawer menu, banners and registration client are rebuilt.
 * Features call back into it through the support, Volley, share, event and registration interfaces
 * it implements. A now-playing bar mirrors the last broadcast received and opens that broadcast's
 * feature when tapped. The Volley queue, image loader and advertising id live in the application
 * object, which must implement VolleyProvider and AdvertisingIdInterface.
 */
package com.quavaren.wallaby;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.quavaren.registration.RegistrationClient;
import com.quavaren.registration.RegistrationFeatureProvider;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.api.Api;
import com.quavaren.wallaby.api.RegistrationApi;
import com.quavaren.wallaby.data.AppConfig;
import com.quavaren.wallaby.data.Shareable;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureContainerFragment;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.quavaren.wallaby.util.ActionBarConfigurator;
import com.quavaren.wallaby.util.AnalyticsUtil;
import com.quavaren.wallaby.util.NowPlayingBroadcast;
import com.quavaren.wallaby.util.ShareUtil;

import java.util.ArrayList;

/**
 * The launcher: loads the station config (cached first, then from the config URL), shows the home
 * feature, the menu, the banners and a now-playing bar, and hosts every feature fragment.
 */
public class MainActivity extends AppCompatActivity implements FeatureSupportInterface, VolleyProvider,
        EventTrackerInterface, ShareProvider, RegistrationFeatureProvider {

    private static final String TAG = MainActivity.class.getSimpleName();

    private Toolbar _toolbar;
    private DrawerLayout _drawer;
    private ListView _menu;
    private TextView _message;
    private TextView _nowPlaying;
    private SharedPreferences _sharedPreferences;
    private AnalyticsUtil _analyticsUtil;
    private ShareUtil _shareUtil;
    private AppConfig _appConfig;
    private RegistrationClient _registrationClient;
    /**
     * Drawer rows in order: the menu click listener maps a row position straight into this list,
     * so it must always be replaced together with the adapter, as buildMenu does.
     */
    private ArrayList<Feature> _menuItems = new ArrayList<>();
    /**
     * Null until the first broadcast arrives; until then taps on the now-playing bar do nothing.
     */
    private NowPlayingBroadcast _lastNowPlaying;

    private final NowPlayingBroadcast.NowPlayingBroadcastReceiver _nowPlayingReceiver =
            new NowPlayingBroadcast.NowPlayingBroadcastReceiver() {
        @Override
        public void onReceive(NowPlayingBroadcast broadcast) {
            _lastNowPlaying = broadcast;
            // Playing text wins over stopped text; when both are null the bar is hidden.
            String text = broadcast.getPlayingText() != null ? broadcast.getPlayingText() : broadcast.getStoppedText();
            _nowPlaying.setText(text);
            _nowPlaying.setVisibility(text != null ? View.VISIBLE : View.GONE);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        _toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(_toolbar);
        _drawer = (DrawerLayout) findViewById(R.id.drawer);
        _menu = (ListView) findViewById(R.id.menu);
        _message = (TextView) findViewById(R.id.message);
        _nowPlaying = (TextView) findViewById(R.id.nowPlaying);
        // The same settings file feeds analytics and the Google Analytics opt-out in showConfig.
        _sharedPreferences = getSharedPreferences("settings", MODE_PRIVATE);
        _analyticsUtil = new AnalyticsUtil(this);

        _toolbar.setNavigationIcon(R.drawable.ic_menu);
        _toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _drawer.openDrawer(Gravity.START);
            }
        });
        _menu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                _drawer.closeDrawers();
                Feature feature = _menuItems.get(position);
                logEvent(EventType.MENU_CLICK, feature.getName());
                feature.onSelected(MainActivity.this, MainActivity.this);
            }
        });
        _nowPlaying.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_lastNowPlaying != null) {
                    showFeatureFragment(_lastNowPlaying.getFeature(), _lastNowPlaying.createFragment());
                }
            }
        });
        // Registered before the config loads and unregistered only in onDestroy, so the bar keeps
        // following playback while the activity is stopped.
        NowPlayingBroadcast.registerNowPlayingBroadcastReceiver(this, _nowPlayingReceiver);

        // Started before the config loads so the id may already be stored in the application when
        // analytics or features ask for it; a failure just leaves it unset.
        new AdvertisingIdTask().execute();
        loadConfig();
    }

    @Override
    protected void onResume() {
        super.onResume();
        _analyticsUtil.onResume(_sharedPreferences);
    }

    @Override
    protected void onStop() {
        super.onStop();
        _analyticsUtil.onStop(false);
    }

    @Override
    protected void onDestroy() {
        NowPlayingBroadcast.unregisterNowPlayingBroadcastReceiver(this, _nowPlayingReceiver);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.mainContent);
        // Back first unwinds the detail screens a feature container stacked in its own child
        // manager; only when that stack is empty does the activity's own back handling apply.
        if (current instanceof FeatureContainerFragment
                && current.getChildFragmentManager().getBackStackEntryCount() > 0) {
            current.getChildFragmentManager().popBackStack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The config can thus be shown twice, the cached copy first and the network copy after;
     * showConfig tells the two apart by whether _appConfig was already set.
     */
    private void loadConfig() {
        RequestQueue queue = getRequestQueue();
        AppConfig.AppConfigRequest request = new AppConfig.AppConfigRequest(getString(R.string.config_url), null,
                new Response.Listener<AppConfig>() {
                    @Override
                    public void onResponse(AppConfig response) {
                        showConfig(response);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "Config failed to load", error);
                        // An error after a cached config was shown keeps the cached screen and
                        // shows no message.
                        if (_appConfig == null) {
                            _message.setText(R.string.config_error);
                            _message.setVisibility(View.VISIBLE);
                        }
                    }
                });
        // The cache is read on this thread, so it is initialised here rather than waiting for
        // Volley's cache thread.
        queue.getCache().initialize();
        AppConfig cached = request.loadFromCache(queue.getCache());
        if (cached != null) {
            showConfig(cached);
        }
        queue.add(request);
    }

    private void showConfig(AppConfig config) {
        // True only for the first config of this activity; on a later call the screen the user is
        // on is left in place unless the content area is empty.
        boolean first = _appConfig == null;
        _appConfig = config;
        _message.setVisibility(View.GONE);
        // The API list is kept as JSON under "apis" in the settings file, so it is there on later
        // starts as well.
        _sharedPreferences.edit().putString("apis", Api.toJsonString(config.getApis())).apply();
        // Screens in other activities (audio feed, video) take the config from this extra.
        Bundle configBundle = new Bundle(1);
        configBundle.putParcelable("com.quavaren.wallaby.APP_CONFIG", config);
        getIntent().putExtra("com.quavaren.wallaby.APP_CONFIG", configBundle);

        RegistrationApi registrationApi = config.getRegistrationApi();
        // A client exists only when both the registration API and the registration feature are
        // configured; otherwise it is null, and filterFeatures is given null.
        _registrationClient = registrationApi != null && config.getRegistrationFeature() != null
                ? registrationApi.getClient(this, this, config.getRegistrationFeature()) : null;
        // Must run before buildMenu and showBanners so both see only the features allowed for the
        // current registration state.
        config.filterFeatures(_registrationClient);

        // Analytics keeps no opt-out of its own across starts: the user's choice is applied anew.
        com.google.android.gms.analytics.GoogleAnalytics.getInstance(this).setAppOptOut(
                !com.quavaren.wallaby.api.GoogleAnalytics.isGoogleAnalyticsEnabled(_sharedPreferences));
        _analyticsUtil.setAppConfig(config, false);
        _analyticsUtil.initialize(_sharedPreferences, true);
        ActionBarConfigurator.configureToolbar(this, _toolbar, getImageLoader(), config.getSettings());
        buildMenu();
        showBanners();

        // Launch choice, in order: a deep link's last path segment picks a feature; else, on the
        // first config only, the registration screen if the client asks for it; else the home
        // feature. The intent's data stays set, so a deep link is followed for the cached config
        // and again for the network one.
        Uri link = getIntent().getData();
        Feature linked = link != null ? config.getFeatureForLink(link.getLastPathSegment()) : null;
        if (linked != null) {
            linked.onSelected(this, this);
        } else if (first && _registrationClient != null && _registrationClient.shouldShowOnLaunch()) {
            showFeatureFragment(config.getRegistrationFeature(), _registrationClient.getLaunchFragment());
        } else if (first || getSupportFragmentManager().findFragmentById(R.id.mainContent) == null) {
            Feature home = config.getHomeFeature();
            if (home != null) {
                home.onSelected(this, this);
            }
        }
    }

    private void buildMenu() {
        // Taken from the config after filtering, so after onRegistrationChanged rows may appear or
        // vanish.
        _menuItems = _appConfig.getMenuItems();
        ArrayList<String> names = new ArrayList<>(_menuItems.size());
        for (Feature f : _menuItems) {
            names.add(f.getName());
        }
        _menu.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
    }

    private void showBanners() {
        // Only top-level features (parent 0) can be banners; any other display type maps to
        // container 0 and gets no fragment.
        for (Feature f : _appConfig.getFeaturesWithParent(0)) {
            int container = f.getDisplayType() == Feature.DisplayType.TOP_BANNER ? R.id.topBanner
                    : f.getDisplayType() == Feature.DisplayType.BOTTOM_BANNER ? R.id.bottomBanner : 0;
            Fragment fragment = container != 0 ? f.fragmentForContainer(this, this, false) : null;
            if (fragment != null) {
                // replace, so showing a second config swaps each banner instead of stacking
                // another.
                getSupportFragmentManager().beginTransaction().replace(container, fragment).commitAllowingStateLoss();
            }
        }
    }

    @Override
    public void onRegistrationChanged() {
        // The user signed in or out: the features are filtered again for the new level.
        if (_appConfig != null) {
            // Only the menu is rebuilt here; banners and the current screen stay as they are.
            _appConfig.filterFeatures(_registrationClient);
            buildMenu();
        }
    }

    @Override
    public void showFeatureFragment(Feature feature, Fragment fragment) {
        // A null fragment is ignored, so callers may pass whatever a feature returns.
        if (fragment == null) {
            return;
        }
        FragmentManager fm = getSupportFragmentManager();
        // Clears every back stack entry so a newly chosen top-level feature does not return to the
        // previous feature's details on back; commitAllowingStateLoss lets this run from network
        // callbacks that arrive after the state was saved.
        fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fm.beginTransaction().replace(R.id.mainContent, fragment).commitAllowingStateLoss();
        if (feature != null) {
            _toolbar.setTitle(feature.getName());
        }
    }

    @Override
    public void showFeatureContentFragment(Feature feature, Feature.DetailDisplayType displayType, Fragment fragment) {
        if (fragment == null) {
            return;
        }
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.mainContent);
        // A feature container keeps details in its own child stack, which onBackPressed pops;
        // otherwise the detail replaces the content with a back stack entry so back returns to it.
        if (current instanceof FeatureContainerFragment) {
            ((FeatureContainerFragment) current).showFeatureContentFragment(fragment, displayType);
        } else {
            getSupportFragmentManager().beginTransaction().addToBackStack(null)
                    .replace(R.id.mainContent, fragment).commitAllowingStateLoss();
        }
    }

    @Override
    public void showFeatureDialogFragment(Feature feature, DialogFragment fragment) {
        fragment.show(getSupportFragmentManager(), feature != null ? feature.getName() : null);
    }

    @Override
    public ArrayList<Feature> getFeaturesWithParent(int parentId) {
        // Before a config arrives, callers get an empty list rather than null.
        return _appConfig != null ? _appConfig.getFeaturesWithParent(parentId) : new ArrayList<Feature>(0);
    }

    @Override
    public int getContentAreaHeight() {
        // Gives 0 until the content view has been laid out.
        return findViewById(R.id.mainContent).getHeight();
    }

    @Override
    public RegistrationClient getRegistrationClient() {
        return _registrationClient;
    }

    @Override
    public Api getApiOfType(Api.ApiType type) {
        return _appConfig != null ? _appConfig.getApiOfType(type) : null;
    }

    @Override
    public String getAdvertisingId(boolean respectLimitAdTracking) {
        // Throws ClassCastException if the application does not implement AdvertisingIdInterface;
        // AdvertisingIdTask stores the id there.
        return ((AdvertisingIdInterface) getApplication()).getAdvertisingId(respectLimitAdTracking);
    }

    public AppConfig getAppConfig() {
        return _appConfig;
    }

    @Override
    public RequestQueue getRequestQueue() {
        return ((VolleyProvider) getApplication()).getRequestQueue();
    }

    @Override
    public ImageLoader getImageLoader() {
        return ((VolleyProvider) getApplication()).getImageLoader();
    }

    @Override
    public void logEvent(EventType eventType, String... params) {
        _analyticsUtil.logEvent(eventType, false, params);
    }

    @Override
    public void shareItem(Shareable item) {
        getShareUtil().shareItem(item);
    }

    @Override
    public void shareItem(Shareable item, String mimeType, ShareUtil.CustomShareHandler customShareHandler) {
        getShareUtil().shareItem(item, mimeType, customShareHandler);
    }

    @Override
    public String getStoreUrl() {
        return _appConfig != null ? _appConfig.getSettings().storeUrl : null;
    }

    private ShareUtil getShareUtil() {
        // Created on the first share with the Twitter API of the config current at that moment;
        // later configs do not replace it.
        if (_shareUtil == null) {
            _shareUtil = new ShareUtil(this, _appConfig != null ? _appConfig.getTwitterApi() : null);
        }
        return _shareUtil;
    }

    /**
     * The advertising id must be read off the main thread.
     */
    private class AdvertisingIdTask extends AsyncTask<Void, Void, AdvertisingIdClient.Info> {
        @Override
        protected AdvertisingIdClient.Info doInBackground(Void... params) {
            try {
                // Any exception is logged and turned into null, so onPostExecute stores nothing.
                return AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());
            } catch (Exception e) {
                Log.w(TAG, "No advertising id", e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(AdvertisingIdClient.Info info) {
            // Runs on the main thread; with no info the application's stored value is left as it
            // was.
            if (info != null) {
                ((AdvertisingIdInterface) getApplication()).setAdvertisingIdInfo(info);
            }
        }
    }
}

/*
 * Shows one fragment in a screen of its own and serves as that fragment's host. createIntent names
 * the fragment class and its arguments, and it carries forward any app config bundle from the
 * starting activity. onCreate unpacks that config and sets up the toolbar from it, or from the
 * "settings" preferences when there is no config. It then starts analytics and adds the fragment
 * on first creation only. The interface methods give hosted fragments what they need: feature
 * fragments replace the content area, APIs come from the config or from JSON in the preferences,
 * and Volley and the advertising id come from the Application, which must implement those
 * interfaces or the casts throw.
 */
package com.quavaren.wallaby;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.quavaren.registration.RegistrationClient;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.api.Api;
import com.quavaren.wallaby.api.Twitter;
import com.quavaren.wallaby.data.AppConfig;
import com.quavaren.wallaby.data.Shareable;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.quavaren.wallaby.util.ActionBarConfigurator;
import com.quavaren.wallaby.util.AnalyticsUtil;
import com.quavaren.wallaby.util.ShareUtil;

import java.util.ArrayList;

/**
 * Hosts one fragment, instantiated by class name with the given arguments, on a screen of its own.
 * The app config travels along as in AudioFeedActivity, when the starting activity has one.
 */
public class FragmentContainerActivity extends AppCompatActivity implements FeatureSupportInterface,
        VolleyProvider, ShareProvider, EventTrackerInterface {

    private static final String EXTRA_FRAGMENT_CLASS = "com.quavaren.wallaby.FRAGMENT_CLASS";
    private static final String EXTRA_FRAGMENT_ARGUMENTS = "com.quavaren.wallaby.FRAGMENT_ARGUMENTS";
    static final String EXTRA_APP_CONFIG = "com.quavaren.wallaby.APP_CONFIG";

    private SharedPreferences _sharedPreferences;
    private AppConfig _appConfig;
    private AnalyticsUtil _analyticsUtil;
    private ShareUtil _shareUtil;

    /**
     * The config is copied only when the context is an Activity. An intent built from an
     * application or service context starts a screen that falls back to the shared preferences for
     * its toolbar and APIs.
     */
    public static Intent createIntent(Context context, String fragmentClass, Bundle args) {
        Intent intent = new Intent(context, FragmentContainerActivity.class);
        intent.putExtra(EXTRA_FRAGMENT_CLASS, fragmentClass);
        intent.putExtra(EXTRA_FRAGMENT_ARGUMENTS, args);
        if (context instanceof Activity) {
            copyAppConfig((Activity) context, intent);
        }
        return intent;
    }

    /**
     * Passes the app config extra (a Bundle holding the AppConfig under the same key) of the
     * activity's own intent on to an intent it starts, for AudioFeedActivity, VideoActivity and
     * this activity.
     */
    static void copyAppConfig(Activity activity, Intent intent) {
        // A null activity, or one with no config extra, leaves the outgoing intent unchanged, so
        // the receiver sees no config rather than an empty bundle.
        Intent own = activity != null ? activity.getIntent() : null;
        Bundle appConfig = own != null ? own.getBundleExtra(EXTRA_APP_CONFIG) : null;
        if (appConfig != null) {
            intent.putExtra(EXTRA_APP_CONFIG, appConfig);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_container);
        // Assigned first because getApiOfType and the analytics setup below both read
        // _sharedPreferences.
        _sharedPreferences = getSharedPreferences("settings", MODE_PRIVATE);

        Bundle appConfigBundle = getIntent().getBundleExtra(EXTRA_APP_CONFIG);
        if (appConfigBundle != null) {
            // The Bundle must be given the app's class loader before the Parcelable AppConfig can
            // be unmarshalled from it.
            appConfigBundle.setClassLoader(AppConfig.class.getClassLoader());
            _appConfig = appConfigBundle.getParcelable(EXTRA_APP_CONFIG);
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.fragmentContainerToolbar);
        setSupportActionBar(toolbar);
        if (_appConfig != null) {
            ActionBarConfigurator.configureToolbar(this, toolbar, getImageLoader(), _appConfig.getSettings());
        } else {
            ActionBarConfigurator.configureToolbar(this, toolbar, getImageLoader(), _sharedPreferences);
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Analytics is created here, before any onResume or onStop, which both use it without a
        // null check.
        _analyticsUtil = new AnalyticsUtil(this, _appConfig, false);
        _analyticsUtil.initialize(_sharedPreferences, false);

        // A recreated activity gets its fragment back from the FragmentManager.
        if (savedInstanceState == null) {
            // Fragment.instantiate needs a public no-argument constructor on the named class and
            // throws if the class can't be found or created.
            Fragment fragment = Fragment.instantiate(this, getIntent().getStringExtra(EXTRA_FRAGMENT_CLASS),
                    getIntent().getBundleExtra(EXTRA_FRAGMENT_ARGUMENTS));
            getSupportFragmentManager().beginTransaction().add(R.id.fragmentContainerContent, fragment).commit();
        }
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
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up finishes the activity rather than navigating to a parent, so the user returns to
            // whichever screen started it.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void showFeatureFragment(Feature feature, Fragment fragment) {
        if (fragment != null) {
            // No back stack entry is added, so Back after this replacement leaves the activity
            // instead of restoring the previous fragment; commitAllowingStateLoss keeps a late
            // call after onSaveInstanceState from throwing, at the risk of the change being lost.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragmentContainerContent, fragment).commitAllowingStateLoss();
        }
    }

    @Override
    public void showFeatureContentFragment(Feature feature, Feature.DetailDisplayType displayType, Fragment fragment) {
        if (fragment != null) {
            // Unlike showFeatureFragment, this goes on the back stack, so Back pops the detail and
            // returns to the fragment it replaced.
            getSupportFragmentManager().beginTransaction().addToBackStack(null)
                    .replace(R.id.fragmentContainerContent, fragment).commitAllowingStateLoss();
        }
    }

    @Override
    public void showFeatureDialogFragment(Feature feature, DialogFragment fragment) {
        fragment.show(getSupportFragmentManager(), "dialog");
    }

    @Override
    public ArrayList<Feature> getFeaturesWithParent(int parentId) {
        // Without a config there are no child features, so callers get an empty list rather than
        // null.
        return _appConfig != null ? _appConfig.getFeaturesWithParent(parentId) : new ArrayList<Feature>(0);
    }

    @Override
    public int getContentAreaHeight() {
        // Reads the measured height of the container, which is 0 until the first layout pass.
        return findViewById(R.id.fragmentContainerContent).getHeight();
    }

    @Override
    public RegistrationClient getRegistrationClient() {
        return null;
    }

    @Override
    public Api getApiOfType(Api.ApiType type) {
        if (_appConfig != null) {
            return _appConfig.getApiOfType(type);
        }
        // Without a config, the "apis" preference is parsed on every call and the first API of the
        // requested type is returned, for example the first TWITTER entry when several are stored;
        // null when there is none.
        if (_sharedPreferences.contains("apis")) {
            for (Api api : Api.fromJsonString(_sharedPreferences.getString("apis", ""))) {
                if (api.getType() == type) {
                    return api;
                }
            }
        }
        return null;
    }

    @Override
    public String getAdvertisingId(boolean respectLimitAdTracking) {
        return ((AdvertisingIdInterface) getApplication()).getAdvertisingId(respectLimitAdTracking);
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
    public void shareItem(Shareable item) {
        getShareUtil().shareItem(item);
    }

    @Override
    public void shareItem(Shareable item, String customLabel, ShareUtil.CustomShareHandler customShareHandler) {
        getShareUtil().shareItem(item, customLabel, customShareHandler);
    }

    @Override
    public String getStoreUrl() {
        return _appConfig != null ? _appConfig.getSettings().storeUrl : null;
    }

    @Override
    public void logEvent(EventType eventType, String... params) {
        // Events logged before onCreate has created the analytics helper are dropped.
        if (_analyticsUtil != null) {
            _analyticsUtil.logEvent(eventType, false, params);
        }
    }

    private ShareUtil getShareUtil() {
        // Created on first share and then reused, so the Twitter API is looked up once; it may be
        // null when no Twitter API is configured.
        if (_shareUtil == null) {
            _shareUtil = new ShareUtil(this, (Twitter) getApiOfType(Api.ApiType.TWITTER));
        }
        return _shareUtil;
    }
}

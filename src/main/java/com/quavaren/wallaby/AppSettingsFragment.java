/*
 * Builds the settings screen at runtime as rows in one vertical list: switches for push, autoplay,
 * autostart, saving the last stream and analytics, then a radio group for stream quality. Each
 * control starts from the value in the private "settings" preferences and writes back on change;
 * the autoplay switches also broadcast the change through the application. Push appears only when
 * the application offers a provider other than NONE, and each analytics switch only when the host
 * supplies that API. Rows can only be added while the list view exists, between onCreateView and
 * onDestroyView.
 */
package com.quavaren.wallaby;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.quavaren.wallaby.api.Api;
import com.quavaren.wallaby.api.GoogleAnalytics;
import com.quavaren.wallaby.api.Localytics;
import com.quavaren.wallaby.feature.AppSettings;
import com.quavaren.wallaby.feature.AudioPlayer;
import com.quavaren.wallaby.feature.AudioRssFeed;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.quavaren.wallaby.feature.VideoRssFeed;

/**
 * The app settings screen: one switch per user setting, each stored in the "settings" preferences
 * where the screens that use it read it, and the stream quality choice. Push and the analytics
 * switches appear only when that service is set up.
 */
public class AppSettingsFragment extends Fragment {

    /**
     * Preference keys read here with a default of true, so a setting the user never touched shows
     * as on.
     */
    private static final String ALLOW_AUTOSTART = "com.quavaren.wallaby.ALLOW_AUTOSTART";
    private static final String SAVE_LAST_STREAM = "com.quavaren.wallaby.SAVE_LAST_STREAM";

    /**
     * The feature goes into the arguments so it is still there when the system recreates the
     * fragment.
     */
    public static AppSettingsFragment newInstance(AppSettings feature) {
        AppSettingsFragment fragment = new AppSettingsFragment();
        Bundle args = new Bundle(1);
        args.putParcelable("com.quavaren.wallaby.FEATURE", feature);
        fragment.setArguments(args);
        return fragment;
    }

    private AppSettings _feature;
    private SharedPreferences _preferences;
    private FeatureSupportInterface _featureSupport;
    private LinearLayout _list;
    private FeatureColors _colors;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement FeatureSupportInterface leaves this null, which hides
        // both analytics switches.
        _featureSupport = context instanceof FeatureSupportInterface ? (FeatureSupportInterface) context : null;
        _preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        _feature = getArguments().getParcelable("com.quavaren.wallaby.FEATURE");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_app_settings, container, false);
        // Set before any row is added, because addSwitch and addStreamQuality both read it.
        _colors = _feature.getColors();
        view.setBackgroundColor(_colors.getBackground());
        _list = (LinearLayout) view.findViewById(R.id.appSettingsList);

        final Context context = getActivity();
        // The listeners below use the application context, which outlives this activity, for
        // broadcasts and for the analytics setting.
        final Context application = context.getApplicationContext();

        // Push is offered only when the application implements PushManagerInterface and has a
        // provider chosen; the switch writes straight through to the application.
        if (application instanceof PushManagerInterface
                && ((PushManagerInterface) application).getPushMessagingProvider() != PushProvider.NONE) {
            final PushManagerInterface push = (PushManagerInterface) application;
            addSwitch(R.string.feature_app_settings_push, push.isPushMessagingEnabled(),
                    new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            push.setPushMessagingEnabled(isChecked);
                        }
                    });
        }

        // Rows appear in the order they are added. The autoplay switches save the value first and
        // then broadcast it, so receivers of the broadcast learn the new value.
        addSwitch(R.string.feature_app_settings_audio_autoplay, AudioRssFeed.isAudioAutoPlayEnabled(_preferences),
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        AudioRssFeed.setAudioAutoPlayEnabled(_preferences, isChecked);
                        AppSettings.broadcastSettingChange(application, AppSettings.SettingType.AUTOPLAY_AUDIO, isChecked);
                    }
                });

        addSwitch(R.string.feature_app_settings_video_autoplay, VideoRssFeed.isVideoAutoPlayEnabled(_preferences),
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        VideoRssFeed.setVideoAutoPlayEnabled(_preferences, isChecked);
                        AppSettings.broadcastSettingChange(application, AppSettings.SettingType.AUTOPLAY_VIDEO, isChecked);
                    }
                });

        // These two only store the value under their key; code that reads ALLOW_AUTOSTART or
        // SAVE_LAST_STREAM sees it on its next read.
        addSwitch(R.string.feature_app_settings_autostart, _preferences.getBoolean(ALLOW_AUTOSTART, true),
                new PreferenceListener(ALLOW_AUTOSTART));
        addSwitch(R.string.feature_app_settings_save_last_stream, _preferences.getBoolean(SAVE_LAST_STREAM, true),
                new PreferenceListener(SAVE_LAST_STREAM));

        // Each analytics switch needs the host to return an API of that type.
        if (isApiConfigured(Api.ApiType.GOOGLE_ANALYTICS)) {
            addSwitch(R.string.feature_app_settings_analytics, GoogleAnalytics.isGoogleAnalyticsEnabled(_preferences),
                    new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            GoogleAnalytics.setGoogleAnalyticsEnabled(application, _preferences, isChecked);
                        }
                    });
        }

        if (isApiConfigured(Api.ApiType.LOCALYTICS)) {
            addSwitch(R.string.feature_app_settings_localytics_push, Localytics.isLocalyticsPushEnabled(_preferences),
                    new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            Localytics.setLocalyticsPushEnabled(_preferences, isChecked);
                        }
                    });
        }

        addStreamQuality();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropped so the fragment does not keep the old view; no row may be added after this.
        _list = null;
    }

    private boolean isApiConfigured(Api.ApiType type) {
        // False when the host gave no FeatureSupportInterface.
        return _featureSupport != null && _featureSupport.getApiOfType(type) != null;
    }

    private void addSwitch(int label, boolean checked, CompoundButton.OnCheckedChangeListener listener) {
        SwitchCompat row = new SwitchCompat(getActivity());
        row.setText(label);
        row.setTextColor(_colors.getForeground());
        // The switch is checked before the listener is set, so the starting value does not fire it
        // and cause a write or broadcast.
        row.setChecked(checked);
        row.setOnCheckedChangeListener(listener);
        int padding = getResources().getDimensionPixelSize(R.dimen.feature_app_settings_padding);
        row.setPadding(padding, padding, padding, padding);
        _list.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private void addStreamQuality() {
        int padding = getResources().getDimensionPixelSize(R.dimen.feature_app_settings_padding);
        TextView title = new TextView(getActivity());
        title.setText(R.string.feature_app_settings_stream_quality);
        title.setTextColor(_colors.getHeader());
        title.setPadding(padding, padding, padding, 0);
        _list.addView(title);

        RadioGroup group = new RadioGroup(getActivity());
        group.setPadding(padding, 0, padding, padding);
        // labels[i] is the text for qualities[i], so this array must list one label per
        // StreamQuality constant, in declaration order.
        int[] labels = new int[] { R.string.feature_app_settings_quality_auto,
                R.string.feature_app_settings_quality_high, R.string.feature_app_settings_quality_low };
        final AudioPlayer.StreamQuality[] qualities = AudioPlayer.StreamQuality.values();
        AudioPlayer.StreamQuality current = AudioPlayer.getStreamQuality(_preferences);
        for (int i = 0; i < qualities.length; i++) {
            RadioButton button = new RadioButton(getActivity());
            // Ids 1..n are local to the group; they only tell the buttons apart.
            button.setId(i + 1);
            button.setText(labels[i]);
            button.setTextColor(_colors.getForeground());
            group.addView(button);
            if (qualities[i] == current) {
                // Checked before the group listener is set, so showing the stored quality writes
                // nothing.
                group.check(button.getId());
            }
        }
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Ids map back to positions: id 2 stores qualities[1]. Ids outside 1..n, such as
                // -1 when the group is cleared, are ignored.
                if (checkedId >= 1 && checkedId <= qualities.length) {
                    AudioPlayer.setStreamQuality(_preferences, qualities[checkedId - 1]);
                }
            }
        });
        _list.addView(group);
    }

    private class PreferenceListener implements CompoundButton.OnCheckedChangeListener {
        /**
         * The key this switch writes; one listener class serves every plain boolean preference.
         */
        private final String _key;

        PreferenceListener(String key) {
            _key = key;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background.
            _preferences.edit().putBoolean(_key, isChecked).apply();
        }
    }
}

/*
 * Opens the settings screen and lets screens announce and hear changes to the audio and video
 * autoplay settings. Each setting has its own local broadcast action, formed from a fixed prefix
 * followed by the enum name. A receiver registered for one setting therefore never sees the other.
 * The sender, the registration and the value reader must all build the action the same way.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.AppSettingsFragment;

import java.util.List;

/**
 * The app's settings screen. Screens that show a setting of their own (audio and video autoplay)
 * tell each other about changes through a local broadcast per setting.
 */
@SuppressLint("ParcelCreator")
public class AppSettings extends Feature {

    public enum SettingType { AUTOPLAY_AUDIO, AUTOPLAY_VIDEO }

    private static final String ACTION_SETTING_CHANGED = "com.quavaren.wallaby.SETTING_CHANGED.";
    private static final String EXTRA_SETTING_VALUE = "com.quavaren.wallaby.SETTING_VALUE";

    public static void broadcastSettingChange(Context context, SettingType type, boolean value) {
        // For AUTOPLAY_VIDEO the action is the prefix with "AUTOPLAY_VIDEO" appended; only
        // receivers registered for that setting get it.
        Intent intent = new Intent(ACTION_SETTING_CHANGED + type.name());
        intent.putExtra(EXTRA_SETTING_VALUE, value);
        // LocalBroadcastManager delivers the intent only to receivers registered with it inside
        // this app's process.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * The receiver gets only changes of this setting. Callers unregister it through
     * LocalBroadcastManager themselves.
     */
    public static void registerSettingChangeReceiverForSetting(Context context, SettingType type, BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver,
                new IntentFilter(ACTION_SETTING_CHANGED + type.name()));
    }

    /**
     * @return the new value, or null when the intent is not a change of this setting
     */
    public static Boolean getBooleanBroadcastValueForSetting(SettingType type, Intent intent) {
        // The action must match this setting and the extra must be present. Because of the extra
        // check, a broadcast without a value gives null rather than the default false, so callers
        // must test for null before unboxing.
        if (intent != null && (ACTION_SETTING_CHANGED + type.name()).equals(intent.getAction())
                && intent.hasExtra(EXTRA_SETTING_VALUE)) {
            return intent.getBooleanExtra(EXTRA_SETTING_VALUE, false);
        }
        return null;
    }

    public AppSettings(int id, String name, DisplayType displayType, String image, List<String> deepLinks,
            String userLevel, int order, DetailDisplayType detailDisplayType, int parent, JsonObject settings) {
        super(id, name, FeatureType.APP_SETTINGS, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);
    }

    @Override
    public void onSelected(Context context, FeatureSupportInterface fsi) {
        // With an external detail display nothing is shown and the error is only logged.
        if (_detailDisplayType != DetailDisplayType.EXTERNAL) {
            fsi.showFeatureFragment(this, AppSettingsFragment.newInstance(this));
        } else {
            Log.e(AppSettings.class.getSimpleName(), "App Settings Feature cannot be used with external detail display type.");
        }
    }

    @Override
    public Fragment fragmentForContainer(Context context, FeatureSupportInterface fsi, boolean isInScroller) {
        return AppSettingsFragment.newInstance(this);
    }
}

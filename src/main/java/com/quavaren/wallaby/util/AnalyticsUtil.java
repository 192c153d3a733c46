/*
 * Sends the app's usage events to Localytics, Quantcast and Google Analytics, and starts a Splunk
 * Mint session, each only when the current AppConfig lists that service. setAppConfig reads the
 * config: it starts the Quantcast activity, creates the Google Analytics tracker and starts Mint.
 * initialize, which onResume also calls, decides whether Localytics is in use and opens its
 * session, and onStop closes the Quantcast activity and the Localytics session. logEvent sends one
 * event to each service that is switched on. A private method per service turns the event type and
 * its position-based labels into that service's names, attributes or labels, built from string
 * resources. All of this runs on instance fields, so a service that has not yet been set up by
 * setAppConfig or initialize receives no events.
 */
package com.quavaren.wallaby.util;

import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.quavaren.wallaby.EventTrackerInterface;
import com.quavaren.wallaby.R;
import com.quavaren.wallaby.api.Api;
import com.quavaren.wallaby.api.GoogleAnalytics;
import com.quavaren.wallaby.api.Localytics;
import com.quavaren.wallaby.api.Quantcast;
import com.quavaren.wallaby.api.SplunkMint;
import com.quavaren.wallaby.data.AppConfig;
import com.localytics.android.MessagingListenerAdapter;
import com.localytics.android.PushCampaign;
import com.quantcast.measurement.service.QuantcastClient;
import com.splunk.mint.Mint;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AnalyticsUtil {
    /**
     * Null when the instance was built for a Service, and every Localytics call that needs an
     * Activity checks it first.
     */
    private final FragmentActivity _activity;
    /**
     * The Service or the Activity passed in, used to load string resources and to start the
     * Quantcast, Google Analytics and Mint clients.
     */
    private final Context _context;
    /**
     * Quantcast settings from the config, or null when none were found. Every Quantcast call is
     * gated on this field being non-null, and buildQuantcastLabels reads it without checking.
     */
    private Quantcast _quantcast;
    /**
     * Set true by initialize when the config has a Localytics entry, or when only push is
     * available. Once true it is never reset, so later initialize calls skip integration and only
     * reopen the session.
     */
    private boolean _localytics = false;
    /**
     * True only when the config has a Localytics entry. In push-only mode it stays false, so
     * sessions are opened but no events are tagged.
     */
    private boolean _logToLocalytics = false;
    /**
     * Set by initialize when the push project number resource exists, and never reset to false.
     */
    private boolean _hasLocalyticsPush = false;

    private AppConfig _appConfig;
    private Tracker _googleAnalytics;

    /**
     * A Service instance never gets a config from this constructor, so no service is active until
     * setAppConfig is called.
     */
    public AnalyticsUtil(Service service) {
        _activity = null;
        _context = service;
    }

    /**
     * Passing a null config starts nothing; isAppConfigSet stays false until setAppConfig is given
     * a non-null config.
     */
    public AnalyticsUtil(FragmentActivity activity) {
        this(activity, null, false);
    }

    public AnalyticsUtil(FragmentActivity activity, AppConfig appConfig, boolean streaming) {
        _activity = activity;
        _context = activity;

        setAppConfig(appConfig, streaming);
    }

    /**
     * Each service is looked up by its ApiType and cast to its config class. A null appConfig
     * clears _appConfig but keeps any Quantcast or Google Analytics state set by an earlier call.
     * Calling this again starts Quantcast and Mint again and replaces the tracker.
     */
    public void setAppConfig(AppConfig appConfig, boolean streaming) {
        _appConfig = appConfig;

        if (_appConfig != null) {
            // Must be assigned before the activityStart call below, because buildQuantcastLabels
            // reads _quantcast.
            _quantcast = (Quantcast) _appConfig.getApiOfType(Api.ApiType.QUANTCAST);

            if (_quantcast != null) {
                // Only the static labels and the optional streaming label are sent here, because
                // the additional labels are null.
                QuantcastClient.activityStart(_context, _quantcast.getKey(), null, this.buildQuantcastLabels(null, streaming));
            }

            GoogleAnalytics googleAnalytics = (GoogleAnalytics) appConfig.getApiOfType(Api.ApiType.GOOGLE_ANALYTICS);

            if (googleAnalytics != null) {
                // The tracker is created from the shared GoogleAnalytics instance with the
                // configured id. If the config has no Google Analytics entry, any tracker from an
                // earlier call stays in place.
                _googleAnalytics = com.google.android.gms.analytics.GoogleAnalytics.getInstance(_context).newTracker(googleAnalytics.getId());
            }

            SplunkMint splunkMint = (SplunkMint) appConfig.getApiOfType(Api.ApiType.SPLUNK_MINT);

            if (splunkMint != null) {
                // Network monitoring is turned off before the session starts, so only the session
                // itself is set up.
                Mint.disableNetworkMonitoring();
                Mint.initAndStartSession(_context, splunkMint.getId());
            }
        }
    }

    /**
     * Call this after setAppConfig. With a null config, Localytics is never switched on, even when
     * push is available. Integration and options run once per instance; the session, push and
     * upload steps run on every call while Localytics is switched on.
     */
    public void initialize(SharedPreferences sharedPreferences, boolean inAppMessageEnabled) {
        // Push is available only when the app defines a Google project number resource
        int googleProjectNumberId = _context.getResources().getIdentifier("settings_google_project_number", "string", _context.getPackageName());
        // getIdentifier returns 0 when no string resource has that name, so a positive id means
        // push can be registered.
        if (googleProjectNumberId > 0) {
            _hasLocalyticsPush = true;
        }

        // Because of the _localytics guard, a later call with a config does nothing here once an
        // earlier call has switched Localytics on.
        if (!_localytics && _appConfig != null) {
            Localytics localytics = (Localytics) _appConfig.getApiOfType(Api.ApiType.LOCALYTICS);

            if (localytics != null) {
                _localytics = true;

                if (_activity != null) {
                    // Integration runs only when there is an Activity, and it uses the application
                    // context. A Service instance reaches setOptions without integrating.
                    com.localytics.android.Localytics.integrate(_activity.getApplicationContext(), localytics.getKey());
                }

                HashMap<String, Object> localyticsOptions = new HashMap<String, Object>(1);
                // The session timeout comes from the Localytics config entry.
                localyticsOptions.put("session_timeout", localytics.getTimeout());
                com.localytics.android.Localytics.setOptions(localyticsOptions);
                _logToLocalytics = true;
            } else if (_hasLocalyticsPush) {
                // Push-only mode: sessions and push handling run, but logEvent does not tag
                // Localytics events because _logToLocalytics stays false.
                _localytics = true;
            }
        }

        if (_localytics) {
            if (_hasLocalyticsPush) {
                if (_activity != null) {
                    // _hasLocalyticsPush is true here, so googleProjectNumberId is the positive id
                    // found at the start of this call.
                    com.localytics.android.Localytics.registerPush(_context.getString(googleProjectNumberId));
                    // The user's stored preference decides this. When the preference reports push
                    // as off, notifications are disabled rather than left unregistered.
                    com.localytics.android.Localytics.setNotificationsDisabled(!Localytics.isLocalyticsPushEnabled(sharedPreferences));
                    com.localytics.android.Localytics.setMessagingListener(new MessagingListenerAdapter() {
                        @Override
                        public NotificationCompat.Builder localyticsWillShowPushNotification(NotificationCompat.Builder builder, PushCampaign campaign) {
                            // Every Localytics push notification gets the launcher icon as its
                            // small icon before it is shown.
                            return builder.setSmallIcon(R.drawable.ic_launcher);
                        }
                    });
                }
            }

            // Opened on every call, and onStop closes it, so initialize or onResume and onStop
            // must alternate.
            com.localytics.android.Localytics.openSession();

            if (inAppMessageEnabled) {
                if (_activity != null) {
                    // onResume always passes true, so in-app messages are tied to the resumed
                    // Activity. onStop clears the display activity again.
                    com.localytics.android.Localytics.setInAppMessageDisplayActivity(_activity);
                }
            }

            if (_hasLocalyticsPush && _activity != null) {
                // The Activity's launching intent is passed in, so a push that opened the app, or
                // a test-mode intent, is handled on each call.
                com.localytics.android.Localytics.handlePushNotificationOpened(_activity.getIntent());
                com.localytics.android.Localytics.handleTestMode(_activity.getIntent());
            }

            com.localytics.android.Localytics.upload();
        }
    }

    /**
     * Reruns initialize with in-app messages on. Because _localytics stays true, only the session,
     * push and upload steps repeat.
     */
    public void onResume(SharedPreferences sharedPreferences) {
        initialize(sharedPreferences, true);
    }

    /**
     * The streaming flag should match the current playback state, because it selects the streaming
     * label sent when the Quantcast activity stops.
     */
    public void onStop(boolean streaming) {
        if (_quantcast != null) {
            QuantcastClient.activityStop(this.buildQuantcastLabels(null, streaming));
        }

        if (_localytics) {
            if (_activity != null) {
                // Undoes the in-app message setup that initialize does for an Activity, so no
                // message stays attached to a stopped Activity.
                com.localytics.android.Localytics.dismissCurrentInAppMessage();
                com.localytics.android.Localytics.clearInAppMessageDisplayActivity();
            }

            // Closes the session opened by initialize and uploads the data collected up to this
            // point.
            com.localytics.android.Localytics.closeSession();
            com.localytics.android.Localytics.upload();
        }
    }

    /**
     * False for instances built from a Service or with a null config, until setAppConfig receives
     * a non-null config.
     */
    public boolean isAppConfigSet() {
        return _appConfig != null;
    }

    /**
     * Stays false until initialize has checked for the project number resource.
     */
    public boolean hasLocalyticsPush() {
        return _hasLocalyticsPush;
    }

    /**
     * True only when push is available, Localytics is switched on, and the stored user preference
     * allows it, so it returns false before initialize.
     */
    public boolean isLocalyticsPushEnabled(SharedPreferences sharedPreferences) {
        return _hasLocalyticsPush && _localytics && Localytics.isLocalyticsPushEnabled(sharedPreferences);
    }

    /**
     * Labels are read by position. ALARM_SET, AD_CLICK, BUTTON_CLICK, DOWNLOAD_CLICK, MENU_CLICK
     * and IMAGE_CLICK read labels[0]; PANEL_CLICK and the three STREAM_ types also read labels[1].
     * Too few labels throws ArrayIndexOutOfBoundsException in the first service that reads them,
     * and any later service is skipped.
     */
    public void logEvent(EventTrackerInterface.EventType eventType, boolean streaming, String... labels) {
        if (_logToLocalytics && _localytics) {
            this.logToLocalytics(eventType, labels);
        }

        if (_quantcast != null) {
            this.logToQuantcast(eventType, streaming, labels);
        }

        if (_googleAnalytics != null) {
            this.logToGoogleAnalytics(eventType, labels);
        }
    }

    /**
     * For the click events, the first label is appended to the event name. For example,
     * PANEL_CLICK with {"Home", "2"} tags the panel click name followed by "Home", with the index
     * attribute "2". Event types with no case tag nothing.
     */
    private void logToLocalytics(EventTrackerInterface.EventType eventType, String... labels) {
        switch (eventType) {
            case ALARM_SET:
                Map<String, String> alarmAttribs = new HashMap<String, String>(1);
                // The time of day goes into an attribute, not into the event name, so all alarm
                // events share one event name.
                alarmAttribs.put(_context.getString(R.string.localytics_alarm_set_attribute_time_of_day), labels[0]);
                com.localytics.android.Localytics.tagEvent(_context.getString(R.string.localytics_alarm_set_event), alarmAttribs);
                break;
            case AD_CLICK:
                com.localytics.android.Localytics.tagEvent(_context.getString(R.string.localytics_ad_click_event) + labels[0]);
                break;
            case BUTTON_CLICK:
                com.localytics.android.Localytics.tagEvent(_context.getString(R.string.localytics_button_click_event) + labels[0]);
                break;
            case DOWNLOAD_CLICK:
                Map<String, String> attribs = new HashMap<String, String>(1);
                // The number of downloads goes into an attribute, so every download click is one
                // event name.
                attribs.put(_context.getString(R.string.localytics_download_click_attribute_number_of_downloads), labels[0]);
                com.localytics.android.Localytics.tagEvent(_context.getString(R.string.localytics_download_click_event), attribs);
                break;
            case MENU_CLICK:
                com.localytics.android.Localytics.tagEvent(_context.getString(R.string.localytics_menu_click_event) + labels[0]);
                break;
            case PANEL_CLICK:
                Map<String, String> attributes = new HashMap(1);
                // labels[1] holds the panel index, and labels[0] is appended to the event name
                // below.
                attributes.put(_context.getString(R.string.localytics_panel_click_attribute_index), labels[1]);
                com.localytics.android.Localytics.tagEvent(_context.getString(R.string.localytics_panel_click_event) + labels[0], attributes);
                break;
            case IMAGE_CLICK:
                com.localytics.android.Localytics.tagEvent(_context.getString(R.string.localytics_image_click_event) + labels[0]);
                break;
            case STREAM_RESTART:
                // The three STREAM_ cases build the same two attributes, stream name from
                // labels[0] and connection from labels[1], and differ only in the event name.
                Map<String, String> restartAttribs = new HashMap<String, String>(2);
                restartAttribs.put(_context.getString(R.string.localytics_stream_attribute_name), labels[0]);
                restartAttribs.put(_context.getString(R.string.localytics_stream_attribute_connection), labels[1]);
                com.localytics.android.Localytics.tagEvent(_context.getString(R.string.localytics_stream_restart_event), restartAttribs);
                break;
            case STREAM_START:
                Map<String, String> startAttribs = new HashMap<String, String>(2);
                startAttribs.put(_context.getString(R.string.localytics_stream_attribute_name), labels[0]);
                startAttribs.put(_context.getString(R.string.localytics_stream_attribute_connection), labels[1]);
                com.localytics.android.Localytics.tagEvent(_context.getString(R.string.localytics_stream_start_event), startAttribs);
                break;
            case STREAM_STOP:
                Map<String, String> stopAttribs = new HashMap<String, String>(2);
                stopAttribs.put(_context.getString(R.string.localytics_stream_attribute_name), labels[0]);
                stopAttribs.put(_context.getString(R.string.localytics_stream_attribute_connection), labels[1]);
                com.localytics.android.Localytics.tagEvent(_context.getString(R.string.localytics_stream_stop_event), stopAttribs);
                break;
            case REGISTRATION_LOG_IN_EMAIL:
                // The registration, player and Android Auto events tag a fixed name and use no
                // labels, so they can be logged with an empty label list.
                com.localytics.android.Localytics.tagEvent(_context.getString(R.string.localytics_registration_log_in_email));
                break;
            case REGISTRATION_LOG_IN_FACEBOOK:
                com.localytics.android.Localytics.tagEvent(_context.getString(R.string.localytics_registration_log_in_facebook));
                break;
            case REGISTRATION_LOG_IN_TWITTER:
                com.localytics.android.Localytics.tagEvent(_context.getString(R.string.localytics_registration_log_in_twitter));
                break;
            case REGISTRATION_LOG_IN_GOOGLE:
                com.localytics.android.Localytics.tagEvent(_context.getString(R.string.localytics_registration_log_in_google));
                break;
            case REGISTRATION_REMIND:
                com.localytics.android.Localytics.tagEvent(_context.getString(R.string.localytics_registration_remind));
                break;
            case REGISTRATION_SKIP:
                com.localytics.android.Localytics.tagEvent(_context.getString(R.string.localytics_registration_skip));
                break;
            case PLAYER_INFO_BUTTON:
                com.localytics.android.Localytics.tagEvent(_context.getString(R.string.localytics_player_tune_genie));
                break;
            case ANDROID_AUTO_PLAY_STREAM:
                com.localytics.android.Localytics.tagEvent(_context.getString(R.string.localytics_android_auto_play_stream));
                break;
            case ANDROID_AUTO_PLAY_AUDIO:
                com.localytics.android.Localytics.tagEvent(_context.getString(R.string.localytics_android_auto_play_audio));
                break;
            case ANDROID_AUTO_CONNECTED:
                com.localytics.android.Localytics.tagEvent(_context.getString(R.string.localytics_android_auto_connected));
                break;
            case ANDROID_AUTO_DISCONNECTED:
                com.localytics.android.Localytics.tagEvent(_context.getString(R.string.localytics_android_auto_disconnected));
                break;
            case ANDROID_AUTO_CREATED:
                com.localytics.android.Localytics.tagEvent(_context.getString(R.string.localytics_android_auto_started));
                break;
            case ANDROID_AUTO_DESTROYED:
                com.localytics.android.Localytics.tagEvent(_context.getString(R.string.localytics_android_auto_stopped));
                break;
        }
    }

    /**
     * Label values are prefixed with their resource text, so DOWNLOAD_CLICK with {"3"} sends the
     * label prefix followed by "3". Every event also passes through buildQuantcastLabels, so it
     * carries the static labels and the optional streaming label. Event types with no case log
     * nothing.
     */
    private void logToQuantcast(EventTrackerInterface.EventType eventType, boolean streaming, String... labels) {
        switch (eventType) {
            case ALARM_SET:
                // The time of day becomes an extra label, while the event name stays fixed.
                QuantcastClient.logEvent(_context.getString(R.string.quantcast_alarm_set_event), this.buildQuantcastLabels(new String[] {_context.getString(R.string.quantcast_alarm_set_label_time_of_day) + labels[0]}, streaming));
                break;
            case AD_CLICK:
                // Click events append labels[0] to the event name and add no extra label, as the
                // Localytics path does.
                QuantcastClient.logEvent(_context.getString(R.string.quantcast_ad_click_event) + labels[0], this.buildQuantcastLabels(null, streaming));
                break;
            case BUTTON_CLICK:
                QuantcastClient.logEvent(_context.getString(R.string.quantcast_button_click_event) + labels[0], this.buildQuantcastLabels(null, streaming));
                break;
            case DOWNLOAD_CLICK:
                QuantcastClient.logEvent(_context.getString(R.string.quantcast_download_click_event), this.buildQuantcastLabels(new String[] {_context.getString(R.string.quantcast_download_click_label_number_of_downloads) + labels[0]}, streaming));
                break;
            case MENU_CLICK:
                QuantcastClient.logEvent(_context.getString(R.string.quantcast_menu_click_event) + labels[0], this.buildQuantcastLabels(null, streaming));
                break;
            case PANEL_CLICK:
                // The panel name goes into the event name and the index goes into an extra label,
                // mirroring the Localytics attribute.
                QuantcastClient.logEvent(_context.getString(R.string.quantcast_panel_click_event) + labels[0], this.buildQuantcastLabels(new String[] {_context.getString(R.string.quantcast_panel_click_label_index) + labels[1]}, streaming));
                break;
            case IMAGE_CLICK:
                QuantcastClient.logEvent(_context.getString(R.string.quantcast_image_click_event) + labels[0], this.buildQuantcastLabels(null, streaming));
                break;
            case STREAM_RESTART:
                // Two extra labels, name and connection, are added after the static and streaming
                // labels, in this order.
                QuantcastClient.logEvent(_context.getString(R.string.quantcast_stream_restart_event), this.buildQuantcastLabels(new String[] {_context.getString(R.string.quantcast_stream_attribute_name) + labels[0], _context.getString(R.string.quantcast_stream_attribute_connection) + labels[1]}, streaming));
                break;
            case STREAM_START:
                QuantcastClient.logEvent(_context.getString(R.string.quantcast_stream_start_event), this.buildQuantcastLabels(new String[] {_context.getString(R.string.quantcast_stream_attribute_name) + labels[0], _context.getString(R.string.quantcast_stream_attribute_connection) + labels[1]}, streaming));
                break;
            case STREAM_STOP:
                QuantcastClient.logEvent(_context.getString(R.string.quantcast_stream_stop_event), this.buildQuantcastLabels(new String[] {_context.getString(R.string.quantcast_stream_attribute_name) + labels[0], _context.getString(R.string.quantcast_stream_attribute_connection) + labels[1]}, streaming));
                break;
            case REGISTRATION_LOG_IN_EMAIL:
                QuantcastClient.logEvent(_context.getString(R.string.quantcast_registration_log_in_email), this.buildQuantcastLabels(null, streaming));
                break;
            case REGISTRATION_LOG_IN_FACEBOOK:
                QuantcastClient.logEvent(_context.getString(R.string.quantcast_registration_log_in_facebook), this.buildQuantcastLabels(null, streaming));
                break;
            case REGISTRATION_LOG_IN_TWITTER:
                QuantcastClient.logEvent(_context.getString(R.string.quantcast_registration_log_in_twitter), this.buildQuantcastLabels(null, streaming));
                break;
            case REGISTRATION_LOG_IN_GOOGLE:
                QuantcastClient.logEvent(_context.getString(R.string.quantcast_registration_log_in_google), this.buildQuantcastLabels(null, streaming));
                break;
            case REGISTRATION_REMIND:
                QuantcastClient.logEvent(_context.getString(R.string.quantcast_registration_remind), this.buildQuantcastLabels(null, streaming));
                break;
            case REGISTRATION_SKIP:
                QuantcastClient.logEvent(_context.getString(R.string.quantcast_registration_skip), this.buildQuantcastLabels(null, streaming));
                break;
            case PLAYER_INFO_BUTTON:
                QuantcastClient.logEvent(_context.getString(R.string.quantcast_player_tune_genie), this.buildQuantcastLabels(null, streaming));
                break;
            case ANDROID_AUTO_PLAY_STREAM:
                QuantcastClient.logEvent(_context.getString(R.string.quantcast_android_auto_play_stream), this.buildQuantcastLabels(null, streaming));
                break;
            case ANDROID_AUTO_PLAY_AUDIO:
                QuantcastClient.logEvent(_context.getString(R.string.quantcast_android_auto_play_audio), this.buildQuantcastLabels(null, streaming));
                break;
            case ANDROID_AUTO_CONNECTED:
                QuantcastClient.logEvent(_context.getString(R.string.quantcast_android_auto_connected), this.buildQuantcastLabels(null, streaming));
                break;
            case ANDROID_AUTO_DISCONNECTED:
                QuantcastClient.logEvent(_context.getString(R.string.quantcast_android_auto_disconnected), this.buildQuantcastLabels(null, streaming));
                break;
            case ANDROID_AUTO_CREATED:
                QuantcastClient.logEvent(_context.getString(R.string.quantcast_android_auto_started), this.buildQuantcastLabels(null, streaming));
                break;
            case ANDROID_AUTO_DESTROYED:
                QuantcastClient.logEvent(_context.getString(R.string.quantcast_android_auto_stopped), this.buildQuantcastLabels(null, streaming));
                break;
        }
    }

    /**
     * Unlike the other two paths, this always sends a hit. An event type with no case sends an
     * event with no category or action set.
     */
    private void logToGoogleAnalytics(EventTrackerInterface.EventType eventType, String... labels) {
        HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();

        switch (eventType) {
            case ALARM_SET:
                eventBuilder.setCategory(_context.getString(R.string.ga_category_other));
                eventBuilder.setAction(_context.getString(R.string.ga_action_set_alarm));
                // The label is the resource prefix followed by the time of day, for example the
                // prefix plus "07:30".
                eventBuilder.setLabel(_context.getString(R.string.ga_label_alarm_time_of_day) + labels[0]);
                break;
            case AD_CLICK:
                eventBuilder.setCategory(_context.getString(R.string.ga_category_ad));
                // For AD_CLICK, BUTTON_CLICK, MENU_CLICK, PANEL_CLICK and IMAGE_CLICK, the first
                // label is the whole action, while Localytics and Quantcast append it to a fixed
                // event name.
                eventBuilder.setAction(labels[0]);
                break;
            case BUTTON_CLICK:
                eventBuilder.setCategory(_context.getString(R.string.ga_category_button));
                eventBuilder.setAction(labels[0]);
                break;
            case DOWNLOAD_CLICK:
                eventBuilder.setCategory(_context.getString(R.string.ga_category_other));
                eventBuilder.setAction(_context.getString(R.string.ga_action_download_content));
                eventBuilder.setLabel(_context.getString(R.string.ga_label_download_number_of_downloads) + labels[0]);
                break;
            case MENU_CLICK:
                eventBuilder.setCategory(_context.getString(R.string.ga_category_menu));
                eventBuilder.setAction(labels[0]);
                break;
            case PANEL_CLICK:
                eventBuilder.setCategory(_context.getString(R.string.ga_category_panel));
                eventBuilder.setAction(labels[0]);
                // The index label is the resource prefix followed by labels[1], for example the
                // prefix plus "2".
                eventBuilder.setLabel(_context.getString(R.string.ga_label_panel_index) + labels[1]);
                break;
            case IMAGE_CLICK:
                eventBuilder.setCategory(_context.getString(R.string.ga_category_image));
                eventBuilder.setAction(labels[0]);
                break;
            case STREAM_RESTART:
                eventBuilder.setCategory(_context.getString(R.string.ga_category_stream));
                eventBuilder.setAction(_context.getString(R.string.ga_action_stream_restart));
                // Name and connection share one label. {"Main", "wifi"} gives the name prefix plus
                // "Main", then ", ", then the connection prefix plus "wifi".
                eventBuilder.setLabel(_context.getString(R.string.ga_label_stream_name) + labels[0] + ", " + _context.getString(R.string.ga_label_stream_connection) + labels[1]);
                break;
            case STREAM_START:
                eventBuilder.setCategory(_context.getString(R.string.ga_category_stream));
                eventBuilder.setAction(_context.getString(R.string.ga_action_stream_play));
                eventBuilder.setLabel(_context.getString(R.string.ga_label_stream_name) + labels[0] + ", " + _context.getString(R.string.ga_label_stream_connection) + labels[1]);
                break;
            case STREAM_STOP:
                eventBuilder.setCategory(_context.getString(R.string.ga_category_stream));
                eventBuilder.setAction(_context.getString(R.string.ga_action_stream_stop));
                eventBuilder.setLabel(_context.getString(R.string.ga_label_stream_name) + labels[0] + ", " + _context.getString(R.string.ga_label_stream_connection) + labels[1]);
                break;
            case REGISTRATION_LOG_IN_EMAIL:
                eventBuilder.setCategory(_context.getString(R.string.ga_category_registration));
                eventBuilder.setAction(_context.getString(R.string.ga_action_registration_log_in_email));
                break;
            case REGISTRATION_LOG_IN_FACEBOOK:
                eventBuilder.setCategory(_context.getString(R.string.ga_category_registration));
                eventBuilder.setAction(_context.getString(R.string.ga_action_registration_log_in_facebook));
                break;
            case REGISTRATION_LOG_IN_TWITTER:
                eventBuilder.setCategory(_context.getString(R.string.ga_category_registration));
                eventBuilder.setAction(_context.getString(R.string.ga_action_registration_log_in_twitter));
                break;
            case REGISTRATION_LOG_IN_GOOGLE:
                eventBuilder.setCategory(_context.getString(R.string.ga_category_registration));
                eventBuilder.setAction(_context.getString(R.string.ga_action_registration_log_in_google));
                break;
            case REGISTRATION_REMIND:
                eventBuilder.setCategory(_context.getString(R.string.ga_category_registration));
                eventBuilder.setAction(_context.getString(R.string.ga_action_registration_remind));
                break;
            case REGISTRATION_SKIP:
                eventBuilder.setCategory(_context.getString(R.string.ga_category_registration));
                eventBuilder.setAction(_context.getString(R.string.ga_action_registration_skip));
                break;
            case ANDROID_AUTO_PLAY_STREAM:
                eventBuilder.setCategory(_context.getString(R.string.ga_category_android_auto));
                eventBuilder.setAction(_context.getString(R.string.ga_action_android_auto_play_stream));
                break;
            case ANDROID_AUTO_PLAY_AUDIO:
                eventBuilder.setCategory(_context.getString(R.string.ga_category_android_auto));
                eventBuilder.setAction(_context.getString(R.string.ga_action_android_auto_play_audio));
                break;
            case ANDROID_AUTO_CONNECTED:
                eventBuilder.setCategory(_context.getString(R.string.ga_category_android_auto));
                eventBuilder.setAction(_context.getString(R.string.ga_action_android_auto_connected));
                break;
            case ANDROID_AUTO_DISCONNECTED:
                eventBuilder.setCategory(_context.getString(R.string.ga_category_android_auto));
                eventBuilder.setAction(_context.getString(R.string.ga_action_android_auto_disconnected));
                break;
            case ANDROID_AUTO_CREATED:
                eventBuilder.setCategory(_context.getString(R.string.ga_category_android_auto));
                eventBuilder.setAction(_context.getString(R.string.ga_action_android_auto_started));
                break;
            case ANDROID_AUTO_DESTROYED:
                eventBuilder.setCategory(_context.getString(R.string.ga_category_android_auto));
                eventBuilder.setAction(_context.getString(R.string.ga_action_android_auto_stopped));
                break;
            case PLAYER_INFO_BUTTON:
                eventBuilder.setCategory(_context.getString(R.string.ga_category_player));
                eventBuilder.setAction(_context.getString(R.string.ga_action_player_tune_genie));
                break;
        }

        // logEvent calls this only when the tracker exists, so _googleAnalytics is non-null here.
        _googleAnalytics.send(eventBuilder.build());
    }

    // Static labels first, then the optional streaming label, then the additional labels
    private String[] buildQuantcastLabels(String[] additionalLabels, boolean streaming) {
        // Reads _quantcast without a null check, so callers must first make sure Quantcast is
        // configured. A disabled streaming label adds no slot.
        int extraLabelCount = _quantcast.isStreamingLabelEnabled() ? 1 : 0;
        List<String> staticLabels = _quantcast.getStaticLabels();

        // Sized to hold exactly the labels written below. For example, 2 static labels, the
        // streaming label switched on and 1 additional label give an array of 4: static, static,
        // streaming state, additional.
        String[] labels = new String[staticLabels.size() + extraLabelCount + (additionalLabels != null ? additionalLabels.length : 0)];

        // A single cursor runs through all three loops, so each group starts right where the one
        // before it ended.
        int i = 0;

        for (String label : staticLabels) {
            labels[i] = label;
            i++;
        }

        if (extraLabelCount > 0) {
            // The streaming flag from the caller picks between the streaming and not-streaming
            // label text.
            labels[i] = _context.getString(streaming ? R.string.quantcast_label_streaming : R.string.quantcast_label_not_streaming);
            i++;
        }

        if (additionalLabels != null) {
            // A null additional array adds nothing, but an empty array is fine too and also adds
            // nothing.
            for (String label : additionalLabels) {
                labels[i] = label;
                i++;
            }
        }

        return labels;

    }
}

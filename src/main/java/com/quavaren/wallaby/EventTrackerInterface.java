/*
 * Declares the single call fragments use to report events: a fixed set of event kinds plus string
 * labels. Labels are positional; for example, DownloadManager sends DOWNLOAD_CLICK with the number
 * of stored downloads as its only label.
 */
package com.quavaren.wallaby;

/**
 * Implemented by the hosting activity; fragments report user and playback events through it.
 */
public interface EventTrackerInterface {

    /**
     * Each value is one event that the analytics services record. The params passed with an event
     * are its labels, in the order AnalyticsUtil reads them.
     */
    enum EventType {
        ALARM_SET,
        AD_CLICK,
        BUTTON_CLICK,
        DOWNLOAD_CLICK,
        MENU_CLICK,
        PANEL_CLICK,
        IMAGE_CLICK,
        STREAM_RESTART,
        STREAM_START,
        STREAM_STOP,
        REGISTRATION_LOG_IN_EMAIL,
        REGISTRATION_LOG_IN_FACEBOOK,
        REGISTRATION_LOG_IN_TWITTER,
        REGISTRATION_LOG_IN_GOOGLE,
        REGISTRATION_REMIND,
        REGISTRATION_SKIP,
        PLAYER_INFO_BUTTON,
        ANDROID_AUTO_PLAY_STREAM,
        ANDROID_AUTO_PLAY_AUDIO,
        ANDROID_AUTO_CONNECTED,
        ANDROID_AUTO_DISCONNECTED,
        ANDROID_AUTO_CREATED,
        ANDROID_AUTO_DESTROYED
    }

    /**
     * params may be empty, and their meaning depends on eventType.
     */
    void logEvent(EventType eventType, String... params);
}

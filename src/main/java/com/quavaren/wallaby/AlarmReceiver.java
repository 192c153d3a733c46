/*
 * Handles the alarm broadcast: it reschedules or turns off the alarm through a fresh AlarmManager,
 * then, unless the device is in car mode, holds a wake lock, starts playback of the saved sound
 * through MediaService and brings the app's launch activity to the front. The wake lock lives in a
 * static holder shared by the whole process.
 */
package com.quavaren.wallaby;

import android.annotation.SuppressLint;
import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.PowerManager;

import com.quavaren.media.MediaService;
import com.quavaren.wallaby.data.AlarmAudio;

public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent startIntent = null;

        try {
            startIntent = context
                    .getPackageManager()
                    .getLaunchIntentForPackage(context.getPackageName());
        } catch (Exception ignored) {}

        // Without a launch intent the receiver stops before rescheduling, so a repeating alarm is
        // not set again.
        if (startIntent == null) {
            return;
        }

        AlarmManager alarmManager = new AlarmManager(context);
        AlarmAudio audio = alarmManager.getSound();

        // Set up next alarm if repeating
        alarmManager.updateAfterAlarm();

        // Rescheduling happens before this check; an alarm without a sound is switched off by it.
        if (audio == null) {
            return;
        }

        // Launch the app, start playback service
        // If device is in car mode, neither playback nor the activity is started.
        if (!isCarUiMode(context)) {
            // Held until the playback started below calls AlarmWakeLock.release().
            AlarmWakeLock.acquire(context);
            // Streams and podcasts use different MediaService entry points; both get the sound's
            // link parsed as a Uri and its name.
            if (audio.isStream) {
                MediaService.playStream(context, Uri.parse(audio.link), audio.name);
            } else {
                MediaService.playPodcast(context, Uri.parse(audio.link), audio.name);
            }

            // With CLEAR_TOP, if the launch activity is already running in its task, the
            // activities above it are closed and it comes to the front.
            startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(startIntent);
        }
    }

    @SuppressLint("Wakelock")
    public static class AlarmWakeLock {
        private static PowerManager.WakeLock __wakeLock;

        public static void acquire(Context context) {
            PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
            // Releasing first keeps at most one lock held when alarms fire again before an earlier
            // lock was released.
            release();
            __wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, AlarmWakeLock.class.getSimpleName());
            // The lock has no timeout, so it stays held until release() runs.
            __wakeLock.acquire();
        }

        public static void release() {
            if (__wakeLock != null) {
                __wakeLock.release();
                __wakeLock = null;
            }
        }
    }

    private static boolean isCarUiMode(Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        return uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_CAR;
    }
}

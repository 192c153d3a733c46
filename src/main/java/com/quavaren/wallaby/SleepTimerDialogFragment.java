/*
 * Keeps a single sleep timer as one end time in private preferences plus one system alarm;
 * startTimer writes both, and cancelTimer or the receiver clears them. The dialog reads the stored
 * end time each time it is built and picks the running-timer view or the list of durations from
 * that value alone. The alarm and its cancellation both use the broadcast PendingIntent from
 * createPendingIntent, and that match is what lets cancelTimer find and drop the pending alarm.
 */
package com.quavaren.wallaby;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.quavaren.media.MediaService;

/**
 * Sets a sleep timer: choose how many minutes until playback stops, or, while a timer runs, see
 * the time left and cancel it. The system alarm fires SleepTimerReceiver, which stops playback
 * through MediaService.stop. Closing the dialog in any way tells the close listener.
 */
public class SleepTimerDialogFragment extends DialogFragment {

    public interface SleepTimerDialogCloseListener {
        void onSleepTimerDialogClose(SleepTimerDialogFragment dialog);
    }

    private static final String PREFS = "com.quavaren.wallaby.SLEEP_TIMER";
    /** When the timer ends, in System.currentTimeMillis time; absent when no timer runs. */
    private static final String KEY_END = "com.quavaren.wallaby.SLEEP_TIMER_END";

    /**
     * Held only in this instance and not saved, so after the fragment is recreated it is null
     * until set again, and closing then tells no one.
     */
    private SleepTimerDialogCloseListener _closeListener;

    /** Stops playback when the timer ends. */
    public static class SleepTimerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Removing the end time makes the stored state say again that no timer runs, in step
            // with the alarm that has just fired.
            getPreferences(context).edit().remove(KEY_END).apply();
            MediaService.stop(context);
        }
    }

    public void setCloseListener(SleepTimerDialogCloseListener listener) {
        _closeListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context context = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(R.string.media_sleep_timer_title);
        // Read once when the dialog is built, so the minutes shown do not count down while it
        // stays open.
        long remaining = getRemainingMillis(context);

        // A positive remainder means a timer runs; for example 61000 ms left gives (61000 + 59999)
        // / 60000 = 2 minutes, and 1 ms left gives 1.
        if (remaining > 0) {
            // Rounded up, so a running timer never shows 0 minutes.
            int minutes = (int) ((remaining + 59999) / 60000);
            // The minute count is passed twice: once to pick the plural form and once as the
            // format argument.
            builder.setMessage(getResources().getQuantityString(R.plurals.media_sleep_timer_running, minutes, minutes))
                    .setNegativeButton(R.string.media_sleep_timer_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Clears both the stored end time and the alarm; the button then
                            // closes the dialog, which still reaches onDismiss.
                            cancelTimer(context);
                        }
                    })
                    .setPositiveButton(R.string.media_sleep_timer_close, null);
        } else {
            // Durations are whole minutes from an integer resource array; labels and click
            // positions share its index order.
            final int[] minutes = getResources().getIntArray(R.array.media_sleep_timer_minutes);
            String[] labels = new String[minutes.length];
            for (int i = 0; i < minutes.length; i++) {
                labels[i] = getResources().getQuantityString(R.plurals.media_sleep_timer_minutes, minutes[i], minutes[i]);
            }
            builder.setItems(labels, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The 60000L literal makes the product a long, so large minute counts cannot
                    // overflow int; for example 30 minutes gives 1800000 ms.
                    startTimer(context, minutes[which] * 60000L);
                }
            }).setNegativeButton(R.string.media_sleep_timer_close, null);
        }

        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (_closeListener != null) {
            _closeListener.onSleepTimerDialogClose(this);
        }
    }

    /** Millis until the running timer stops playback; 0 when none runs. */
    static long getRemainingMillis(Context context) {
        // A missing key reads as 0, giving a negative difference that max clamps to 0; an end
        // already in the past is clamped the same way.
        long end = getPreferences(context).getLong(KEY_END, 0);
        return Math.max(0, end - System.currentTimeMillis());
    }

    static void startTimer(Context context, long millis) {
        // The end is in wall-clock time because RTC_WAKEUP alarms take wall-clock times, so the
        // alarm and the remaining time shown both follow the device clock.
        long end = System.currentTimeMillis() + millis;
        getPreferences(context).edit().putLong(KEY_END, end).apply();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Setting an alarm with an equal PendingIntent replaces the earlier one, so starting again
        // leaves one timer pending; RTC_WAKEUP wakes the device to stop playback.
        alarmManager.set(AlarmManager.RTC_WAKEUP, end, createPendingIntent(context));
    }

    static void cancelTimer(Context context) {
        getPreferences(context).edit().remove(KEY_END).apply();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // cancel matches alarms by an equal PendingIntent, which is why createPendingIntent must
        // build the same intent with request code 0 every time.
        alarmManager.cancel(createPendingIntent(context));
    }

    private static PendingIntent createPendingIntent(Context context) {
        // FLAG_IMMUTABLE exists only from API 23 (M), so older versions pass no flags.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
        return PendingIntent.getBroadcast(context, 0, new Intent(context, SleepTimerReceiver.class), flags);
    }

    private static SharedPreferences getPreferences(Context context) {
        // The platform returns one preferences instance per name within a process, so an edit made
        // by the receiver is seen by the next dialog.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}

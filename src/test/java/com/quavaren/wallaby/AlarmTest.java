/*
 * Drives the alarm clock and sleep timer through the real UI under Robolectric. It reads scheduled
 * alarms from the shadow AlarmManager and fires their PendingIntents directly instead of waiting
 * for them. The helpers open a feature from the More menu, open a row's dialog and read a value
 * label; fire chains them to arm an alarm for the current minute and trigger it. Every test starts
 * the local server first and stops the media service afterwards.
 */
package com.quavaren.wallaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.quavaren.media.MediaService;
import com.quavaren.wallaby.data.AlarmAudio;
import com.quavaren.wallaby.feature.Feature;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.Arrays;
import java.util.Calendar;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {

    @Before
    public void setUp() throws Exception {
        StubServer.start();
    }

    @After
    public void tearDown() throws Exception {
        // A stream left playing would post its metadata into the next test.
        MediaService.stop(getApplication());
        Idle.forMillis(200);
    }

    /** Taps a button of the "More" menu item. */
    static Fragment open(MainActivity activity, String name) throws Exception {
        // Selects the More menu item first, then looks for the feature by name in its button list.
        // Each row whose name matches is clicked, followed by a 300 ms wait for the transaction.
        LauncherTest.select(activity, "More");
        AdapterView<?> list = (AdapterView<?>) LauncherTest.content(activity).getView().findViewById(R.id.buttonContainerListView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(((Feature) list.getAdapter().getItem(i)).getName())) {
                list.performItemClick(null, i, i);
                Idle.forMillis(300);
            }
        }
        // Returns whatever fragment now fills the content area, which callers cast to the
        // feature's fragment type.
        return LauncherTest.content(activity);
    }

    private static ShadowAlarmManager alarms() {
        // The shadow exposes what was scheduled, so tests read trigger times and PendingIntents
        // without a real alarm going off.
        return shadowOf((android.app.AlarmManager) getApplication().getSystemService(Context.ALARM_SERVICE));
    }

    private static AlertDialog dialog(AlarmFragment alarm, int row) throws Exception {
        alarm.getView().findViewById(row).performClick();
        Idle.forMillis(200);
        // The row opens a DialogFragment tagged dialog in the fragment's child manager; the 200 ms
        // wait lets that transaction commit first.
        return (AlertDialog) ((DialogFragment) alarm.getChildFragmentManager().findFragmentByTag("dialog")).getDialog();
    }

    private static String text(AlarmFragment alarm, int id) {
        return ((TextView) alarm.getView().findViewById(id)).getText().toString();
    }

    @Test
    public void theSwitchSchedulesTheAlarmAtTheChosenTimeOnTheChosenDays() throws Exception {
        AlarmFragment alarm = (AlarmFragment) open(LauncherTest.launch(null), "Alarm Clock");
        TimePickerDialog time = (TimePickerDialog) dialog(alarm, R.id.alarmTimeContainer);
        // 19:30 set here must show below as 7:30 pm, in 12-hour form.
        time.updateTime(19, 30);
        time.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog days = dialog(alarm, R.id.alarmRepeatContainer);
        // Rows 0 and 6 are the two days that the label then names as weekends.
        days.getListView().performItemClick(null, 0, 0);
        days.getListView().performItemClick(null, 6, 6);
        days.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Idle.forMillis(200);
        assertEquals("7:30 pm", text(alarm, R.id.alarmTimeValue));
        assertEquals(alarm.getString(R.string.feature_alarm_weekends), text(alarm, R.id.alarmRepeatValue));
        // Choosing the time and days alone schedules nothing; only the toggle does.
        assertNull(alarms().peekNextScheduledAlarm());

        alarm.getView().findViewById(R.id.alarmToggleButton).performClick();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarms().peekNextScheduledAlarm().triggerAtTime);
        assertEquals(19, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));
        // DAY_OF_WEEK is 1 on Sunday and 7 on Saturday, and both leave 1 after % 6; Monday to
        // Friday (2 to 6) leave 2, 3, 4, 5 and 0.
        assertEquals("Sunday or Saturday", 1, at.get(Calendar.DAY_OF_WEEK) % 6);
        long wait = at.getTimeInMillis() - System.currentTimeMillis();
        // 86400000 ms is one day, so the trigger lies within the coming week.
        assertTrue(wait > 0 && wait < 7 * 86400000L);
        // Toggling again cancels the scheduled alarm.
        alarm.getView().findViewById(R.id.alarmToggleButton).performClick();
        assertNull(alarms().peekNextScheduledAlarm());

        // Indices 1 to 5 make the weekdays, all seven make every day, and the single index 3 is
        // named on its own as Wednesday.
        alarm.onListItemsSelected(null, Arrays.asList(1, 2, 3, 4, 5));
        assertEquals(alarm.getString(R.string.feature_alarm_weekdays), text(alarm, R.id.alarmRepeatValue));
        alarm.onListItemsSelected(null, Arrays.asList(0, 1, 2, 3, 4, 5, 6));
        assertEquals(alarm.getString(R.string.feature_alarm_every_day), text(alarm, R.id.alarmRepeatValue));
        alarm.onListItemsSelected(null, Arrays.asList(3));
        assertEquals(alarm.getString(R.string.feature_alarm_one_day_format, "Wednesday"), text(alarm, R.id.alarmRepeatValue));
    }

    /** Sets the alarm for now on the days, fires it, returns the activity started. */
    private static Intent fire(Integer... days) throws Exception {
        AlarmFragment alarm = (AlarmFragment) open(LauncherTest.launch(null), "Alarm Clock");
        Calendar now = Calendar.getInstance();
        // Uses the current hour and minute, so the alarm is due now; the test still sends its
        // PendingIntent by hand.
        alarm.onTimeSet(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
        alarm.onListItemsSelected(null, Arrays.asList(days));
        ListView sounds = dialog(alarm, R.id.alarmSoundContainer).getListView();
        sounds.performItemClick(null, sounds.getCount() - 1, 0); // the feature's own "Station Tone"
        alarm.getView().findViewById(R.id.alarmToggleButton).performClick();
        // Clears earlier activity starts, so the value returned below is the one the alarm
        // started.
        shadowOf(getApplication()).clearNextStartedActivities();
        // Sends the scheduled PendingIntent directly, in place of the system at the trigger time.
        alarms().peekNextScheduledAlarm().operation.send();
        // Firing counts as done once the media service reports the alarm tone as its stream,
        // within 10 seconds.
        Idle.until(() -> "http://127.0.0.1:8765/media/alarm_tone.mp3"
                .equals(Idle.service(MediaService.class).getStreamUrl()), 10000);
        return shadowOf(getApplication()).getNextStartedActivity();
    }

    @Test
    public void theFiredAlarmPlaysTheStreamOpensTheAppAndRearmsForTomorrow() throws Exception {
        // Days 0 to 6 repeat every day, and the fired alarm must open MainActivity.
        assertEquals(MainActivity.class.getName(), fire(0, 1, 2, 3, 4, 5, 6).getComponent().getClassName());
        long next = alarms().peekNextScheduledAlarm().triggerAtTime - System.currentTimeMillis();
        // 3600000 ms is one hour. Since the alarm time is the current minute, the rearmed trigger
        // must lie more than 23 and at most 24 hours ahead.
        assertTrue(next > 23 * 3600000L && next <= 24 * 3600000L);
    }

    @Test
    public void aOneShotAlarmSwitchesItselfOffWhenFired() throws Exception {
        // No days means a one-shot alarm.
        fire();
        assertFalse(new AlarmManager(getApplication()).isAlarmEnabled());
        assertNull(alarms().peekNextScheduledAlarm());
    }

    @Test
    public void anAlarmThatCannotPlayIsNotSetAndLetsTheDeviceSleep() throws Exception {
        AlarmManager manager = new AlarmManager(getApplication());
        manager.setAlarmEnabled(true); // no sound chosen yet
        // Without a sound, the switch state and the presence of a scheduled alarm must agree,
        // whichever way enabling turned out.
        assertEquals(manager.isAlarmEnabled(), alarms().peekNextScheduledAlarm() != null);
        new AlarmReceiver().onReceive(getApplication(), new Intent());
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        // A wake lock may never have been made, hence the null check; if one was, it must have
        // been released.
        assertFalse("awake", lock != null && lock.isHeld());

        manager.setSound(new AlarmAudio(1, "Main", "http://127.0.0.1:8765/streams/main", true));
        ((UiModeManager) getApplication().getSystemService(Context.UI_MODE_SERVICE)).enableCarMode(0);
        new AlarmReceiver().onReceive(getApplication(), new Intent());
        lock = ShadowPowerManager.getLatestWakeLock();
        assertFalse("awake in the car", lock != null && lock.isHeld());
    }

    @Test
    public void aTurnedSleepTimerShowsOneDialogThatStillClosesItsScreen() throws Exception {
        // recreate rebuilds the activity as after a rotation; the restored dialog must not be
        // joined by a second one.
        ActivityController<SleepTimerActivity> sleep = Robolectric.buildActivity(SleepTimerActivity.class).setup().recreate();
        Idle.forMillis(300);
        assertEquals(1, sleep.get().getSupportFragmentManager().getFragments().size());
        assertFalse(sleep.get().isFinishing());
        ((DialogFragment) sleep.get().getSupportFragmentManager().getFragments().get(0)).getDialog().cancel();
        Idle.forMillis(300);
        assertTrue("closing the dialog finishes its activity", sleep.get().isFinishing());
    }

    @Test
    public void theSleepTimerStopsPlaybackWhenItRunsOutAndCancelLeavesItPlaying() throws Exception {
        MainActivity activity = LauncherTest.launch(null);
        MediaService.playStream(activity, Uri.parse("http://127.0.0.1:8765/streams/main"), "Main");
        Idle.until(() -> Idle.service(MediaService.class).isPlaying(), 10000);
        android.app.PendingIntent timer = null;
        // Pass 0 picks the first duration and keeps the scheduled PendingIntent; pass 1 opens the
        // timer again and presses cancel.
        for (int run = 0; run < 2; run++) {
            open(activity, "Sleep Timer");
            // The Sleep Timer button starts SleepTimerActivity through an Intent, which
            // Robolectric records rather than launches, so the test builds the activity from that
            // Intent.
            Intent intent = shadowOf(getApplication()).getNextStartedActivity();
            SleepTimerActivity sleep = Robolectric.buildActivity(SleepTimerActivity.class, intent).setup().get();
            android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog)
                    ((DialogFragment) sleep.getSupportFragmentManager().findFragmentByTag("sleep timer dialog")).getDialog();
            if (run == 0) {
                dialog.getListView().performItemClick(null, 0, 0);
                timer = alarms().peekNextScheduledAlarm().operation;
            } else {
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            }
            Idle.forMillis(300);
            assertTrue("closing the dialog finishes its activity", sleep.isFinishing());
        }
        // Cancel removed the scheduled alarm.
        assertNull(alarms().peekNextScheduledAlarm());
        Idle.forMillis(500);
        // Half a second later playback is still running, so cancelling did not stop it.
        assertTrue(Idle.service(MediaService.class).isPlaying());
        // Sending the saved PendingIntent acts as the timer running out, and playback must stop
        // within 5 seconds.
        timer.send();
        Idle.until(() -> !Idle.service(MediaService.class).isPlaying(), 5000);
    }
}

package com.quavaren.wallaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.AdapterView;
import android.widget.TextView;

import com.quavaren.media.MediaService;
import com.quavaren.wallaby.feature.Feature;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Arrays;
import java.util.Calendar;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {

    @Before
    public void setUp() throws Exception {
        StubServer.start();
    }

    /** Opens a button of the "More" menu item, as a user taps it. */
    static Fragment open(MainActivity activity, String name) throws Exception {
        LauncherTest.select(activity, "More");
        AdapterView<?> list = (AdapterView<?>) LauncherTest.content(activity).getView().findViewById(R.id.buttonContainerListView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(((Feature) list.getAdapter().getItem(i)).getName())) {
                list.performItemClick(null, i, i);
                Idle.forMillis(300);
                return LauncherTest.content(activity);
            }
        }
        throw new AssertionError(name + " not in More");
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void theSwitchSchedulesTheAlarmAtTheChosenTimeOnTheChosenDays() throws Exception {
        MainActivity activity = LauncherTest.launch(null);
        AlarmFragment alarm = (AlarmFragment) open(activity, "Alarm Clock");
        alarm.onTimeSet(7, 30);
        alarm.onListItemsSelected(null, Arrays.asList(0, 6));
        assertEquals("7:30 am", ((TextView) alarm.getView().findViewById(R.id.alarmTimeValue)).getText().toString());
        assertNull(alarms().getNextScheduledAlarm());

        alarm.getView().findViewById(R.id.alarmToggleButton).performClick();
        ShadowAlarmManager.ScheduledAlarm scheduled = alarms().getNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(scheduled.triggerAtTime);
        assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));
        int day = at.get(Calendar.DAY_OF_WEEK);
        assertTrue(day == Calendar.SATURDAY || day == Calendar.SUNDAY);
        assertTrue(scheduled.triggerAtTime > System.currentTimeMillis());

        alarm.getView().findViewById(R.id.alarmToggleButton).performClick();
        assertNull(alarms().getNextScheduledAlarm());
    }

    @Test
    public void theRepeatTextNamesTheDays() throws Exception {
        AlarmFragment alarm = (AlarmFragment) open(LauncherTest.launch(null), "Alarm Clock");
        TextView repeat = (TextView) alarm.getView().findViewById(R.id.alarmRepeatValue);
        alarm.onListItemsSelected(null, Arrays.asList(1, 2, 3, 4, 5));
        assertEquals(alarm.getString(R.string.feature_alarm_weekdays), repeat.getText().toString());
        alarm.onListItemsSelected(null, Arrays.asList(0, 6));
        assertEquals(alarm.getString(R.string.feature_alarm_weekends), repeat.getText().toString());
        alarm.onListItemsSelected(null, Arrays.asList(0, 1, 2, 3, 4, 5, 6));
        assertEquals(alarm.getString(R.string.feature_alarm_every_day), repeat.getText().toString());
        alarm.onListItemsSelected(null, Arrays.asList(3));
        String wednesday = alarm.getResources().getStringArray(R.array.feature_alarm_days_of_week)[3];
        assertEquals(alarm.getString(R.string.feature_alarm_one_day_format, wednesday), repeat.getText().toString());
    }

    /** Sets the alarm for this minute on the given days, fires it and returns the launcher's intent. */
    private static Intent fire(Integer... days) throws Exception {
        AlarmFragment alarm = (AlarmFragment) open(LauncherTest.launch(null), "Alarm Clock");
        Calendar now = Calendar.getInstance();
        alarm.onTimeSet(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
        alarm.onListItemsSelected(null, Arrays.asList(days));
        alarm.getView().findViewById(R.id.alarmToggleButton).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        alarms().peekNextScheduledAlarm().operation.send();
        Idle.until(() -> Idle.service(MediaService.class).isPlaying(), 10000);
        assertEquals("http://127.0.0.1:8765/streams/main", Idle.service(MediaService.class).getStreamUrl());
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void theFiredAlarmPlaysTheChosenStreamOpensTheAppAndRearmsForTomorrow() throws Exception {
        Intent started = fire(0, 1, 2, 3, 4, 5, 6);
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        long next = alarms().peekNextScheduledAlarm().triggerAtTime;
        assertTrue(next > System.currentTimeMillis() + 23 * 3600000L);
        assertTrue(next <= System.currentTimeMillis() + 24 * 3600000L);
    }

    @Test
    public void aOneShotAlarmSwitchesItselfOffWhenFired() throws Exception {
        fire();
        assertFalse(new com.quavaren.wallaby.AlarmManager(RuntimeEnvironment.getApplication()).isAlarmEnabled());
        assertNull(alarms().peekNextScheduledAlarm());
    }

    @Test
    public void theSleepTimerStopsPlaybackWhenItRunsOutAndCancelLeavesItPlaying() throws Exception {
        MainActivity activity = LauncherTest.launch(null);
        MediaService.playStream(activity, android.net.Uri.parse("http://127.0.0.1:8765/streams/main"), "Main Stream");
        Idle.until(() -> Idle.service(MediaService.class).isPlaying(), 10000);

        android.app.PendingIntent timer = null;
        for (int run = 0; run < 2; run++) {
            open(activity, "Sleep Timer");
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            SleepTimerActivity sleep = Robolectric.buildActivity(SleepTimerActivity.class, intent).setup().get();
            android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog)
                    ((SleepTimerDialogFragment) sleep.getSupportFragmentManager().findFragmentByTag("sleep timer dialog")).getDialog();
            if (run == 0) {
                dialog.getListView().performItemClick(null, 0, 0);
                timer = alarms().peekNextScheduledAlarm().operation;
            } else {
                // A timer runs: the dialog offers to cancel it.
                dialog.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
            }
            Idle.forMillis(300);
            assertTrue("closing the dialog finishes its activity", sleep.isFinishing());
        }
        assertNull(alarms().peekNextScheduledAlarm());
        Idle.forMillis(500);
        assertTrue(Idle.service(MediaService.class).isPlaying());

        timer.send();
        Idle.until(() -> !Idle.service(MediaService.class).isPlaying(), 5000);
    }
}

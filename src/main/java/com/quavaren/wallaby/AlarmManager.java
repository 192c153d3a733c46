/*
 * Keeps one alarm's settings (on flag, hour, minute, seven weekday flags, sound) in the
 * "alarmprefs" preferences and schedules it with the system alarm service. Each setter writes its
 * value to preferences at once and, if the alarm is on, calls setAlarmEnabled(true) again, which
 * recomputes the next occurrence with getNextAlarm and replaces the earlier schedule. Every
 * instance builds an equal broadcast PendingIntent for AlarmReceiver, so an instance made in the
 * receiver can reschedule or cancel an alarm that another instance set.
 */
package com.quavaren.wallaby;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.SparseBooleanArray;

import com.quavaren.wallaby.data.AlarmAudio;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class AlarmManager {

    private final android.app.AlarmManager _alarmManager;
    private final SharedPreferences _sharedPreferences;

    // Settings
    private boolean _isAlarmOn = false;
    private int _alarmHour;
    private int _alarmMinutes;
    /**
     * Keys 0 to 6 follow Calendar.DAY_OF_WEEK minus one, so 0 is Sunday and 6 is Saturday; they
     * are stored as preferences "d0" to "d6".
     */
    private SparseBooleanArray _alarmActiveDays;
    /**
     * Null when no usable sound was loaded, and setAlarmEnabled then refuses to turn the alarm on.
     */
    private AlarmAudio _sound;

    private PendingIntent _alarmIntent;

    public AlarmManager(Context context) {
        _alarmManager = (android.app.AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        _sharedPreferences = context.getSharedPreferences("alarmprefs", Context.MODE_PRIVATE);
        _isAlarmOn = _sharedPreferences.getBoolean("on", false);
        _alarmHour = _sharedPreferences.getInt("hours", 6);
        _alarmMinutes = _sharedPreferences.getInt("minutes", 0);
        try {
            _sound = new AlarmAudio(new JSONObject(_sharedPreferences.getString("sound", "")));
        } catch (JSONException e) {
            // A stored sound that fails to parse is removed from preferences, leaving _sound null
            // for this instance and later ones.
            _sharedPreferences.edit().remove("sound").apply();
        }

        _alarmActiveDays = new SparseBooleanArray(7);
        for (int i = 0; i < 7; ++i) {
            _alarmActiveDays.put(i, _sharedPreferences.getBoolean("d" + i, false));
        }

        // Request code 0 and the same explicit intent give every instance a matching
        // PendingIntent, which is what lets cancel in setAlarmEnabled remove an alarm scheduled by
        // another instance.
        _alarmIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, AlarmReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public AlarmAudio getSound() {
        return _sound;
    }

    public void setSound(AlarmAudio sound) {
        _sound = sound;
        try {
            // If serializing fails, the new sound lives only in memory and is gone on the next
            // load; setting a sound neither enables nor reschedules the alarm.
            _sharedPreferences.edit().putString("sound", _sound.toJson().toString()).apply();
        } catch (JSONException ignored) {}
    }

    public int getAlarmHour() {
        return _alarmHour;
    }

    public int getAlarmMinutes() {
        return _alarmMinutes;
    }

    public void updateAfterAlarm() {
        // Reschedule if any day is active, otherwise turn the alarm off
        boolean hasActiveDays = false;

        for (int i = 0; i < 7; ++i) {
            if (_alarmActiveDays.get(i)) {
                hasActiveDays = true;
                break;
            }
        }

        // Enabling again recomputes from the current time, so a repeating alarm moves to its next
        // active day; an alarm with no days is treated as a one-off and switched off.
        if (hasActiveDays) {
            setAlarmEnabled(true);
        } else {
            setAlarmEnabled(false);
        }
    }

    public String getAlarmTimeString() {
        // Converts the 24-hour setting to 12-hour text: hour 0, minute 5 gives "12:05 am", 12:30
        // gives "12:30 pm", 13:07 gives "1:07 pm".
        if (_alarmHour == 0) {
            return String.format(Locale.US, "%1$d:%2$02d %3$s", 12, _alarmMinutes, "am");
        } else if (_alarmHour == 12) {
            return String.format(Locale.US, "%1$d:%2$02d %3$s", 12, _alarmMinutes, "pm");
        } else if (_alarmHour > 12) {
            return String.format(Locale.US, "%1$d:%2$02d %3$s", _alarmHour - 12, _alarmMinutes, "pm");
        } else {
            return String.format(Locale.US, "%1$d:%2$02d %3$s", _alarmHour, _alarmMinutes, "am");
        }
    }

    public boolean isAlarmEnabled() {
        return _isAlarmOn;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void setAlarmEnabled(boolean isAlarmOn) {
        // An alarm also needs a sound: without one it is stored, scheduled and reported off.
        this._isAlarmOn = isAlarmOn && _sound != null;
        if (_isAlarmOn) {
            _sharedPreferences.edit().putBoolean("on", true).apply();

            // From KitKat on, plain set may be delivered late because the system batches alarms,
            // so setExact is used there; both wake the device at a wall-clock time.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                _alarmManager.setExact(
                        android.app.AlarmManager.RTC_WAKEUP,
                        getNextAlarmTime(),
                        _alarmIntent);
            } else {
                _alarmManager.set(
                        android.app.AlarmManager.RTC_WAKEUP,
                        getNextAlarmTime(),
                        _alarmIntent);
            }
        } else {
            _sharedPreferences.edit().putBoolean("on", false).apply();
            _alarmManager.cancel(_alarmIntent);
        }
    }

    public boolean isAlarmActiveOnDay(int day) {
        return _alarmActiveDays.get(day);
    }

    public void setAlarmActiveDays(List<Integer> activeDays) {
        SharedPreferences.Editor editor = _sharedPreferences.edit();
        for (int i = 0; i < 7; ++i) {
            // Every day is rewritten, so days missing from the list are cleared; values outside 0
            // to 6 are ignored and duplicates change nothing.
            boolean active = activeDays.contains(i);
            _alarmActiveDays.put(i, active);
            editor.putBoolean("d" + i, active);
        }
        editor.apply();
        if (_isAlarmOn) {
            setAlarmEnabled(true);
        }
    }

    public void setAlarmTime(int hour, int minutes) {
        this._alarmHour = hour;
        this._alarmMinutes = minutes;
        _sharedPreferences.edit()
                .putInt("hours", hour)
                .putInt("minutes", minutes)
                .apply();
        if (_isAlarmOn) {
            setAlarmEnabled(true);
        }
    }

    /**
     * Returns the next moment the alarm should ring, at second and millisecond zero, in the
     * device's default time zone.
     */
    public Calendar getNextAlarm() {
        Calendar nextAlarm = Calendar.getInstance();
        nextAlarm.set(Calendar.MILLISECOND, 0);
        nextAlarm.set(Calendar.SECOND, 0);
        int day = nextAlarm.get(Calendar.DAY_OF_WEEK) - 1;
        int hour = nextAlarm.get(Calendar.HOUR_OF_DAY);
        int minute = nextAlarm.get(Calendar.MINUTE);
        // Scans from today to Saturday; today counts only if the alarm time is still ahead, an
        // equal minute counting as passed. Example: Wednesday (3) at 08:00, alarm 07:00, days {3,
        // 5}: day 3 is skipped because 07:00 has passed, day 5 adds two days, giving Friday 07:00.
        for (int i = day; i < 7; ++i) {
            if (_alarmActiveDays.get(i)) {
                if (i != day || _alarmHour > hour || (_alarmHour == hour && _alarmMinutes > minute)) {
                    nextAlarm.add(Calendar.DAY_OF_MONTH, i - day);
                    nextAlarm.set(Calendar.HOUR_OF_DAY, _alarmHour);
                    nextAlarm.set(Calendar.MINUTE, _alarmMinutes);
                    return nextAlarm;
                }
            }
        }

        // Wraps into next week with offset i + 7 - day. Example: Friday (5) with only Monday (1)
        // active adds 3 days; if only today is active and its time has passed, i equals day and
        // the alarm lands a full week later.
        for (int i = 0; i <= day; ++i) {
            if (_alarmActiveDays.get(i)) {
                nextAlarm.add(Calendar.DAY_OF_MONTH, i + 7 - day);

                nextAlarm.set(Calendar.HOUR_OF_DAY, _alarmHour);
                nextAlarm.set(Calendar.MINUTE, _alarmMinutes);

                return nextAlarm;
            }
        }

        // No day selected: make it the nearest alarm regardless of selected days
        nextAlarm.set(Calendar.HOUR_OF_DAY, _alarmHour);
        nextAlarm.set(Calendar.MINUTE, _alarmMinutes);

        // Example: at 08:00 an alarm set for 07:00 moves to tomorrow, while one set for 09:00
        // stays today.
        if (_alarmHour < hour || (_alarmHour == hour && _alarmMinutes <= minute)) {
            nextAlarm.add(Calendar.DAY_OF_MONTH, 1);
        }

        return nextAlarm;
    }

    private long getNextAlarmTime() {
        return getNextAlarm().getTimeInMillis();
    }
}

/*
 * Screen for one alarm that shows the on/off switch, the time, the repeat days and the sound, all
 * colored from the Alarm feature. Each edit opens a dialog on the child fragment manager. The
 * dialog reports back through a listener callback, which writes to AlarmManager and then redraws
 * everything with updateAlarmDisplay. Views are bound by inject in onCreateView and released by
 * reset in onDestroyView. The host must implement EventTrackerInterface, and turning the alarm on
 * logs an event by time-of-day band.
 */
package com.quavaren.wallaby;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.quavaren.view.ColorableSwitch;
import com.quavaren.wallaby.data.AlarmAudio;
import com.quavaren.wallaby.feature.Alarm;
import com.quavaren.wallaby.feature.FeatureColors;
import com.jacobsmedia.view.ListDialogFragment;
import com.jacobsmedia.view.TimePickerFragment;

import java.util.ArrayList;
import java.util.List;

public class AlarmFragment extends Fragment implements ListDialogFragment.ListDialogFragmentListener, ListDialogFragment.ListDialogFragmentMultiChoiceListener, TimePickerFragment.TimePickerFragmentListener
{
	/**
	 * The arguments hold the alarm feature and the base list of sounds, under fixed keys that
	 * onCreate reads back.
	 */
	public static AlarmFragment newInstance(Alarm feature, ArrayList<AlarmAudio> audio)
	{
		AlarmFragment fragment = new AlarmFragment();
		Bundle args = new Bundle(2);
		args.putParcelable("com.quavaren.wallaby.feature", feature);
		args.putParcelableArrayList("com.quavaren.wallaby.Streams", audio);
		fragment.setArguments(args);
		return fragment;
	}
 
	/**
	 * Bound views, set by inject in onCreateView and nulled by reset in onDestroyView.
	 */
	ColorableSwitch _toggle;
	
	TextView _time;
	
	TextView _repeat;
	
	TextView _soundName;
	
	List<TextView> _labels;
	
	/**
	 * Holds the stored alarm state; every dialog callback writes through it, and the display is
	 * then redrawn from it.
	 */
	private AlarmManager _alarmManager;
	private String[] _dayNames;
	/**
	 * Display names in the same order as _sounds, so a position chosen in the sound dialog indexes
	 * both.
	 */
	private String[] _soundNames;
	private Alarm _feature;
	private List<AlarmAudio> _sounds;
	private AlarmAudio _sound;
	private EventTrackerInterface _eventTracker;
	
	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		
		try
		{
			// Fails at attach time if the host cannot log events, rather than later when the alarm
			// is switched on.
			_eventTracker = (EventTrackerInterface)context;
		} 
		catch (ClassCastException e)
		{
			throw new ClassCastException(context.toString()
					+ " must implement " + EventTrackerInterface.class.getSimpleName());
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	
		_alarmManager = new AlarmManager(getActivity());
		_dayNames = getResources().getStringArray(R.array.feature_alarm_days_of_week);
		
		Bundle arguments = getArguments();
		
		_feature = arguments.getParcelable("com.quavaren.wallaby.feature");
		// A copy, so a recreated fragment reading the same arguments does not append twice.
		_sounds = new ArrayList<AlarmAudio>(arguments.<AlarmAudio>getParcelableArrayList("com.quavaren.wallaby.Streams"));
		// Feature-specific sounds are appended after the streams, which fixes the positions that
		// onListItemSelected relies on.
		_sounds.addAll(_feature.getAdditionalAudio());
		
		_soundNames = new String[_sounds.size()];
		for(int ix = 0; ix < _soundNames.length; ix++ )
		{
			_soundNames[ix] = _sounds.get(ix).name;
		}

		// A stored sound wins. With none stored, the first list entry is chosen and saved; with an
		// empty list, _sound stays null and no name is shown.
		_sound = _alarmManager.getSound();
		
		if(_sound == null && _sounds.size() > 0)
		{
			_sound = _sounds.get(0);
			_alarmManager.setSound(_sound);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
        View v = inflater.inflate(R.layout.fragment_alarm, container, false);
        
        v.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				switch(event.getActionMasked())
				{
				case MotionEvent.ACTION_UP:
					// The root consumes every touch so nothing underneath reacts; calling
					// performClick on release still reports a click for the view.
					v.performClick();
					break;
				}
				// Returning true consumes inside the screen
				return true;
			}
		});
        
        // Views must be bound before the coloring and the display update below touch them.
        inject(ButterKnife.Finder.VIEW, this, v);
		
		int mainForegroundColor = _feature.getForegroundColor();
		v.setBackgroundColor(_feature.getBackgroundColor());
		_time.setTextColor(mainForegroundColor);
		_repeat.setTextColor(mainForegroundColor);
		_soundName.setTextColor(mainForegroundColor);
		
		_toggle.setColors(_feature.getColors());
		
		ButterKnife.apply(_labels, LABEL_SETTER, _feature);
		
		// Dividers use a border color derived from the foreground color rather than the foreground
		// color itself.
		int dividerColor = FeatureColors.createBorderColor(mainForegroundColor);
		v.findViewById(R.id.alarmDivider1).setBackgroundColor(dividerColor);
		v.findViewById(R.id.alarmDivider2).setBackgroundColor(dividerColor);
		v.findViewById(R.id.alarmDivider3).setBackgroundColor(dividerColor);
		v.findViewById(R.id.alarmDivider4).setBackgroundColor(dividerColor);
        
        // Fills the views from stored state; this also sets the switch, which calls toggleAlarm
        // with the stored value.
        updateAlarmDisplay();
        
        return v;
	}
	
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		reset(this);
	}
	
	/**
	 * Applied to each of the four label views; the index is unused and every label gets the
	 * feature's foreground color.
	 */
	static final ButterKnife.Setter<TextView, Alarm> LABEL_SETTER = new ButterKnife.Setter<TextView, Alarm>()
	{
		@Override
		public void set(TextView view, Alarm feature, int index)
		{
			view.setTextColor(feature.getForegroundColor());
		}
	};
	
	@Override
	public void onTimeSet(int hourOfDay, int minutes) 
	{
		_alarmManager.setAlarmTime(hourOfDay, minutes);
		updateAlarmDisplay();
	}
	
	@Override
	public void onListItemsSelected(ListDialogFragment dialog, List<Integer> selected) 
	{
		// selected holds the checked positions from the repeat dialog, stored as the active days.
		_alarmManager.setAlarmActiveDays(selected);
		updateAlarmDisplay();
	}
	
	@Override
	public void onListItemSelected(ListDialogFragment dialog, int position) 
	{
		// position indexes _sounds directly, which lines up with _soundNames shown in the dialog.
		_sound = _sounds.get(position);
		_alarmManager.setSound(_sound);
		updateAlarmDisplay();
	}
	
	public void doSetTime()
	{
		TimePickerFragment dialog = TimePickerFragment.newInstance(R.string.feature_alarm_set_time,
																   _alarmManager.getAlarmHour(),
																   _alarmManager.getAlarmMinutes());
		dialog.setTimePickerFragmentListener(this);
		// Each of the three dialogs uses the same tag on the child fragment manager.
		dialog.show(getChildFragmentManager(), "dialog");
	}
	
	public void doSetRepeat()
	{
		// Seven flags, one per day index 0 to 6, preset from the stored days so the dialog opens
		// with the current choice.
		boolean[] checked = new boolean[7];
		for(int ix = 0; ix < 7; ix++)
		{
			checked[ix] = _alarmManager.isAlarmActiveOnDay(ix);
		}
		
		ListDialogFragment dialog = ListDialogFragment.newMultiChoiceInstance(R.string.feature_alarm_repeat, 
																			  getResources().getStringArray(R.array.feature_alarm_repeat_options), 
																			  checked,
																			  true);
		dialog.setListDialogFragmentMultiChoiceListener(this);
		dialog.show(getChildFragmentManager(), "dialog");
	}
	
	public void doSetSound()
	{
		ListDialogFragment dialog = ListDialogFragment.newInstance(R.string.feature_alarm_sound, 
																   _soundNames, 
																   true);
		dialog.setListDialogFragmentListener(this);
		dialog.show(getChildFragmentManager(), "dialog");
	}
	
	public void toggleAlarm(boolean isChecked)
	{
		// updateAlarmDisplay sets the switch to the stored state; that is no change to save or log.
		if(isChecked == _alarmManager.isAlarmEnabled())
		{
			return;
		}
		_alarmManager.setAlarmEnabled(isChecked);
		
		if(isChecked)
		{
			String category;
			
			int hour = _alarmManager.getAlarmHour();
			// Hours fall into four six-hour bands for the event; for example, hour 17 is not below
			// 6 or 12 but is below 18, giving "12pm - 6pm".
			if(hour < 6)
			{
				category = "12am - 6am";
			} 
			else if(hour < 12)
			{
				category = "6am - 12pm";
			} 
			else if(hour < 18)
			{
				category = "12pm - 6pm";
			} 
			else
			{
				category = "6pm - 12am";
			}
			
			_eventTracker.logEvent(EventTrackerInterface.EventType.ALARM_SET, category);
		}
	}
		
	private void updateAlarmDisplay()
	{
		_toggle.setChecked(_alarmManager.isAlarmEnabled());
		_time.setText(_alarmManager.getAlarmTimeString());
		
		ArrayList<String> repeatDays = new ArrayList<String>(6);
		
		boolean everyDay = true;
		boolean weekdays = true;
		boolean weekends = true;
		
		// One pass over day indices 0 to 6, where 0 and 6 count as weekend. An active weekend day
		// clears weekdays, and an active weekday clears weekends. An inactive day clears everyDay
		// and its own group's flag. Example: with only days 1 to 5 active, weekdays stays true and
		// the other two flags become false.
		for(int ix = 0; ix < 7; ix++)
		{
			if(_alarmManager.isAlarmActiveOnDay(ix))
			{
				 repeatDays.add(_dayNames[ix]);
				 if((ix == 0) || (ix == 6))
				 {
					 weekdays = false;
				 }
				 else
				 {
					 weekends = false;
				 }
			}
			else
			{
				if((ix == 0) || (ix == 6))
				{
					weekends = false;
				}
				else
				{
					weekdays = false;
				}
				
				everyDay = false;
			}
		}
		
		if(everyDay)
		{
			_repeat.setText(R.string.feature_alarm_every_day);
		} 
		else if(weekdays)
		{
			_repeat.setText(R.string.feature_alarm_weekdays);
		}
		else if(weekends)
		{
			_repeat.setText(R.string.feature_alarm_weekends);
		}
		else
		{
			// Reached when no group fits. Zero active days gives the never text, one or two use
			// format strings, and three or more are listed by the first three characters of each
			// name, separated by ", ".
			switch(repeatDays.size())
			{
			case 0:
				_repeat.setText(R.string.feature_alarm_repeat_never);
				break;
				
			case 1:
				_repeat.setText(getString(R.string.feature_alarm_one_day_format, repeatDays.get(0)));
				break;
				
			case 2:
				_repeat.setText(getString(R.string.feature_alarm_two_days_format, repeatDays.get(0), repeatDays.get(1)));
				break;
				
			default:
				StringBuilder sb = new StringBuilder(repeatDays.get(0).substring(0, 3));
				
				for(int ix = 1; ix < repeatDays.size(); ix++)
				{
					sb.append(", ");
					sb.append(repeatDays.get(ix).substring(0, 3));
				}
				_repeat.setText(sb.toString());
				break;
			}
		}
		
		// With no sound, the label keeps whatever text it already had.
		if(_sound != null)
		{
			_soundName.setText(_sound.name);
		}
	}

	// Binds the views of the fragment and their click and check listeners
	public static void inject(ButterKnife.Finder finder, final AlarmFragment target, Object source)
	{
		// The switch's listener forwards every checked change to toggleAlarm, including changes
		// made by updateAlarmDisplay.
		target._toggle = (ColorableSwitch) finder.findRequiredView(source, R.id.alarmToggleButton, "field '_toggle' and method 'toggleAlarm'");
		target._toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked)
			{
				target.toggleAlarm(isChecked);
			}
		});
		
		target._time = (TextView) finder.findRequiredView(source, R.id.alarmTimeValue, "field '_time'");
		target._repeat = (TextView) finder.findRequiredView(source, R.id.alarmRepeatValue, "field '_repeat'");
		target._soundName = (TextView) finder.findRequiredView(source, R.id.alarmSoundValue, "field '_soundName'");
		
		finder.findRequiredView(source, R.id.alarmSoundContainer, "method 'doSetSound'").setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				target.doSetSound();
			}
		});
		
		finder.findRequiredView(source, R.id.alarmRepeatContainer, "method 'doSetRepeat'").setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				target.doSetRepeat();
			}
		});
		
		finder.findRequiredView(source, R.id.alarmTimeContainer, "method 'doSetTime'").setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				target.doSetTime();
			}
		});
		
		// The four label views are gathered into one list so that LABEL_SETTER can color them
		// together.
		target._labels = ButterKnife.Finder.listOf(new TextView[] {
				(TextView) finder.findRequiredView(source, R.id.alarmTimeLabel, "_labels"),
				(TextView) finder.findRequiredView(source, R.id.alarmRepeatLabel, "_labels"),
				(TextView) finder.findRequiredView(source, R.id.alarmSoundLabel, "_labels"),
				(TextView) finder.findRequiredView(source, R.id.alarmAlarmLabel, "_labels")});
	}
	
	// Releases the bound views
	public static void reset(AlarmFragment target)
	{
		// Drops the view references after the view is destroyed; the alarm state, sound list and
		// names are kept.
		target._toggle = null;
		target._time = null;
		target._repeat = null;
		target._soundName = null;
		target._labels = null;
	}
}

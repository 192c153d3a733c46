/*
 * Wraps TimePickerDialog with this fragment as its OnTimeSetListener. newInstance stores the title
 * and initial time in the arguments, and onCreateDialog builds the dialog from them. onTimeSet
 * forwards the chosen hour and minute to a listener found at that moment.
 */
package com.jacobsmedia.view;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.widget.TimePicker;

/**
 * A dialog picking a time of day, shown in the device's 12/24-hour format. The chosen time goes
 * to the listener that was set, or else to the parent fragment, target fragment or activity that
 * implements {@link TimePickerFragmentListener}.
 */
public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

    public interface TimePickerFragmentListener {
        void onTimeSet(int hourOfDay, int minutes);
    }

    private static final String ARG_TITLE = "com.jacobsmedia.TITLE";
    private static final String ARG_HOUR = "com.jacobsmedia.HOUR";
    private static final String ARG_MINUTE = "com.jacobsmedia.MINUTE";

    /**
     * Lives only on this instance; after recreation it is null and onTimeSet falls back to the
     * parent, target or activity.
     */
    private TimePickerFragmentListener _listener;

    /**
     * @param hour hour of day, 0-23, shown first
     */
    public static TimePickerFragment newInstance(int title, int hour, int minute) {
        Bundle args = new Bundle();
        args.putInt(ARG_TITLE, title);
        args.putInt(ARG_HOUR, hour);
        args.putInt(ARG_MINUTE, minute);
        TimePickerFragment fragment = new TimePickerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void setTimePickerFragmentListener(TimePickerFragmentListener listener) {
        _listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        TimePickerDialog dialog = new TimePickerDialog(getActivity(), this, args.getInt(ARG_HOUR),
                args.getInt(ARG_MINUTE), DateFormat.is24HourFormat(getActivity()));
        int title = args.getInt(ARG_TITLE);
        // 0 means no title.
        if (title != 0) {
            dialog.setTitle(title);
        }
        return dialog;
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        TimePickerFragmentListener listener = _listener;
        // Same lookup order as the other dialogs; with no listener the chosen time is dropped.
        if (listener == null) {
            if (getParentFragment() instanceof TimePickerFragmentListener) {
                listener = (TimePickerFragmentListener) getParentFragment();
            } else if (getTargetFragment() instanceof TimePickerFragmentListener) {
                listener = (TimePickerFragmentListener) getTargetFragment();
            } else if (getActivity() instanceof TimePickerFragmentListener) {
                listener = (TimePickerFragmentListener) getActivity();
            }
        }
        if (listener != null) {
            listener.onTimeSet(hourOfDay, minute);
        }
    }
}

/*
 * Runs in one of two modes, picked by whether a checked array exists. Single choice uses setItems
 * and reports the tap at once. Multi choice keeps its own copy of the check states in _checked,
 * saves it in onSaveInstanceState, and reports the checked indices when OK is tapped. The
 * arguments hold the title, items, initial checks and cancel flag, so the dialog can be rebuilt
 * after recreation. Listeners are looked up at click time by findListener.
 */
package com.jacobsmedia.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * A dialog listing items. A single-choice list reports the tapped item and closes; a
 * multi-choice list shows check boxes and reports the checked items when OK is tapped. The
 * choice goes to the listener that was set, or else to the parent fragment, target fragment or
 * activity that implements the matching listener.
 */
public class ListDialogFragment extends DialogFragment {

    public interface ListDialogFragmentListener {
        void onListItemSelected(ListDialogFragment dialog, int which);
    }

    public interface ListDialogFragmentMultiChoiceListener {
        /**
         * @param selected the indices of the checked items, in ascending order
         */
        void onListItemsSelected(ListDialogFragment dialog, List<Integer> selected);
    }

    private static final String ARG_TITLE = "com.jacobsmedia.TITLE";
    private static final String ARG_ITEMS = "com.jacobsmedia.ITEMS";
    private static final String ARG_CHECKED = "com.jacobsmedia.CHECKED";
    private static final String ARG_CANCELABLE = "com.jacobsmedia.CANCELABLE";

    private ListDialogFragmentListener _listener;
    private ListDialogFragmentMultiChoiceListener _multiChoiceListener;
    /**
     * Working copy of the check states in multi-choice mode, null in single-choice mode;
     * onSaveInstanceState relies on that null to tell the modes apart.
     */
    private boolean[] _checked;

    /**
     * @param cancelable whether the dialog has a Cancel button and can be dismissed without a
     *                   choice
     */
    public static ListDialogFragment newInstance(int title, String[] items, boolean cancelable) {
        return create(title, items, null, cancelable);
    }

    public static ListDialogFragment newMultiChoiceInstance(int title, String[] items, boolean[] checked, boolean cancelable) {
        // A null checked array becomes an all-false array as long as items, so this factory always
        // yields multi-choice mode; a null items array throws here.
        return create(title, items, checked == null ? new boolean[items.length] : checked, cancelable);
    }

    private static ListDialogFragment create(int title, String[] items, boolean[] checked, boolean cancelable) {
        Bundle args = new Bundle();
        args.putInt(ARG_TITLE, title);
        args.putStringArray(ARG_ITEMS, items);
        // The single-choice factory stores null here, and onCreateDialog reads that null as
        // single-choice mode.
        args.putBooleanArray(ARG_CHECKED, checked);
        args.putBoolean(ARG_CANCELABLE, cancelable);
        ListDialogFragment fragment = new ListDialogFragment();
        fragment.setArguments(args);
        // Sets the DialogFragment's own flag for Back and outside touches; the copy in the
        // arguments decides whether the Cancel button is shown.
        fragment.setCancelable(cancelable);
        return fragment;
    }

    public void setListDialogFragmentListener(ListDialogFragmentListener listener) {
        _listener = listener;
    }

    public void setListDialogFragmentMultiChoiceListener(ListDialogFragmentMultiChoiceListener listener) {
        _multiChoiceListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        String[] items = args.getStringArray(ARG_ITEMS);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        int title = args.getInt(ARG_TITLE);
        // 0 means no title.
        if (title != 0) {
            builder.setTitle(title);
        }

        // Saved check states take precedence over the initial ones, so a rotation keeps the user's
        // ticks.
        boolean[] checked = savedInstanceState != null ? savedInstanceState.getBooleanArray(ARG_CHECKED) : null;
        if (checked == null) checked = args.getBooleanArray(ARG_CHECKED);

        if (checked != null) {
            // Cloned so clicks never write into the arguments' array; the builder gets the same
            // array this listener updates, so the shown ticks and _checked agree.
            _checked = checked.clone();
            builder.setMultiChoiceItems(items, _checked, new DialogInterface.OnMultiChoiceClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    // Only records the tick; nothing is reported until OK.
                    _checked[which] = isChecked;
                }
            });
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    List<Integer> selected = new ArrayList<Integer>();
                    // Example: _checked {true, false, true} gives [0, 2].
                    for (int i = 0; i < _checked.length; i++) {
                        if (_checked[i]) selected.add(i);
                    }
                    ListDialogFragmentMultiChoiceListener listener = findListener(_multiChoiceListener,
                            ListDialogFragmentMultiChoiceListener.class);
                    if (listener != null) {
                        listener.onListItemsSelected(ListDialogFragment.this, selected);
                    }
                }
            });
        } else {
            // In this mode the dialog closes after a tap, once this listener has run.
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ListDialogFragmentListener listener = findListener(_listener, ListDialogFragmentListener.class);
                    if (listener != null) {
                        listener.onListItemSelected(ListDialogFragment.this, which);
                    }
                }
            });
        }

        if (args.getBoolean(ARG_CANCELABLE)) {
            // With a null listener the button only dismisses, with no callback.
            builder.setNegativeButton(android.R.string.cancel, null);
        }
        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Single-choice dialogs have nothing extra to save.
        if (_checked != null) {
            outState.putBooleanArray(ARG_CHECKED, _checked);
        }
    }

    /**
     * isInstance(null) is false, so a missing parent or target fragment is skipped; the order is
     * set listener, parent, target, activity.
     */
    private <L> L findListener(L listener, Class<L> type) {
        if (listener != null) return listener;
        if (type.isInstance(getParentFragment())) return type.cast(getParentFragment());
        if (type.isInstance(getTargetFragment())) return type.cast(getTargetFragment());
        if (type.isInstance(getActivity())) return type.cast(getActivity());
        return null;
    }
}

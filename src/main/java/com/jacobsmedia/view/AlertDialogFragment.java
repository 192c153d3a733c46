/*
 * Builds its AlertDialog only from the arguments bundle, so the dialog can be rebuilt the same way
 * after the fragment is recreated. The factory methods fill the bundle. onCreateDialog reads the
 * title, the message and the Cancel flag from it. Each button finds its listener at click time
 * through findListener.
 */
package com.jacobsmedia.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * A message dialog with an OK button and, when asked for, a Cancel button. The buttons are
 * reported to the listener given with {@link #setAlertDialogFragmentListener}, or else to the
 * parent fragment, target fragment or activity that implements {@link AlertDialogFragmentListener}.
 */
public class AlertDialogFragment extends DialogFragment {

    public interface AlertDialogFragmentListener {
        void onAlertDialogPositiveButton(AlertDialogFragment alertDialogFragment);

        void onAlertDialogNegativeButton(AlertDialogFragment alertDialogFragment);
    }

    private static final String ARG_TITLE = "com.jacobsmedia.TITLE";
    private static final String ARG_MESSAGE = "com.jacobsmedia.MESSAGE";
    private static final String ARG_MESSAGE_ID = "com.jacobsmedia.MESSAGE_ID";
    private static final String ARG_HAS_CANCEL = "com.jacobsmedia.HAS_CANCEL";

    /**
     * Not stored in the arguments, so it is null after the fragment is recreated; findListener
     * then falls back to the parent fragment, target fragment or activity.
     */
    private AlertDialogFragmentListener _listener;

    /**
     * @param message string resource of the message
     * @param hasCancel whether a Cancel button is shown next to OK
     */
    public static AlertDialogFragment newInstance(int message, boolean hasCancel) {
        Bundle args = new Bundle();
        // Only the resource id is stored here; onCreateDialog prefers it over a string message.
        args.putInt(ARG_MESSAGE_ID, message);
        args.putBoolean(ARG_HAS_CANCEL, hasCancel);
        AlertDialogFragment fragment = new AlertDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public static AlertDialogFragment newInstance(String title, String message, boolean hasCancel) {
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        args.putBoolean(ARG_HAS_CANCEL, hasCancel);
        AlertDialogFragment fragment = new AlertDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void setAlertDialogFragmentListener(AlertDialogFragmentListener listener) {
        _listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String title = args.getString(ARG_TITLE);
        if (title != null) {
            builder.setTitle(title);
        }
        // 0 means no resource id was given (the string factory never stores one), so the string
        // message is used instead.
        int messageId = args.getInt(ARG_MESSAGE_ID, 0);
        if (messageId != 0) {
            builder.setMessage(messageId);
        } else {
            builder.setMessage(args.getString(ARG_MESSAGE));
        }
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Looked up on each click rather than once, so it uses the parent, target or
                // activity in place at that moment.
                AlertDialogFragmentListener listener = findListener();
                if (listener != null) {
                    listener.onAlertDialogPositiveButton(AlertDialogFragment.this);
                }
            }
        });
        // Only the Cancel button is optional; Back and touches outside the dialog still dismiss it
        // without calling either listener method.
        if (args.getBoolean(ARG_HAS_CANCEL)) {
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AlertDialogFragmentListener listener = findListener();
                    if (listener != null) {
                        listener.onAlertDialogNegativeButton(AlertDialogFragment.this);
                    }
                }
            });
        }
        return builder.create();
    }

    private AlertDialogFragmentListener findListener() {
        // The first match wins, in the order: set listener, parent fragment, target fragment,
        // activity; with none, a click just closes the dialog.
        if (_listener != null) return _listener;
        if (getParentFragment() instanceof AlertDialogFragmentListener) {
            return (AlertDialogFragmentListener) getParentFragment();
        }
        if (getTargetFragment() instanceof AlertDialogFragmentListener) {
            return (AlertDialogFragmentListener) getTargetFragment();
        }
        if (getActivity() instanceof AlertDialogFragmentListener) {
            return (AlertDialogFragmentListener) getActivity();
        }
        return null;
    }
}

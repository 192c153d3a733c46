/*
 * Builds an AlertDialog whose only content is a padded, coloured text view, with all settings read
 * from the argument Bundle so the system can rebuild it. The listener is attached after
 * newInstance through setListener; the stop button and cancelling both reach it through
 * notifyClosed.
 */
package com.quavaren.wallaby;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * Shows a preroll's text in the feature's colours while the preroll plays. With showStop it has a
 * stop button and can be cancelled; the user closing it that way tells the listener. Dismissing it
 * from code tells no one.
 */
public class PrerollDialogFragment extends DialogFragment {

    public interface PrerollDialogListener {
        void onPrerollDialogClosed();
    }

    private static final String ARG_TEXT = "com.quavaren.wallaby.PrerollDialogFragment.TEXT";
    private static final String ARG_SHOW_STOP = "com.quavaren.wallaby.PrerollDialogFragment.SHOW_STOP";
    private static final String ARG_BACKGROUND = "com.quavaren.wallaby.PrerollDialogFragment.BACKGROUND";
    private static final String ARG_FOREGROUND = "com.quavaren.wallaby.PrerollDialogFragment.FOREGROUND";

    /**
     * Not part of the arguments, so unlike the text and colours it is not restored with the
     * fragment.
     */
    private PrerollDialogListener _listener;

    public static PrerollDialogFragment newInstance(String text, boolean showStop, int backgroundColor,
                                                    int foregroundColor) {
        Bundle args = new Bundle(4);
        args.putString(ARG_TEXT, text);
        args.putBoolean(ARG_SHOW_STOP, showStop);
        args.putInt(ARG_BACKGROUND, backgroundColor);
        args.putInt(ARG_FOREGROUND, foregroundColor);
        PrerollDialogFragment fragment = new PrerollDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(PrerollDialogListener listener) {
        _listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        boolean showStop = args.getBoolean(ARG_SHOW_STOP);
        // Without showStop the dialog cannot be cancelled and has no button, so onCancel never
        // fires and no listener is told; whoever shows it must dismiss it.
        setCancelable(showStop);

        TextView text = new TextView(getActivity());
        // 24dp converted to pixels for this screen's density, e.g. 36 pixels at density 1.5.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24,
                getResources().getDisplayMetrics());
        text.setPadding(padding, padding, padding, padding);
        text.setText(args.getString(ARG_TEXT));
        text.setTextColor(args.getInt(ARG_FOREGROUND));
        text.setBackgroundColor(args.getInt(ARG_BACKGROUND));
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setView(text);
        if (showStop) {
            builder.setNegativeButton(R.string.media_preroll_stop, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The button dismisses the dialog without cancelling it, so onCancel does not
                    // run and the listener is told exactly once, here.
                    notifyClosed();
                }
            });
        }
        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        notifyClosed();
    }

    private void notifyClosed() {
        // After recreation the listener is gone; the hosting fragment is the natural one.
        if (_listener == null && getParentFragment() instanceof PrerollDialogListener) {
            _listener = (PrerollDialogListener) getParentFragment();
        }
        if (_listener != null) {
            _listener.onPrerollDialogClosed();
        }
    }
}

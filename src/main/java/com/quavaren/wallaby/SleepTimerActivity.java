/*
 * Shows the sleep timer dialog over this activity and finishes the activity when the dialog
 * reports that it closed.
 */
package com.quavaren.wallaby;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class SleepTimerActivity extends AppCompatActivity implements SleepTimerDialogFragment.SleepTimerDialogCloseListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // A recreated activity gets its dialog back from the fragment manager.
        SleepTimerDialogFragment dialog = (SleepTimerDialogFragment) getSupportFragmentManager().findFragmentByTag("sleep timer dialog");
        if (dialog == null) {
            dialog = new SleepTimerDialogFragment();
            dialog.show(getSupportFragmentManager(), "sleep timer dialog");
        }
        // The listener is set on every create, whether the dialog is new or came back from the
        // fragment manager.
        dialog.setCloseListener(this);
    }

    @Override
    public void onSleepTimerDialogClose(SleepTimerDialogFragment dialog) {
        finish();
    }
}

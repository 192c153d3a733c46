package com.quavaren.wallaby;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Exists only to show the sleep timer dialog; closing the dialog finishes the activity.
 */
public class SleepTimerActivity extends AppCompatActivity implements SleepTimerDialogFragment.SleepTimerDialogCloseListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        SleepTimerDialogFragment dialog = new SleepTimerDialogFragment();
        dialog.setCloseListener(this);
        dialog.show(getSupportFragmentManager(), "sleep timer dialog");
    }

    @Override
    public void onSleepTimerDialogClose(SleepTimerDialogFragment dialog) {
        finish();
    }
}

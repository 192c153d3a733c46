/*
 * Hands out view ids for views built in code: on API 17 and later it uses the platform, below that
 * a process-wide counter of its own.
 */
package com.jacobsmedia.util;

import android.os.Build;
import android.view.View;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * View helpers.
 */
public class ViewUtils {

    // Ids at or above 0x00FFFFFF could clash with aapt's resource ids.
    private static final AtomicInteger _nextGeneratedId = new AtomicInteger(1);

    /**
     * Returns a view id not used by any resource, like View.generateViewId.
     */
    public static int generateViewId() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return View.generateViewId();
        }
        // Compare-and-set loop: if another thread changed the counter between get and
        // compareAndSet, it retries; past 0x00FFFFFF the counter wraps to 1, so 0 is never
        // returned.
        for (;;) {
            final int result = _nextGeneratedId.get();
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF) newValue = 1;
            if (_nextGeneratedId.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }
}

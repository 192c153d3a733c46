package com.quavaren.wallaby;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

/**
 * Volley and the media threads do real I/O against the stub server and post back to the main
 * looper, which Robolectric keeps paused: this idles it until a condition holds.
 */
public final class Idle {
    private Idle() {
    }

    public static void until(Callable<Boolean> condition, long timeoutMillis) throws Exception {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("Timed out waiting for a condition");
            }
            Thread.sleep(20);
        }
    }

    /** Idles the main looper for a while of real time. */
    public static void forMillis(long millis) throws Exception {
        long deadline = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}

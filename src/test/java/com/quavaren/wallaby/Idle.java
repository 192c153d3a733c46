/*
 * Drives Robolectric tests that wait on real background I/O. until loops through four steps until
 * its condition holds: idle the main looper, hand started intents to their services, test the
 * condition, then sleep 20 ms. It throws once the wall-clock deadline passes. Services live in
 * SERVICES, one instance per class, created on first use through service(). The whole map is
 * destroyed when RuntimeEnvironment hands out a different Application object, which marks a new
 * test. forMillis is until with a time condition. dropEarlierReceivers resets the
 * LocalBroadcastManager singleton.
 */
package com.quavaren.wallaby;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.quavaren.media.MediaService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Volley and the media threads do real I/O against the stub server and post back to the main
 * looper, which Robolectric keeps paused: this idles it until a condition holds. Robolectric also
 * starts and binds no service by itself: while idling, each intent the app starts is handed to
 * the one running instance of its service, as Android does.
 */
public final class Idle {
    /**
     * Keyed by the service's class name. An entry lives only as long as the Application stored in
     * __application.
     */
    private static final Map<String, Service> SERVICES = new HashMap<>();
    /**
     * The application whose services are in SERVICES. When it differs from the current one, a new
     * test has begun.
     */
    private static Application __application;

    private Idle() {
    }

    /** The running instance of a service, created (and bindable) on first use. */
    @SuppressWarnings("unchecked")
    public static synchronized <S extends Service> S service(Class<S> serviceClass) {
        Application application = RuntimeEnvironment.getApplication();
        if (application != __application) {
            // A new test: the last test's services end (as the process would), and new ones start.
            for (Service old : SERVICES.values()) {
                // onDestroy is called directly on each instance; nothing else stops these
                // services.
                old.onDestroy();
            }
            SERVICES.clear();
            __application = application;
        }
        Service service = SERVICES.get(serviceClass.getName());
        if (service == null) {
            // buildService(...).create() runs the service's onCreate before it is stored or bound.
            service = Robolectric.buildService(serviceClass).create().get();
            SERVICES.put(serviceClass.getName(), service);
            ComponentName name = new ComponentName(application, serviceClass);
            Intent intent = new Intent(application, serviceClass);
            // onBind is called here and again for the per-intent registration, so each
            // registration holds the binder returned by its own call.
            shadowOf(application).setComponentNameAndServiceForBindService(name, service.onBind(intent));
            // The default above answers one service only: a bind with its plain intent reaches each.
            shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent, name, service.onBind(intent));
        }
        // The cast holds because the map key is the class name of serviceClass itself.
        return (S) service;
    }

    /** Hands the started intents to their services. */
    @SuppressWarnings("unchecked")
    public static void deliverStartedServices() throws Exception {
        Intent intent;
        // getNextStartedService removes each intent as it returns it. The loop ends only when the
        // queue is empty, so intents started while another is being handled are delivered too.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // The intent must name an explicit component; its class name is loaded to find or
            // create the matching service.
            Class<? extends Service> serviceClass = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            // Every start is delivered with flags 0 and start id 1.
            service(serviceClass).onStartCommand(intent, 0, 1);
        }
    }

    public static void until(Callable<Boolean> condition, long timeoutMillis) throws Exception {
        // MediaService is created and registered for binding before the first idle, so anything
        // that binds to it during the wait reaches the shared instance.
        service(MediaService.class);
        // The timeout is wall-clock time, because Volley and media threads run in real time and
        // not on the paused looper.
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            deliverStartedServices();
            if (condition.call()) {
                return;
            }
            // The condition is tested before the deadline, so a condition that first holds on the
            // last pass still returns rather than throws.
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("Timed out waiting for a condition");
            }
            // The sleep gives background threads real time to post their results before the next
            // idle.
            Thread.sleep(20);
        }
    }

    /** Screens of earlier tests, never stopped, hear no more broadcasts, as in a new process. */
    static void dropEarlierReceivers() throws Exception {
        // Clearing the static mInstance field makes the next getInstance build a fresh manager
        // that has no receivers registered.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Idles the main looper for a while of real time. */
    public static void forMillis(long millis) throws Exception {
        final long deadline = System.currentTimeMillis() + millis;
        // The timeout is one second longer than the wait itself, so the time condition always
        // wins. For example, forMillis(300) waits about 300 ms under a 1300 ms timeout.
        until(() -> System.currentTimeMillis() >= deadline, millis + 1000);
    }
}

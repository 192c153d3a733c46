/*
 * Launches the app the way the launcher would and leaves a screenshot and a text dump instead of
 * asserting anything. It starts the stub server and builds whatever activity the package's launch
 * intent names, optionally adding a deep link, a menu selection and a tap chosen by system
 * properties. It then waits, lays the window out at 720 by 1280 pixels and draws it into a PNG,
 * and prints every visible non-empty text view. dump walks the view tree depth first and skips
 * invisible views together with all their children.
 */
package com.quavaren.wallaby;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import stubs.StubServer;

/**
 * The README's start command (mvn -q test -Dtest=StartApp -Dsurefire.redirect=false): starts the stub server and the
 * launcher activity, waits for the config, prints what the screen shows and writes
 * target/screen.png. -Dlink=... opens a deep link, -Dfeature=... selects a menu item,
 * -Dclick=<view id name> then taps that view (audioPlayerPlayButton plays the Home player).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServer.start();
        // The start activity comes from the manifest's launch intent rather than a named class.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        String link = System.getProperty("link");
        if (link != null && !link.isEmpty()) {
            intent.setData(Uri.parse("wallaby://feature/" + link));
        }
        // The user answers yes to the app's permission requests.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.RECORD_AUDIO);
        Idle.service(com.quavaren.media.MediaService.class);
        ActivityController<?> controller = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(android.app.Activity.class), intent)
                .setup();
        final android.app.Activity activity = controller.get();
        // Waits up to 15 seconds until the message view is hidden or shows the config error text;
        // either state ends the wait, so a failed load still leaves a screenshot.
        Idle.until(() -> activity.findViewById(R.id.message).getVisibility() != View.VISIBLE
                || ((TextView) activity.findViewById(R.id.message)).getText().toString()
                        .equals(activity.getString(R.string.config_error)), 15000);
        String feature = System.getProperty("feature");
        if (feature != null && !feature.isEmpty()) {
            ListView menu = (ListView) activity.findViewById(R.id.menu);
            for (int i = 0; i < menu.getAdapter().getCount(); i++) {
                // Menu items are compared with equals, so the name must match exactly, and every
                // matching row is clicked.
                if (feature.equals(menu.getAdapter().getItem(i))) {
                    menu.performItemClick(null, i, i);
                }
            }
        }
        String click = System.getProperty("click");
        if (click != null && !click.isEmpty()) {
            Idle.forMillis(1000);
            // The property is a field name of R.id resolved by reflection; an unknown name throws
            // NoSuchFieldException and ends the run. The one-second idle before it gives the
            // screen time to settle first.
            activity.findViewById(R.id.class.getField(click).getInt(null)).performClick();
        }
        // Idles for the wait property in milliseconds, 3000 when it is unset.
        Idle.forMillis(Long.getLong("wait", 3000));
        // Volley's image loader hands its bitmaps over after a short delay of the looper's clock.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        View root = activity.getWindow().getDecorView();
        // 720 by 1280 pixels is 360 by 640 dp at xhdpi's density of 2, matching the @Config
        // qualifiers, so the drawing fills the configured screen.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StringBuilder text = new StringBuilder();
        dump(root, text);
        System.out.println("=== Screen ===\n" + text + "=== written target/screen.png ===");
    }

    private static void dump(View view, StringBuilder out) {
        // An invisible view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(view.getClass().getSimpleName()).append(": ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                dump(group.getChildAt(i), out);
            }
        }
    }
}

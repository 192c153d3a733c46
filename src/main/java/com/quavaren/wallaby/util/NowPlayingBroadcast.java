/*
 * Sends now-playing updates within the app as local broadcasts. sendNowPlayingBroadcast packs a
 * feature, an optional fragment class name and its arguments, playing and stopped texts and an
 * image URL into intent extras. NowPlayingBroadcastReceiver unpacks them into a read-only
 * NowPlayingBroadcast and hands it to its subclass. The constructor is private, so instances come
 * only from that receiver. Receivers are registered and unregistered with the same instance
 * through the paired static methods. createFragment turns the class name and arguments back into a
 * new Fragment when asked.
 */
package com.quavaren.wallaby.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;

import com.quavaren.wallaby.feature.Feature;

public class NowPlayingBroadcast {

    private final Feature _feature;
    /**
     * Kept as a name so it can travel as a string extra; createFragment resolves it by reflection.
     */
    private final String _fragmentClass;
    private final Bundle _fragmentArguments;
    private final String _playingText;
    private final String _stoppedText;
    private final String _imageUrl;

    private NowPlayingBroadcast(Feature feature, String fragmentClass, Bundle fragmentArguments, String playingText, String stoppedText, String imageUrl) {
        _feature = feature;
        _fragmentClass = fragmentClass;
        _fragmentArguments = fragmentArguments;
        _playingText = playingText;
        _stoppedText = stoppedText;
        _imageUrl = imageUrl;
    }

    public static void sendNowPlayingBroadcast(Context context, Feature feature, String fragmentClass, Bundle fragmentArguments, String playingText, String stoppedText, String imageUrl) {
        // The action must match the filter in registerNowPlayingBroadcastReceiver and the check in
        // the receiver, and each extra key must match the key read back in onReceive.
        Intent intent = new Intent("com.quavaren.wallaby.NOW_PLAYING");
        intent.putExtra("com.quavaren.wallaby.FEATURE", feature);
        intent.putExtra("com.quavaren.wallaby.FRAGMENT_CLASS", fragmentClass);
        intent.putExtra("com.quavaren.wallaby.FRAGMENT_ARGUMENTS", fragmentArguments);
        intent.putExtra("com.quavaren.wallaby.PLAYING_TEXT", playingText);
        intent.putExtra("com.quavaren.wallaby.STOPPED_TEXT", stoppedText);
        intent.putExtra("com.quavaren.wallaby.IMAGE_URL", imageUrl);
        // LocalBroadcastManager delivers only to receivers registered through it in this process,
        // not to system-wide receivers.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void registerNowPlayingBroadcastReceiver(Context context, NowPlayingBroadcastReceiver broadcastReceiver) {
        LocalBroadcastManager.getInstance(context).registerReceiver(broadcastReceiver, new IntentFilter("com.quavaren.wallaby.NOW_PLAYING"));
    }

    public static void unregisterNowPlayingBroadcastReceiver(Context context, NowPlayingBroadcastReceiver broadcastReceiver) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(broadcastReceiver);
    }

    public Feature getFeature() {
        return _feature;
    }

    public String getPlayingText() {
        return _playingText;
    }

    public String getStoppedText() {
        return _stoppedText;
    }

    public String getImageUrl() {
        return _imageUrl;
    }

    public Fragment createFragment() {
        // With no class name the update carries no fragment, so null is returned rather than an
        // error.
        if (_fragmentClass == null) return null;
        try {
            // Needs a public no-argument constructor; a name that is not a Fragment subclass
            // surfaces as ClassCastException from asSubclass.
            Fragment fragment = Class.forName(_fragmentClass).asSubclass(Fragment.class).newInstance();
            if (_fragmentArguments != null) {
                fragment.setArguments(_fragmentArguments);
            }
            return fragment;
        } catch(InstantiationException e) {
            throw new RuntimeException("Failed to instantiate fragment", e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException("Default constructor not public", e);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException("Could not find fragment class: " + _fragmentClass, e);
        }
    }

    /**
     * NowPlayingBroadcastReceiver is an abstract BroadcastReceiver that handles receiving and retrieving extras from
     * NowPlayingBroadcast intents
     */
    public static abstract class NowPlayingBroadcastReceiver extends BroadcastReceiver {

        /**
         * Override the NowPlayingBroadcastReceiver method instead of a BroadcastReceiver method.  The NowPlayingBroadcast
         * object is constructed from the intent's extras for you.
         * @param broadcast The NowPlayingBroadcast object constructed from the intent
         */
        public abstract void onReceive(NowPlayingBroadcast broadcast);

        @Override
        public void onReceive(Context context, Intent intent) {
            // Intents with any other action are ignored, so a receiver registered under a wider
            // filter does nothing for them.
            if (!"com.quavaren.wallaby.NOW_PLAYING".equals(intent.getAction())) return;
            Feature feature = intent.getParcelableExtra("com.quavaren.wallaby.FEATURE");
            Bundle fragmentArguments = intent.getParcelableExtra("com.quavaren.wallaby.FRAGMENT_ARGUMENTS");
            onReceive(new NowPlayingBroadcast(
                    feature,
                    intent.getStringExtra("com.quavaren.wallaby.FRAGMENT_CLASS"),
                    fragmentArguments,
                    intent.getStringExtra("com.quavaren.wallaby.PLAYING_TEXT"),
                    intent.getStringExtra("com.quavaren.wallaby.STOPPED_TEXT"),
                    intent.getStringExtra("com.quavaren.wallaby.IMAGE_URL"))
            );
        }
    }
}

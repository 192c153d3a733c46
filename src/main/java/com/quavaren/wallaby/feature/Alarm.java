/*
 * Configures the wake-up alarm feature. The constructor reads the extra alarm sounds from the
 * settings once. Each time the alarm screen is created, it walks the feature tree through the
 * support interface and collects the streams of all audio players afresh. Selecting the feature
 * and embedding it in a container both go through createFragment, so the screen always receives
 * the current stream list. The extra sounds are handed out only as copies.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.quavaren.wallaby.AlarmFragment;
import com.quavaren.wallaby.data.AlarmAudio;
import com.quavaren.wallaby.data.Stream;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Wake-up alarm. The sounds offered are the streams of every audio player in the app, followed
 * by the extra audio files listed in the "audio" setting ({id, name, source} each).
 */
@SuppressLint("ParcelCreator")
public class Alarm extends Feature {

    /**
     * Filled once in the constructor and never null: entries that are not JSON objects are
     * skipped, and a missing "audio" setting leaves the list empty.
     */
    private ArrayList<AlarmAudio> _additionalAudio;

    public Alarm(int id, String name, DisplayType displayType, String image, List<String> deepLinks,
            String userLevel, int order, DetailDisplayType detailDisplayType, int parent, JsonObject settings) {
        super(id, name, FeatureType.ALARM, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);

        JsonArray audio = getSettingArray("audio");
        _additionalAudio = new ArrayList<>(audio != null ? audio.size() : 0);
        if (audio != null) {
            for (JsonElement element : audio) {
                if (element.isJsonObject()) {
                    _additionalAudio.add(new AlarmAudio(element.getAsJsonObject()));
                }
            }
        }
    }

    @Override
    public void onSelected(Context context, FeatureSupportInterface fsi) {
        // With an external detail display nothing is shown and the error is only logged.
        if (_detailDisplayType != DetailDisplayType.EXTERNAL) {
            fsi.showFeatureFragment(this, createFragment(fsi));
        } else {
            Log.e(Alarm.class.getSimpleName(), "Alarm Feature cannot be used with external detail display type.");
        }
    }

    @Override
    public Fragment fragmentForContainer(Context context, FeatureSupportInterface fsi, boolean isInScroller) {
        return createFragment(fsi);
    }

    public int getForegroundColor() {
        return _colors.getForeground();
    }

    public int getBackgroundColor() {
        return _colors.getBackground();
    }

    /**
     * A copy, since the alarm screen appends it to its own list.
     */
    public List<AlarmAudio> getAdditionalAudio() {
        return new ArrayList<>(_additionalAudio);
    }

    private AlarmFragment createFragment(FeatureSupportInterface fsi) {
        return AlarmFragment.newInstance(this, collectStreams(fsi));
    }

    /**
     * Walks the feature tree from the top level (parent 0) down through every container and takes
     * each audio player's streams in order, skipping a stream id already taken.
     */
    private static ArrayList<AlarmAudio> collectStreams(FeatureSupportInterface fsi) {
        ArrayList<AlarmAudio> streams = new ArrayList<>();
        List<Integer> parents = new ArrayList<>();
        List<Integer> visited = new ArrayList<>();
        parents.add(0);
        while (!parents.isEmpty()) {
            // remove(0) takes the element at index 0, not the value 0, so parents are handled
            // first in, first out, giving a breadth-first walk of the tree.
            int parent = parents.remove(0);
            // A parent reached a second time, for example through a cycle in the parent ids, is
            // skipped so the loop always ends.
            if (visited.contains(parent)) {
                continue;
            }
            visited.add(parent);
            for (Feature feature : fsi.getFeaturesWithParent(parent)) {
                if (feature instanceof AudioPlayer) {
                    for (Stream stream : ((AudioPlayer) feature).getStreams()) {
                        AlarmAudio audio = new AlarmAudio(stream.getId(), stream.getName(), stream.getUrl(), true);
                        // The first occurrence wins, so a stream offered by two players keeps the
                        // position of the player reached first in the walk.
                        if (!streams.contains(audio)) {
                            streams.add(audio);
                        }
                    }
                }
                // A feature listed as its own parent is not queued again; every other child id is
                // queued so its children are visited later.
                if (feature.getId() != parent) {
                    parents.add(feature.getId());
                }
            }
        }
        return streams;
    }
}

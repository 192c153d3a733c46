/*
 * Reads a Quantcast api's key, a streaming-label flag that is false unless the settings say
 * otherwise, and a fixed list of labels.
 */
package com.quavaren.wallaby.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Quantcast extends Api {

    private final String _key;
    private final boolean _streamingLabel;
    private final List<String> _staticLabels;

    public Quantcast(JsonObject settings) {
        super(ApiType.QUANTCAST, settings);
        _key = getSettingString("key");
        _streamingLabel = getSettingsBoolean("streaming_label", false);
        // Sent with every event; an absent "labels" array gives an empty list, never null.
        final JsonArray labels = getSettingsArray("labels");
        final List<String> list = new ArrayList<>(labels != null ? labels.size() : 0);
        if (labels != null) {
            for (JsonElement label : labels) {
                // Each label must be a JSON primitive; a number such as 5 is kept as the text "5".
                list.add(label.getAsString());
            }
        }
        // Read-only, so callers of getStaticLabels cannot change the configured labels.
        _staticLabels = Collections.unmodifiableList(list);
    }

    public String getKey() {
        return _key;
    }

    public boolean isStreamingLabelEnabled() {
        return _streamingLabel;
    }

    public List<String> getStaticLabels() {
        return _staticLabels;
    }

}

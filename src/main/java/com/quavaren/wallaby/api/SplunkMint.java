/*
 * Keeps the Splunk MINT api's "id" setting for getId to return.
 */
package com.quavaren.wallaby.api;

import com.google.gson.JsonObject;

public class SplunkMint extends Api {

    private final String _id;

    public SplunkMint(JsonObject settings) {
        super(ApiType.SPLUNK_MINT, settings);
        _id = getSettingString("id");
    }

    public String getId() {
        return _id;
    }

}

/*
 * Holds a Twitter api's consumer key and secret, read once from the "consumer_key" and
 * "consumer_secret" settings and returned unchanged by the getters.
 */
package com.quavaren.wallaby.api;

import com.google.gson.JsonObject;

public class Twitter extends Api {

    private final String _consumerKey;
    private final String _consumerSecret;

    public Twitter(JsonObject settings) {
        super(ApiType.TWITTER, settings);
        _consumerKey = getSettingString("consumer_key");
        _consumerSecret = getSettingString("consumer_secret");
    }

    public String getConsumerKey() {
        return _consumerKey;
    }

    public String getConsumerSecret() {
        return _consumerSecret;
    }

}

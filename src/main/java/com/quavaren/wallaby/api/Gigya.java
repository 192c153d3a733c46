/*
 * Copies the GIGYA settings (api_key, api_secret, data_center, redirect, show_on_launch) into
 * final fields when constructed, then hands them to a GigyaClient each time a registration client
 * is asked for.
 */
package com.quavaren.wallaby.api;

import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.quavaren.registration.GigyaClient;
import com.quavaren.registration.RegistrationClient;
import com.quavaren.registration.RegistrationFeatureProvider;
import com.quavaren.wallaby.feature.Registration;

public class Gigya extends Api implements RegistrationApi {

    private final String _key;
    private final String _secret;
    private final String _dataCenter;
    private final String _redirect;
    private final boolean _showOnLaunch;

    public Gigya(JsonObject settings) {
        super(ApiType.GIGYA, settings);
        _key = getSettingString("api_key");
        _secret = getSettingString("api_secret");
        final String d = getSettingString("data_center");
        // TextUtils.isEmpty is true for both null and "", so a missing or blank data_center falls
        // back to "us1".
        _dataCenter = TextUtils.isEmpty(d) ? "us1" : d;
        _redirect = getSettingString("redirect");
        // Defaults to true when the key is absent.
        _showOnLaunch = getSettingsBoolean("show_on_launch", true);
    }

    /**
     * Builds a fresh client on every call from values fixed at construction, so changed settings
     * need a new Gigya instance.
     */
    @Override
    public RegistrationClient getClient(FragmentActivity activity,
            RegistrationFeatureProvider provider, Registration registration) {
        return new GigyaClient(activity, provider, registration, _key, _secret, _dataCenter, _redirect, _showOnLaunch);
    }

}

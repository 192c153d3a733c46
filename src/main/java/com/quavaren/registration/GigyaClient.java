/*
 * Supplies the sign-in form parameters for one registration service. The constructor keeps the
 * settings it is given and passes the shared ones to RegistrationClient. LoyaltyFragment later
 * calls addSignInParameters to put the service name, api key and data center into the posted form,
 * ahead of the email and password.
 */
package com.quavaren.registration;

import android.support.v4.app.FragmentActivity;

import com.quavaren.wallaby.feature.Registration;

import java.util.Map;

/**
 * Registration through a Gigya account: the sign-in names the api key and data center.
 */
public class GigyaClient extends RegistrationClient {

    private final String _apiKey;
    private final String _secret;
    private final String _dataCenter;
    private final String _redirect;

    public GigyaClient(FragmentActivity activity, RegistrationFeatureProvider provider, Registration registration,
            String apiKey, String secret, String dataCenter, String redirect, boolean showOnLaunch) {
        super(activity, provider, registration, showOnLaunch);
        _apiKey = apiKey;
        _secret = secret;
        _dataCenter = dataCenter;
        _redirect = redirect;
    }

    @Override
    protected void addSignInParameters(Map<String, String> params) {
        // A null api key or data center is put here as a null value; LoyaltyFragment strips null
        // values before posting, so such a key is left out of the form.
        params.put("service", "gigya");
        params.put("api_key", _apiKey);
        params.put("data_center", _dataCenter);
    }
}

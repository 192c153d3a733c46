/*
 * Copies TRITON_LOYALTY settings into final fields when constructed and hands them to a
 * TritonClient each time a registration client is asked for.
 */
package com.quavaren.wallaby.api;

import android.support.v4.app.FragmentActivity;

import com.google.gson.JsonObject;
import com.quavaren.registration.RegistrationClient;
import com.quavaren.registration.RegistrationFeatureProvider;
import com.quavaren.registration.TritonClient;
import com.quavaren.wallaby.feature.Registration;

public class TritonLoyalty extends Api implements RegistrationApi {

    private final String _partnerName;
    private final String _secret;
    private final String _siteId;
    private final boolean _showOnLaunch;

    public TritonLoyalty(JsonObject settings) {
        super(ApiType.TRITON_LOYALTY, settings);
        _partnerName = getSettingString("partner_name");
        _secret = getSettingString("secret");
        _siteId = getSettingString("site_id");
        // Defaults to true when the key is absent.
        _showOnLaunch = getSettingsBoolean("show_on_launch", true);
    }

    /**
     * A new client per call; note that siteId is passed before secret, in a different order from
     * the field declarations.
     */
    @Override
    public RegistrationClient getClient(FragmentActivity activity,
            RegistrationFeatureProvider provider, Registration registration) {
        return new TritonClient(activity, provider, registration, _partnerName,
                _siteId, _secret, _showOnLaunch);
    }

}

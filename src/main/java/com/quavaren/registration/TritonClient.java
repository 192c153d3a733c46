/*
 * Supplies the sign-in form parameters for a service named by a partner and a site id. The
 * constructor keeps its settings, and LoyaltyFragment calls addSignInParameters before adding the
 * email and password.
 */
package com.quavaren.registration;

import android.support.v4.app.FragmentActivity;

import com.quavaren.wallaby.feature.Registration;

import java.util.Map;

/**
 * Registration through a Triton loyalty account: the sign-in names the partner and site.
 */
public class TritonClient extends RegistrationClient {

    private final String _partnerName;
    private final String _siteId;
    private final String _secret;

    public TritonClient(FragmentActivity activity, RegistrationFeatureProvider provider, Registration registration,
            String partnerName, String siteId, String secret, boolean showOnLaunch) {
        super(activity, provider, registration, showOnLaunch);
        _partnerName = partnerName;
        _siteId = siteId;
        _secret = secret;
    }

    @Override
    protected void addSignInParameters(Map<String, String> params) {
        // A null partner name or site id goes in as a null value and is dropped from the posted
        // form by LoyaltyFragment.
        params.put("service", "triton");
        params.put("partner_name", _partnerName);
        params.put("site_id", _siteId);
    }
}

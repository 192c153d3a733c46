/*
 * Launches a registration screen supplied by the RegistrationClient that the
 * FeatureSupportInterface provides. The constructor reads the API type, reason text and one legal
 * link label and URL from settings. Selecting the feature shows the client's loyalty fragment.
 * Inside a container only a placeholder EmptyFeatureFragment is returned. Without a client, or
 * with EXTERNAL detail display, nothing is shown and an error is logged.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.google.gson.JsonObject;
import com.quavaren.registration.RegistrationClient;
import com.quavaren.wallaby.EmptyFeatureFragment;
import com.quavaren.wallaby.api.Api;

import java.util.List;

@SuppressLint("ParcelCreator")
public class Registration extends Feature {

    private Api.ApiType _apiType;
    private String _reasonText;
    private String _legalButtonText;
    private String _legalButtonLink;

    public Registration(int id, String name, DisplayType displayType, String image, List<String> deepLinks, String userLevel,
            int order, DetailDisplayType detailDisplayType, int parent, JsonObject settings) {
        super(id, name, FeatureType.REGISTRATION, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);
        // The stored integer setting is mapped to an Api.ApiType through getForValue.
        _apiType = Api.ApiType.getForValue(getSettingInt("api_type"));
        _reasonText = getSettingString("reason_text");
        // Only the first legal entry, the keys ending in "_1", is read.
        _legalButtonText = getSettingString("legal_name_1");
        _legalButtonLink = getSettingString("legal_url_1");
    }

    @Override
    public void onSelected(Context context, FeatureSupportInterface fsi) {
        RegistrationClient registrationClient = fsi.getRegistrationClient();
        // Both a configured client and a non-EXTERNAL display type are required. If either fails,
        // the else branch logs a combined message.
        if (registrationClient != null && _detailDisplayType != DetailDisplayType.EXTERNAL) {
            fsi.showFeatureFragment(this, registrationClient.getLoyaltyFragment());
        } else {
            Log.e(Registration.class.getSimpleName(), "Registration Feature cannot be used with external detail display type or without a configured RegistrationClient.");
        }
    }

    @Override
    public Fragment fragmentForContainer(Context context, FeatureSupportInterface fsi, boolean isInScroller) {
        // Callers must handle a null return when no RegistrationClient is configured. With a
        // client, only a placeholder fragment is returned, not the loyalty screen.
        if (fsi.getRegistrationClient() != null) {
            return EmptyFeatureFragment.newInstance(this);
        } else {
            Log.e(Registration.class.getSimpleName(), "Registration Feature cannot be used without a configured RegistrationClient.");
            return null;
        }
    }

    public String getReasonText() {
        return _reasonText;
    }

    public String getLegalButtonText() {
        return _legalButtonText;
    }

    public String getLegalButtonLink() {
        return _legalButtonLink;
    }

}

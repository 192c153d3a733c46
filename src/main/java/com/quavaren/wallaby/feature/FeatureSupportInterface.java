/*
 * Contract through which features and their fragments ask the hosting activity to show fragments
 * or dialogs, find child features, read the content area height and reach shared services such as
 * the APIs, registration client and advertising id.
 */
package com.quavaren.wallaby.feature;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import com.quavaren.registration.RegistrationClient;
import com.quavaren.wallaby.api.Api;

import java.util.ArrayList;

/**
 * What features and their fragments need from the activity that hosts them.
 */
public interface FeatureSupportInterface {

    /**
     * Shows the fragment as the main content for the feature.
     */
    void showFeatureFragment(Feature feature, Fragment fragment);

    /**
     * Shows a detail inside the current container. The fragment may be null, when the selected
     * feature has nothing to show there.
     */
    void showFeatureContentFragment(Feature feature, Feature.DetailDisplayType displayType, Fragment fragment);

    /**
     * SmsPhoneNumber uses this to show its alert when no messaging app can take the intent.
     */
    void showFeatureDialogFragment(Feature feature, DialogFragment fragment);

    ArrayList<Feature> getFeaturesWithParent(int parentId);

    int getContentAreaHeight();

    /**
     * @return the registration client, or null when none is configured
     */
    RegistrationClient getRegistrationClient();

    Api getApiOfType(Api.ApiType type);

    String getAdvertisingId(boolean respectLimitAdTracking);
}

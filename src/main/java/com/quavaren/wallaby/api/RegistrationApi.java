/*
 * Declares the one method an api must offer to hand the registration feature its client, given the
 * hosting activity, the feature provider and the Registration feature.
 */
package com.quavaren.wallaby.api;

import android.support.v4.app.FragmentActivity;

import com.quavaren.registration.RegistrationClient;
import com.quavaren.registration.RegistrationFeatureProvider;
import com.quavaren.wallaby.feature.Registration;

/**
 * An api that signs users in; it builds the client the app's registration feature talks to.
 */
public interface RegistrationApi {

    RegistrationClient getClient(FragmentActivity activity, RegistrationFeatureProvider provider,
            Registration registration);
}

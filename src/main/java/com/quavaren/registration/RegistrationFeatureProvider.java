/*
 * RegistrationClient calls onRegistrationChanged right after writing the new state to its
 * preferences, so isFeatureAvailable already reflects it.
 */
package com.quavaren.registration;

/**
 * Implemented by the activity that owns the registration client. The client calls it after the
 * user signed in or out, so the features on offer can be filtered again for the new user level.
 */
public interface RegistrationFeatureProvider {

    void onRegistrationChanged();
}

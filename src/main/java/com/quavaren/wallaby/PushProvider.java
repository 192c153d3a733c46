/*
 * Push services an application reports, including NONE.
 */
package com.quavaren.wallaby;

/**
 * The service that delivers push messages; NONE when no push service could be set up.
 */
public enum PushProvider {
    NONE,
    URBAN_AIRSHIP
}

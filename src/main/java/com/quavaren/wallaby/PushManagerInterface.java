/*
 * Lets code read and change whether push messaging is on, and which service delivers it.
 */
package com.quavaren.wallaby;

/**
 * Implemented by the application; the push messaging setting and the service that delivers it.
 */
public interface PushManagerInterface {

    PushProvider getPushMessagingProvider();

    boolean isPushMessagingEnabled();

    void setPushMessagingEnabled(boolean isEnabled);
}

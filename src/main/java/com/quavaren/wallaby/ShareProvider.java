/*
 * Declares what a hosting activity offers its fragments for sharing: a plain share of an item, a
 * share that adds one caller-handled choice, and a store link to fall back on when the item has
 * none.
 */
package com.quavaren.wallaby;

import com.quavaren.wallaby.data.Shareable;
import com.quavaren.wallaby.util.ShareUtil;

/**
 * Implemented by the hosting activity; fragments hand it the items the user shares.
 */
public interface ShareProvider {

    void shareItem(Shareable item);

    /**
     * Like shareItem(Shareable), with one more choice labelled customLabel. Picking it calls
     * customShareHandler instead of sending the item.
     */
    void shareItem(Shareable item, String customLabel, ShareUtil.CustomShareHandler customShareHandler);

    /**
     * The app's store page, shared when an item has no link of its own; null when unknown.
     */
    String getStoreUrl();
}

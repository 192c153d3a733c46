/*
 * Lets a container read each row's date so rows from several adapters can be merged.
 */
package com.quavaren.wallaby.feature;

import java.util.Date;

/**
 * An adapter whose rows carry a date, so a container can merge several of them by date.
 */
public interface DateAdapterInterface {

    Date getDateForItem(int position);
}

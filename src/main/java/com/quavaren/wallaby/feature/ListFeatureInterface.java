/*
 * Lets a container show a feature fragment's rows itself. The fragment reports its adapter through
 * the listener around each reload. The container then passes row clicks back through
 * onListItemClick, with a null list view because it builds the rows itself.
 */
package com.quavaren.wallaby.feature;

import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;

/**
 * A feature fragment that can hand its rows to a container instead of showing its own list.
 */
public interface ListFeatureInterface {

    interface OnListFeatureReadyListener {
        /**
         * The adapter is about to change; the container lets go of its rows.
         */
        void onListFeatureWillReload(ListFeatureInterface fragment, Feature feature, Adapter adapter);

        /**
         * The adapter holds the rows to show.
         */
        void onListFeatureReady(ListFeatureInterface fragment, Feature feature, Adapter adapter);
    }

    void setOnListFeatureReadyListener(OnListFeatureReadyListener listener);

    /**
     * A row the container built from the adapter was clicked. The list view is null then.
     */
    void onListItemClick(ListView listView, View view, int position, long id);
}

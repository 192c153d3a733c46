/*
 * Caches the newest result in _data and owns its lifetime: every result that is replaced,
 * cancelled or reset is passed once to onReleaseResources, while the cached one lives until the
 * next result or a reset.
 */
package com.quavaren.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

/**
 * An AsyncTaskLoader that keeps its last result: it loads when started without a result or
 * after a content change, delivers the kept result otherwise, and cancels a load when stopped.
 * Subclasses override {@link #onReleaseResources} when a result holds something to free.
 */
public abstract class CompleteAsyncTaskLoader<D> extends AsyncTaskLoader<D> {

    private D _data;

    public CompleteAsyncTaskLoader(Context context) {
        super(context);
    }

    @Override
    public void deliverResult(D data) {
        if (isReset()) {
            // A load finished after the loader was reset: nobody wants the result.
            if (data != null) {
                onReleaseResources(data);
            }
            return;
        }

        D oldData = _data;
        _data = data;

        if (isStarted()) {
            // The result is stored even while stopped, so onStartLoading can deliver it later.
            super.deliverResult(data);
        }

        // The old result is released only after the new one has gone out, so the client never
        // holds a released result; redelivering the same object does not release it.
        if (oldData != null && oldData != data) {
            onReleaseResources(oldData);
        }
    }

    @Override
    protected void onStartLoading() {
        if (_data != null) {
            deliverResult(_data);
        }

        // takeContentChanged also clears the flag, so one change causes one reload.
        if (takeContentChanged() || _data == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(D data) {
        super.onCanceled(data);
        // A cancelled load's result is freed unless it is the cached one.
        if (data != null && data != _data) {
            onReleaseResources(data);
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        // Cancels any running load before the cached result is freed.
        onStopLoading();

        if (_data != null) {
            onReleaseResources(_data);
            _data = null;
        }
    }

    /**
     * Frees what a result holds. Does nothing here.
     */
    protected void onReleaseResources(D data) {
    }
}

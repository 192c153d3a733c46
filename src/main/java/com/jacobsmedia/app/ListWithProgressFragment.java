/*
 * Keeps three views in step with two pieces of state: whether the adapter is empty, and whether
 * the list is shown rather than loading. The adapter, empty text and shown flag live in fields
 * that outlast the view. onCreateView binds these fields to the views it finds, and onDestroyView
 * drops the view references, so setters called while no view exists only update fields. Every
 * change funnels into updateViews, which works out all three visibilities at once. The
 * DataSetObserver reruns it whenever the adapter's data changes.
 */
package com.jacobsmedia.app;

import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A fragment showing a list, with a progress view while the list loads and a text when the list
 * is empty. The subclass gives the layout, which must hold a ListView {@code android.R.id.list}
 * and may hold a view {@code android.R.id.progress} and a TextView {@code android.R.id.empty}.
 * Every setter may be called before the view exists or when there is none; the state is applied
 * once the view is created.
 */
public class ListWithProgressFragment extends Fragment {

    private final int _layoutRes;

    private ListAdapter _adapter;
    private CharSequence _emptyText;
    /**
     * Starts true, so a fragment that never calls setListShown(false) goes straight to the list or
     * the empty text and never shows progress.
     */
    private boolean _listShown = true;

    private ListView _listView;
    private View _progressView;
    private TextView _emptyView;

    /**
     * Registered only on the current adapter; data changes re-evaluate the views without
     * animation.
     */
    private final DataSetObserver _observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            updateViews(false);
        }

        @Override
        public void onInvalidated() {
            updateViews(false);
        }
    };

    public ListWithProgressFragment(int layoutRes) {
        _layoutRes = layoutRes;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(_layoutRes, container, false);
        _listView = (ListView) view.findViewById(android.R.id.list);
        _progressView = view.findViewById(android.R.id.progress);
        _emptyView = (TextView) view.findViewById(android.R.id.empty);

        // The layout may lack the list; then item clicks and the adapter have no view, and only
        // the other two views are driven.
        if (_listView != null) {
            _listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    // parent is the ListView this listener was set on, so the cast holds.
                    onListItemClick((ListView) parent, v, position, id);
                }
            });
            if (_adapter != null) {
                _listView.setAdapter(_adapter);
            }
        }
        if (_emptyView != null && _emptyText != null) {
            _emptyView.setText(_emptyText);
        }
        // Applies the current state without animation so the first frame already shows the right
        // view.
        updateViews(false);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The references are dropped so later setters do not touch a detached hierarchy; the
        // adapter stays registered and the next onCreateView binds it again.
        _listView = null;
        _progressView = null;
        _emptyView = null;
    }

    /**
     * Called when a list item is tapped. Does nothing here.
     */
    public void onListItemClick(ListView l, View v, int position, long id) {
    }

    public void setListAdapter(ListAdapter adapter) {
        // Unregistering first means a replaced adapter no longer drives the views, and setting the
        // same adapter again still leaves exactly one registration.
        if (_adapter != null) {
            _adapter.unregisterDataSetObserver(_observer);
        }
        _adapter = adapter;
        if (_adapter != null) {
            _adapter.registerDataSetObserver(_observer);
        }
        if (_listView != null) {
            _listView.setAdapter(adapter);
        }
        updateViews(false);
    }

    /**
     * The list view, or null while the fragment has no view.
     */
    public ListView getListView() {
        return _listView;
    }

    public void setEmptyText(CharSequence text) {
        _emptyText = text;
        if (_emptyView != null) {
            _emptyView.setText(text);
        }
    }

    /**
     * Shows the list (or the empty text when the list has no items), or the progress view
     * instead of both, fading the change.
     */
    public void setListShown(boolean shown) {
        setListShown(shown, true);
    }

    public void setListShownNoAnimation(boolean shown) {
        setListShown(shown, false);
    }

    private void setListShown(boolean shown, boolean animate) {
        // A repeated call with the same value does nothing, so it does not restart a fade.
        if (_listShown == shown) {
            return;
        }
        _listShown = shown;
        updateViews(animate);
    }

    private void updateViews(boolean animate) {
        // A null adapter counts as empty. Example: shown, adapter with 0 items, empty view present
        // gives progress gone, list gone, empty text visible; with no empty view the list stays
        // visible instead.
        boolean isEmpty = _adapter == null || _adapter.isEmpty();
        setVisible(_progressView, !_listShown, animate);
        // Without an empty view, an empty list stays visible.
        setVisible(_listView, _listShown && (!isEmpty || _emptyView == null), animate);
        setVisible(_emptyView, _listShown && isEmpty, animate);
    }

    private void setVisible(View view, boolean visible, boolean animate) {
        if (view == null) return;
        int visibility = visible ? View.VISIBLE : View.GONE;
        // Views already in the wanted state are left alone, so no fade starts for them.
        if (view.getVisibility() == visibility) return;
        // The fade needs the activity as context; without one the change happens at once.
        if (animate && getActivity() != null) {
            view.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                    visible ? android.R.anim.fade_in : android.R.anim.fade_out));
        } else {
            // Stops a fade still running from an earlier animated change, so it cannot play over
            // the instant change.
            view.clearAnimation();
        }
        view.setVisibility(visibility);
    }
}

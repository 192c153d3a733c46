/*
 * Keeps a stack of detail display types in step with the child fragment back stack, so a container
 * can tell how its topmost detail was shown. Subclasses call pushDisplayType before committing a
 * detail transaction. The back-stack listener trims the list whenever the back stack shrinks; it
 * is registered in onCreate and removed in onDestroy. The list is saved as an int array of
 * getValue codes and rebuilt through getForValue in onCreate, so both stacks stay aligned when the
 * fragment is recreated.
 */
package com.quavaren.wallaby.feature;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import java.util.ArrayList;

/**
 * A fragment that hosts feature content in child containers. Every detail it shows is one entry
 * on the child back stack, and the display type it was shown with is kept alongside, so
 * peekDisplayType always describes the detail on top. When back pops a detail, its display type is
 * dropped with it.
 */
public abstract class FeatureContainerFragment extends Fragment {

    /**
     * Bundle key for the saved int array: one getValue code per display type, bottom of the stack
     * first.
     */
    private static final String STATE_DISPLAY_TYPES = "com.quavaren.wallaby.DISPLAY_TYPES";

    /**
     * Element i describes back stack entry i, and the last element is the top detail; outside
     * onCreate, only pushDisplayType adds elements and only the listener removes them.
     */
    private final ArrayList<Feature.DetailDisplayType> _displayTypes = new ArrayList<>();

    private final FragmentManager.OnBackStackChangedListener _backStackListener =
            new FragmentManager.OnBackStackChangedListener() {
                @Override
                public void onBackStackChanged() {
                    // Pushes happen before the transaction commits, so only a shrinking back
                    // stack changes the list here.
                    int count = getChildFragmentManager().getBackStackEntryCount();
                    // Trimming works from the end, so when several entries pop at once (count
                    // going from 3 to 1) the two newest types go and the first stays.
                    while (_displayTypes.size() > count) {
                        _displayTypes.remove(_displayTypes.size() - 1);
                    }
                }
            };

    /**
     * Shows a detail fragment inside this container, adding it to the child back stack.
     */
    public abstract void showFeatureContentFragment(Fragment detailFragment, Feature.DetailDisplayType displayType);

    /**
     * Height in pixels of the area details are shown in, or 0 while there is no view.
     */
    public abstract int getContentAreaHeight();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The restored list replaces whatever the field held rather than appending to it; a
        // missing array leaves the list empty, which peekDisplayType reads as NONE.
        if (savedInstanceState != null) {
            int[] values = savedInstanceState.getIntArray(STATE_DISPLAY_TYPES);
            _displayTypes.clear();
            if (values != null) {
                for (int value : values) {
                    _displayTypes.add(Feature.DetailDisplayType.getForValue(value));
                }
            }
        }
        // Registered for the fragment's whole lifetime rather than its view's, to match the
        // removal in onDestroy.
        getChildFragmentManager().addOnBackStackChangedListener(_backStackListener);
    }

    @Override
    public void onDestroy() {
        getChildFragmentManager().removeOnBackStackChangedListener(_backStackListener);
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        int[] values = new int[_displayTypes.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = _displayTypes.get(i).getValue();
        }
        outState.putIntArray(STATE_DISPLAY_TYPES, values);
    }

    /**
     * @return the display type of the detail on top, or NONE when no detail is shown
     */
    public Feature.DetailDisplayType peekDisplayType() {
        // An empty stack gives NONE instead of an index error.
        return _displayTypes.isEmpty() ? Feature.DetailDisplayType.NONE : _displayTypes.get(_displayTypes.size() - 1);
    }

    /**
     * Records the display type of a detail about to be added to the child back stack.
     */
    public void pushDisplayType(Feature.DetailDisplayType displayType) {
        _displayTypes.add(displayType);
    }
}

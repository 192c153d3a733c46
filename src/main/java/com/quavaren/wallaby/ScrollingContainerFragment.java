/*
 * Hosts a feature's child features: banner fragments in frames inside _mainContents, and the other
 * features as rows inside the scroll view's _scrollContents. After the first layout pass,
 * addContentFeatures sorts the features by display type and adds all their fragments in one
 * transaction. List fragments run without a view and report back through onListFeatureReady, which
 * copies their adapter views into _scrollContents as rows. Rows run in this order: top features,
 * then a block merged by date from every INLINE_BY_DATE adapter, then inline and bottom features;
 * each offset is found by summing FeatureWrapper.size in that order. ListFeatureObserver keeps
 * rows in step with adapter changes, and onDestroyView detaches the observers before the views go.
 */
package com.quavaren.wallaby;

import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Adapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import butterknife.ButterKnife;

import com.quavaren.wallaby.feature.DateAdapterInterface;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureContainerFragment;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.quavaren.wallaby.feature.ListFeatureInterface;
import com.quavaren.wallaby.feature.ScrollingContainer;
import com.jacobsmedia.util.ViewUtils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Receives ready callbacks from the list fragments it creates, since addScrollingFeature and
 * addDateFeature register it as their listener.
 */
public class ScrollingContainerFragment extends FeatureContainerFragment implements ListFeatureInterface.OnListFeatureReadyListener {

    /**
     * Read from the arguments on the first onCreateView and kept while the view is rebuilt; it
     * supplies the background colour and the name used in log output.
     */
    private ScrollingContainer _feature;
    private LinearLayout _mainContents;
    ScrollView _scroller;
    LinearLayout _scrollContents;
    /**
     * Next insertion index in _mainContents for a top banner frame, so top banners keep their
     * order at the head while bottom banners are appended at the end.
     */
    private int _bannerIndex = 0;
    /**
     * Top, inline-by-position and bottom features, in that order; a wrapper's place in this list
     * decides where its rows sit in _scrollContents.
     */
    private List<FeatureWrapper> _scrollingFeatures;
    /**
     * Index in _scrollingFeatures before which the date block sits; it equals the number of top
     * features, so with two top features the block follows their rows.
     */
    private int _mainScrollWrapperIndex = 0;
    private List<FeatureWrapper> _dateFeatures;
    /**
     * One observer per date feature whose list has reported ready; the merge waits until this list
     * is as long as _dateFeatures.
     */
    private List<ListFeatureObserver> _dateObservers;
    /**
     * Rows held by the date block, so the next merge knows how many to remove and other features
     * can skip past them.
     */
    private int _dateItemSize = 0;
    /**
     * Banner feature id to its frame id and placement, in insertion order; it is kept when the
     * view is destroyed, so a rebuilt view can recreate frames with the same ids.
     */
    private LinkedHashMap<Integer, BannerViewTracker> _bannerContainerViews;

    /**
     * Bound to the looper of the thread that constructs the fragment; it is used to collapse
     * several date merges into one.
     */
    private final Handler _handler = new Handler();
    /**
     * Each post first removes the pending one, so readies in the same pass lead to one run, and
     * the merge only happens once every date feature has an observer.
     */
    private final Runnable loadFromDateAdaptersRunnable = new Runnable() {
        @Override
        public void run() {
            if (_dateObservers.size() == _dateFeatures.size()) {
                Log.d("ScrollingContainer", "all observers added");
                loadFromDateAdapters();
            }
        }
    };

    /**
     * Both values go into the arguments bundle, so they survive fragment recreation; the contents
     * list is read again in addContentFeatures.
     */
    public static ScrollingContainerFragment newInstance(ScrollingContainer feature, ArrayList<Feature> contents) {
        ScrollingContainerFragment f = new ScrollingContainerFragment();
        Bundle args = new Bundle(2);
        args.putParcelable("com.quavaren.wallaby.FEATURE", feature);
        args.putParcelableArrayList("com.quavaren.wallaby.CONTENTS", contents);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Only the first view creation reads the arguments; a fragment whose view is rebuilt keeps
        // the feature it already has.
        if (_feature == null) {
            _feature = getArguments().getParcelable("com.quavaren.wallaby.FEATURE");
        }

        Log.d(ScrollingContainerFragment.class.getSimpleName(), "onCreateView " + (savedInstanceState == null ? "no state" : "yes state") + " - " + _feature.getName());

        View v = inflater.inflate(R.layout.fragment_scrolling_container, container, false);
        v.setBackgroundColor(_feature.getColors().getBackground());

        _mainContents = (LinearLayout) v.findViewById(R.id.scrollingContainerItems);
        // The listener returns true for every event, so touches on this area never pass through to
        // views behind it.
        _mainContents.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_UP:
                        // consume touches, reporting a release as a click
                        v.performClick();
                        break;
                }
                return true;
            }
        });

        // Sets _scroller and _scrollContents, which the layout listener and the banner rebuild
        // below depend on.
        inject(this, v);

        // Fires on the first layout pass, removes itself so it runs only once, then posts the
        // content loading to run after that pass.
        _scroller.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                if (_scroller == null) {
                    // view must have been destroyed before the layout pass
                    return;
                }

                // removeOnGlobalLayoutListener exists only from API 16; older releases offer just
                // the deprecated name.
                if (Build.VERSION.SDK_INT >= 16) {
                    _scroller.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    //noinspection deprecation
                    _scroller.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                // Posting moves the fragment transaction out of the layout callback; loading is
                // skipped if the fragment is no longer resumed when the post runs.
                _scroller.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isResumed()) {
                            addContentFeatures();
                        }
                    }
                });
            }
        });

        // The map is only set after an earlier addContentFeatures, so this runs when the view is
        // rebuilt: frames return with their saved ids and placement for the restored banner
        // fragments to reattach.
        if (_bannerContainerViews != null) {
            // The cursor restarts because the layout was freshly inflated with no top banners in
            // it.
            _bannerIndex = 0;
            for (BannerViewTracker tracker : _bannerContainerViews.values()) {
                ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                FrameLayout frameLayout = new FrameLayout(getActivity());
                frameLayout.setId(tracker.viewId);
                if (tracker.isTopBanner) {
                    _mainContents.addView(frameLayout, _bannerIndex++, lp);
                } else {
                    _mainContents.addView(frameLayout, lp);
                }
            }
        }

        return v;
    }

    @Override
    public void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d(ScrollingContainerFragment.class.getSimpleName(), "onSaveInstanceState");
    }

    @Override
    public void onDestroyView() {
        Log.d(ScrollingContainerFragment.class.getSimpleName(), "onDestroyView " + (_feature == null ? "no name" : _feature.getName()));
        super.onDestroyView();
        // The rows go with the view: the observers and a pending merge must not reach them.
        _handler.removeCallbacks(loadFromDateAdaptersRunnable);
        // _dateObservers is created together with _scrollingFeatures in addContentFeatures, so
        // this one check covers both lists.
        if (_scrollingFeatures != null) {
            for (FeatureWrapper fw : _scrollingFeatures) {
                if (fw.observer != null) {
                    fw.observer._adapter.unregisterDataSetObserver(fw.observer);
                    // Clearing the reference means a later ready will not try to unregister an
                    // observer that is already detached.
                    fw.observer = null;
                }
            }
            for (ListFeatureObserver obs : _dateObservers) {
                obs._adapter.unregisterDataSetObserver(obs);
            }
            _dateObservers.clear();
        }
        // Nulls the bound views; the layout listener checks _scroller before using it.
        reset(this);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {

        // With a parent fragment the request is started from the parent instead of from this
        // fragment.
        Fragment parent = getParentFragment();
        if (parent != null) {
            parent.startActivityForResult(intent, requestCode);
        } else {
            super.startActivityForResult(intent, requestCode);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // The list may be null or hold null slots, hence both checks; every child gets the result,
        // whichever one made the request.
        List<Fragment> childFragments = getChildFragmentManager().getFragments();
        if (childFragments != null) {
            for (Fragment f : childFragments) {
                if (f != null) {
                    f.onActivityResult(requestCode, resultCode, data);
                }
            }
        }
    }

    @Override
    public void showFeatureContentFragment(Fragment detailFragment, Feature.DetailDisplayType displayType) {

        int contentContainer;
        // Once a fullscreen detail is on top, every further detail also goes fullscreen; otherwise
        // the requested type decides. A type is pushed for each detail, matching the back-stack
        // entry this transaction adds.
        if (peekDisplayType() == Feature.DetailDisplayType.FULLSCREEN || displayType == Feature.DetailDisplayType.FULLSCREEN) {
            pushDisplayType(Feature.DetailDisplayType.FULLSCREEN);
            contentContainer = R.id.scrollingContainerFull;
        } else {
            pushDisplayType(Feature.DetailDisplayType.NORMAL);
            contentContainer = R.id.scrollingContainerMain;
        }

        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Back pops this replace and restores the container's previous content.
        ft.addToBackStack(null);
        ft.replace(contentContainer, detailFragment);
        ft.commit();
    }

    @Override
    public int getContentAreaHeight() {

        // Returns 0 while no view exists, before creation or after destruction.
        return _scroller == null ? 0 : _scroller.getHeight();
    }

    @Override
    public void onListFeatureWillReload(ListFeatureInterface fragment, Feature feature, Adapter adapter) {

        // Only date features need work here: dropping their observer makes the merge wait until
        // the reloaded list reports ready again, while the rows already drawn stay until then.
        if (feature.getDisplayType() == Feature.DisplayType.INLINE_BY_DATE && adapter instanceof DateAdapterInterface) {

            FeatureWrapper wrapper = null;
            for (FeatureWrapper fw : _dateFeatures) {
                // Matched by feature id, since the callback carries the Feature rather than its
                // wrapper.
                if (feature.getId() == fw.feature.getId()) {
                    wrapper = fw;
                    break;
                }
            }
            if (wrapper == null) {
                return; // no such wrapper!
            }

            Log.d("ScrollingContainer", "onListFeatureWillReload: " + feature.getName());

            Iterator<ListFeatureObserver> iter = _dateObservers.iterator();
            while (iter.hasNext()) {
                ListFeatureObserver obs = iter.next();
                if (obs.getFeatureWrapper() == wrapper) {
                    iter.remove();
                    obs._adapter.unregisterDataSetObserver(obs);
                    break;
                }
            }
        }
    }

    @Override
    public void onListFeatureReady(final ListFeatureInterface fragment, Feature feature, final Adapter adapter) {

        // Date features are merged across adapters; every other ready list is drawn straight into
        // its own slot.
        if (feature.getDisplayType() == Feature.DisplayType.INLINE_BY_DATE && adapter instanceof DateAdapterInterface) {

            FeatureWrapper wrapper = null;
            for (FeatureWrapper fw : _dateFeatures) {
                if (feature.getId() == fw.feature.getId()) {
                    wrapper = fw;
                    break;
                }
            }
            if (wrapper == null) {
                return; // no such wrapper!
            }

            // A second ready for the same feature replaces its observer, so each wrapper has at
            // most one entry and one registered observer.
            Iterator<ListFeatureObserver> iter = _dateObservers.iterator();
            while (iter.hasNext()) {
                ListFeatureObserver obs = iter.next();
                if (obs.getFeatureWrapper() == wrapper) {
                    iter.remove();
                    obs._adapter.unregisterDataSetObserver(obs);
                    break;
                }
            }

            // The constructor registers the observer, so later adapter changes reach onChanged and
            // trigger a new merge.
            _dateObservers.add(new ListFeatureObserver(adapter, wrapper, fragment));

            Log.d("ScrollingContainer", "onListFeatureReady posting load runnable");
            _handler.removeCallbacks(loadFromDateAdaptersRunnable);
            _handler.post(loadFromDateAdaptersRunnable);

        } else {

            // how big are we?
            int adapterSize = adapter.getCount();
            FeatureWrapper wrapper = null;

            // now we need to figure our where we are
            int startPosition = 0;
            // Sums the rows of earlier wrappers and adds the date block at
            // _mainScrollWrapperIndex. With one top feature of 2 rows, 5 date rows and this
            // feature next, the start is 2 + 5 = 7.
            for (int i = 0; i < _scrollingFeatures.size(); i++) {
                if (i == _mainScrollWrapperIndex) {
                    // this is where we add date features
                    startPosition += _dateItemSize;
                }
                FeatureWrapper fw = _scrollingFeatures.get(i);
                if (feature.getId() == fw.feature.getId()) {
                    // this is us - drop the rows of an earlier ready, update size
                    wrapper = fw;
                    // On the first ready wrapper.size is 0, set by addScrollingFeature, so nothing
                    // is removed.
                    _scrollContents.removeViews(startPosition, wrapper.size);
                    wrapper.size = adapterSize;
                    break;
                } else {
                    startPosition += fw.size;
                }
            }
            if (wrapper == null) {
                return; // no such wrapper!
            }

            // Every row gets the feature's background colour from getColorOrDefault, with white as
            // the default argument.
            final int bgColor = FeatureColors.getColorOrDefault(feature.getColors().getBackground(), Color.WHITE);
            // prepare for item clicks
            for (int i = 0; i < adapterSize; i++) {

                final int position = i;
                // Each row is a new view with no convert view, inserted after the previous one so
                // adapter order is kept.
                View itemView = adapter.getView(position, null, _scrollContents);
                itemView.setBackgroundColor(bgColor);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The item id is read from the adapter at click time, so it reflects the
                        // adapter's data at that moment.
                        fragment.onListItemClick(null, v, position, adapter.getItemId(position));
                    }
                });
                _scrollContents.addView(itemView, startPosition++);
            }

            // The constructor registers it with the adapter, and later changes are redrawn by
            // onChanged. An earlier ready's observer is replaced.
            if (wrapper.observer != null) {
                wrapper.observer._adapter.unregisterDataSetObserver(wrapper.observer);
            }
            wrapper.observer = new ListFeatureObserver(adapter, wrapper, fragment);
        }
    }

    private void addContentFeatures() {

        // With no contents the method returns early and leaves _scrollingFeatures null, a case
        // that onDestroyView handles.
        List<Feature> contents = getArguments().getParcelableArrayList("com.quavaren.wallaby.CONTENTS");
        if (contents == null) {
            return;
        }

        int estimatedSize = contents.size();
        List<Feature> banners = new ArrayList<>(estimatedSize);
        List<FeatureWrapper> topItems = new ArrayList<>(estimatedSize);
        List<FeatureWrapper> bottomItems = new ArrayList<>(estimatedSize);
        _dateFeatures = new ArrayList<>(estimatedSize);
        List<FeatureWrapper> inlineFeatures = new ArrayList<>(estimatedSize);

        // Display types not named in the switch are ignored and get no fragment.
        for (Feature feature : contents) {
            switch (feature.getDisplayType()) {
                case TOP_BANNER:
                case BOTTOM_BANNER:
                    banners.add(feature);
                    break;
                case TOP_CONTENT:
                    topItems.add(new FeatureWrapper(feature));
                    break;
                case BOTTOM_CONTENT:
                    bottomItems.add(new FeatureWrapper(feature));
                    break;
                case INLINE_BY_POSITION:
                    inlineFeatures.add(new FeatureWrapper(feature));
                    break;
                case INLINE_BY_DATE:
                    _dateFeatures.add(new FeatureWrapper(feature));
                    break;
            }
        }

        // Sorting uses Feature's ordering; FeatureWrapper delegates to it.
        Collections.sort(banners);
        Collections.sort(topItems);
        Collections.sort(bottomItems);
        Collections.sort(inlineFeatures);

        // Rows run top, then date block, then inline, then bottom; this index marks where the date
        // block goes.
        _mainScrollWrapperIndex = topItems.size();
        _scrollingFeatures = new ArrayList<>(_mainScrollWrapperIndex + bottomItems.size() + inlineFeatures.size());
        _scrollingFeatures.addAll(topItems);
        _scrollingFeatures.addAll(inlineFeatures);
        _scrollingFeatures.addAll(bottomItems);
        _dateObservers = new ArrayList<>(_dateFeatures.size());

        boolean firstLoad = false;
        // A non-null map means banners were added before, so known ids keep their existing frames.
        if (_bannerContainerViews == null) {
            _bannerContainerViews = new LinkedHashMap<>(banners.size());
            firstLoad = true;
        }

        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        for (Feature banner : banners) {
            addBannerFeature(ft, banner, firstLoad);
        }

        // if this is the only thing, add it without the scroller
        if (_scrollingFeatures.size() == 1 && _dateFeatures.size() == 0) {
            FeatureWrapper wrapper = _scrollingFeatures.get(0);
            // The single feature's fragment goes into scrollingContainerMain, created with false
            // as the last argument, unlike the features drawn as rows.
            addScrollingFeature(ft, wrapper, true);
        } else {
            // all non-banner components get added as fragments
            for (FeatureWrapper wrapper : _scrollingFeatures) {
                addScrollingFeature(ft, wrapper, false);
            }

            // now the date features
            for (FeatureWrapper wrapper : _dateFeatures) {
                addDateFeature(ft, wrapper);
            }
        }

        // One commit for banners and features; list fragments report ready afterwards, and only
        // then are their rows drawn.
        ft.commit();
    }

    private void addBannerFeature(FragmentTransaction ft, Feature feature, boolean firstLoad) {

        int containerViewId;
        Integer id = feature.getId();
        // On the first load the map is empty, so every banner gets a new frame; a known id reuses
        // the frame onCreateView rebuilt.
        if (!firstLoad && _bannerContainerViews.containsKey(id)) {
            // we've loaded before - use the same container
            containerViewId = _bannerContainerViews.get(id).viewId;
        } else {
            // we haven't loaded yet, or this is a new feature
            containerViewId = ViewUtils.generateViewId();
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            FrameLayout frameLayout = new FrameLayout(getActivity());
            frameLayout.setId(containerViewId);
            if (feature.getDisplayType() == Feature.DisplayType.TOP_BANNER) {
                _mainContents.addView(frameLayout, _bannerIndex++, lp);
                _bannerContainerViews.put(id, new BannerViewTracker(containerViewId, true));
            } else {
                _mainContents.addView(frameLayout, lp);
                _bannerContainerViews.put(id, new BannerViewTracker(containerViewId, false));
            }
        }

        // The activity must implement FeatureSupportInterface, or this cast throws.
        Fragment featureFragment = feature.fragmentForContainer(getActivity(), (FeatureSupportInterface) getActivity(), false);
        ft.add(containerViewId, featureFragment);
    }

    private void addScrollingFeature(FragmentTransaction ft, FeatureWrapper wrapper, boolean atTop) {

        if (atTop) {
            Fragment f = wrapper.feature.fragmentForContainer(getActivity(), (FeatureSupportInterface) getActivity(), false);
            ft.add(R.id.scrollingContainerMain, f);
        } else {
            Fragment f = wrapper.feature.fragmentForContainer(getActivity(), (FeatureSupportInterface) getActivity(), true);
            if (f instanceof ListFeatureInterface) {
                // Zero rows until onListFeatureReady inserts them, so the offsets of later
                // features are not shifted by a placeholder.
                wrapper.size = 0;
                ((ListFeatureInterface) f).setOnListFeatureReadyListener(this);
                // Added with no container: the fragment shows nothing itself, and its adapter
                // views are copied into _scrollContents instead.
                ft.add(f, null);
            } else {
                // A non-list feature keeps its default size of 1 and counts as one child of
                // _scrollContents in the offset sums.
                ft.add(R.id.scrollingContainerScrollContainer, f);
            }
        }
    }

    private void addDateFeature(FragmentTransaction ft, FeatureWrapper wrapper) {

        Fragment f = wrapper.feature.fragmentForContainer(getActivity(), (FeatureSupportInterface) getActivity(), true);
        // Date features are drawn only through their adapter, so only list fragments are added,
        // without a container and with this fragment as listener.
        if (f instanceof ListFeatureInterface) {
            wrapper.size = 0;
            ((ListFeatureInterface) f).setOnListFeatureReadyListener(this);
            ft.add(f, null);
        }
    }

    private void loadFromDateAdapters() {

        // The block drawn by the previous merge; it is removed before the new block is inserted.
        final int oldSize = _dateItemSize;

        // get size of each adapter
        int newSize = 0;
        // One cursor per observer, each starting at item 0.
        final HashMap<ListFeatureObserver, Integer> indexMap = new HashMap<>(_dateObservers.size());
        for (ListFeatureObserver observer : _dateObservers) {
            newSize += observer._adapter.getCount();
            indexMap.put(observer, 0);
        }
        Log.d("ScrollingContainer", "loadFromDateAdapters oldSize = " + oldSize + ", newSize = " + newSize + ", num adapters = " + indexMap.size());

        // figure out where we are in scrollContents
        int startPosition = 0;
        // The date block starts after the rows of all top features.
        for (int i = 0; i < _mainScrollWrapperIndex; i++) {
            FeatureWrapper wrapper = _scrollingFeatures.get(i);
            startPosition += wrapper.size;
        }
        _dateItemSize = newSize;

        // clear out old content - this is current position to old position (fits inside our block)
        if (_scrollContents.getChildCount() > 0) {
            _scrollContents.removeViews(startPosition, oldSize);
        }

        // pick our winner
        while (indexMap.size() > 0) {

            ListFeatureObserver winner = null;
            Date biggestDate = null;
            Iterator<ListFeatureObserver> iter = indexMap.keySet().iterator();
            while (iter.hasNext()) {
                ListFeatureObserver observer = iter.next();
                Integer position = indexMap.get(observer);
                // Finished cursors leave the map through the iterator, so the outer loop ends once
                // every adapter is drained.
                if (position >= observer._adapter.getCount()) {
                    // this observer is finished, get rid of it
                    iter.remove();
                    continue;
                }

                if (winner == null) {
                    winner = observer;
                    biggestDate = ((DateAdapterInterface) winner._adapter).getDateForItem(position);
                } else {
                    Date startDate = ((DateAdapterInterface) observer._adapter).getDateForItem(position);
                    // Ties keep the observer seen first, and HashMap iteration order is not
                    // specified.
                    if (startDate.after(biggestDate)) {
                        winner = observer;
                        biggestDate = startDate;
                    }
                }
            }

            if (winner != null) {
                final int position = indexMap.get(winner);
                // The id is captured now, so a click reports the id the item had at merge time.
                final long itemId = winner._adapter.getItemId(position);
                final ListFeatureInterface fragment = winner._fragment;
                indexMap.put(winner, position + 1);
                final int bgColor = FeatureColors.getColorOrDefault(winner._wrapper.feature.getColors().getBackground(), Color.WHITE);
                View itemView = winner._adapter.getView(position, null, _scrollContents);
                itemView.setBackgroundColor(bgColor);
                //now add a click listener to the view
                itemView.setOnClickListener(
                        new View.OnClickListener() {
                            public void onClick(View v) {
                                fragment.onListItemClick(null, v, position, itemId);
                            }
                        }
                );
                // Rows are inserted in merge order, counting up from the block start.
                _scrollContents.addView(itemView, startPosition++);
            } else {
                break;
            }
        }
    }

    /**
     * Binds the two views by id; findRequiredView needs both to be present in the inflated layout.
     */
    public static void inject(ScrollingContainerFragment target, Object source) {
      target._scroller = (ScrollView) ButterKnife.Finder.VIEW.findRequiredView(source, R.id.scrollingContainerScroller, "field '_scroller'");
      target._scrollContents = (LinearLayout) ButterKnife.Finder.VIEW.findRequiredView(source, R.id.scrollingContainerScrollContainer, "field '_scrollContents'");
    }

    /**
     * Clears the bound views once the view is destroyed.
     */
    public static void reset(ScrollingContainerFragment target) {
      target._scroller = null;
      target._scrollContents = null;
    }

    /**
     * Remembers a banner frame's id and whether it sits at the top, so onCreateView can rebuild
     * the frame in the same place.
     */
    private static class BannerViewTracker {
        final int viewId;
        final boolean isTopBanner;

        BannerViewTracker(int viewId, boolean isTopBanner) {
            this.viewId = viewId;
            this.isTopBanner = isTopBanner;
        }
    }

    /**
     * Tracks how many rows a feature holds in _scrollContents and the observer keeping them
     * current; sorting compares the wrapped features.
     */
    private static class FeatureWrapper implements Comparable<FeatureWrapper> {

        public final Feature feature;
        /**
         * Rows held: 1 by default, 0 for list features until they are ready, then the adapter
         * count.
         */
        public int size;
        /**
         * Set only for non-date list features once they are ready; date observers are kept in
         * _dateObservers.
         */
        ListFeatureObserver observer;

        FeatureWrapper(Feature feature) {
            this.feature = feature;
            this.size = 1;
        }

        @Override
        public int compareTo(FeatureWrapper wrapper) {
            return this.feature.compareTo(wrapper.feature);
        }
    }

    // ---------- Inner classes -------------------------------------------------------------------

    private class ListFeatureObserver extends DataSetObserver {

        private FeatureWrapper _wrapper;
        private Adapter _adapter;
        private ListFeatureInterface _fragment;
        /**
         * Row position to the view type last drawn there, so onChanged can tell whether an
         * existing view fits the new type.
         */
        private SparseIntArray _viewTypeMap;
        /**
         * Detached views grouped by view type, reused when a row needs a view of that type.
         */
        private SparseArray<Deque<View>> _viewCaches;

        ListFeatureObserver(Adapter adapter, FeatureWrapper wrapper, ListFeatureInterface listFeature) {
            _wrapper = wrapper;
            _adapter = adapter;
            _fragment = listFeature;
            // Registration happens in the constructor, so each instance must be unregistered when
            // it is replaced or when the view is destroyed.
            adapter.registerDataSetObserver(this);
            _viewCaches = new SparseArray<>(adapter.getViewTypeCount());
            _viewTypeMap = new SparseIntArray();
        }

        FeatureWrapper getFeatureWrapper() {
            return _wrapper;
        }

        @Override
        public void onChanged() {

            // Non-date features redraw only their own rows in place; a date feature redoes the
            // whole merge.
            if (_wrapper.feature.getDisplayType() != Feature.DisplayType.INLINE_BY_DATE) {


                int oldSize = _wrapper.size;

                // how big are we now?
                int adapterSize = _adapter.getCount();

                // where do we start?
                int startPosition = 0;
                // Same offset walk as in onListFeatureReady, skipping the date block at
                // _mainScrollWrapperIndex.
                for (int i = 0; i < _scrollingFeatures.size(); i++) {
                    if (i == _mainScrollWrapperIndex) {
                        // this is where we add date features
                        startPosition += _dateItemSize;
                    }
                    FeatureWrapper fw = _scrollingFeatures.get(i);
                    if (_wrapper == fw) {
                        // this is us - update size
                        _wrapper.size = adapterSize;
                        break;
                    } else {
                        startPosition += fw.size;
                    }
                }

                // Going from 3 rows to 1 removes at start + 1 twice, taking the old rows 1 and 2.
                if (adapterSize < oldSize) {
                    // each removal shifts the remaining trailing views down to the same index
                    for (int i = adapterSize; i < oldSize; i++) {
                        View view = _scrollContents.getChildAt(startPosition + adapterSize);
                        _scrollContents.removeViewAt(startPosition + adapterSize);

                        // Rows with no recorded type, such as those first drawn by
                        // onListFeatureReady, are dropped instead of cached.
                        int typeId = _viewTypeMap.get(i, Integer.MIN_VALUE);
                        if (typeId > Integer.MIN_VALUE) {
                            Deque<View> cache = _viewCaches.get(typeId);
                            if (cache == null) {
                                cache = new ArrayDeque<>();
                                _viewCaches.put(typeId, cache);
                            }
                            Log.d("ScrollingContainer", "view added to cache for type " + typeId);
                            cache.add(view);
                        }
                    }
                }

                final int bgColor = FeatureColors.getColorOrDefault(_wrapper.feature.getColors().getBackground(), Color.WHITE);
                // prepare for item clicks
                for (int i = 0; i < adapterSize; i++) {

                    View itemView = null;
                    int typeId;

                    // An existing row is taken out of its slot and put back after binding, so the
                    // index of each slot stays the same.
                    if (i < oldSize) {
                        itemView = _scrollContents.getChildAt(startPosition + i);
                        _scrollContents.removeViewAt(startPosition + i);
                    }
                    typeId = _viewTypeMap.get(i, Integer.MIN_VALUE);
                    int currentTypeId = _adapter.getItemViewType(i);
                    _viewTypeMap.put(i, currentTypeId);

                    // A view drawn for another type goes to that type's cache instead of being
                    // passed to getView.
                    if (itemView != null && typeId != currentTypeId) {
                        if (typeId > Integer.MIN_VALUE) {
                            Deque<View> cache = _viewCaches.get(typeId);
                            if (cache == null) {
                                cache = new ArrayDeque<>();
                                _viewCaches.put(typeId, cache);
                            }
                            Log.d("ScrollingContainer", "view added to cache for type " + typeId);
                            cache.add(itemView);
                        }
                        itemView = null;
                    }

                    if (itemView == null) {
                        // A cached view of the current type is used if there is one; otherwise
                        // null makes the adapter create a new view.
                        Deque<View> cache = _viewCaches.get(currentTypeId);
                        if (cache != null) {
                            itemView = cache.poll();
                        }
                        Log.d("ScrollingContainer", (itemView != null ? "view retrieved from cache" : "no view in cache") + " for type " + currentTypeId);
                    }

                    // Passing the old view as the convert view lets the adapter rebind it instead
                    // of inflating a new one.
                    itemView = _adapter.getView(i, itemView, _scrollContents);
                    itemView.setBackgroundColor(bgColor);

                    final int position = i;
                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            _fragment.onListItemClick(null, v, position, _adapter.getItemId(position));
                        }
                    });

                    _scrollContents.addView(itemView, startPosition + i);
                }
            } else {
                Log.d("ScrollingContainer", "onChanged from " + _wrapper.feature.getName());
                // A change in one date adapter merges all of them again, since its items
                // interleave with those of the others.
                loadFromDateAdapters();
            }
        }
    }
}

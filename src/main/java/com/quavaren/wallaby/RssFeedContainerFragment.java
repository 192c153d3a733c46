/*
 * Pages through a feed's items with one child fragment per item, starting at a chosen position and
 * keeping the page the user has reached across state saves. Either the fragment arguments or the
 * saved state supply the feed, the start position and whether the list comes from favorites.
 * onCreateView then loads the item list and inflates the pager, and onActivityCreated attaches the
 * adapter and jumps to the current position. The adapter writes each newly shown page back into
 * _currentPosition, which onSaveInstanceState stores.
 */
package com.quavaren.wallaby;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.feature.RssFeed;

import java.util.List;

public class RssFeedContainerFragment extends Fragment {
	private RssFeed _feature;
    private List<FeedItem> _feedItems;

    private boolean _isListFromFavorites;
	
	private ViewPager _viewPager;
	private int _initialPosition, _currentPosition;

    /**
     * onCreateView reads these same three keys back, so a key changed here must change there too.
     */
    public static Bundle createArguments(RssFeed feature, int position, boolean isListFromFavorites) {
        Bundle args = new Bundle(3);

        args.putParcelable("com.quavaren.wallaby.FEATURE", feature);
        args.putInt("com.quavaren.wallaby.INITIAL_POSITION", position);
        args.putBoolean("com.quavaren.wallaby.FROM_FAVORITES", isListFromFavorites);

        return args;
    }

    public static RssFeedContainerFragment newInstance(RssFeed feature, int position, boolean isListFromFavorites) {

        RssFeedContainerFragment instance = new RssFeedContainerFragment();
        Bundle args = createArguments(feature, position, isListFromFavorites);

        instance.setArguments(args);
        return instance;
    }
    
    /**
     * Does nothing when the list is not loaded or the position is out of range; with 5 items,
     * position 5 is ignored. Valid moves scroll with animation.
     */
    public void showFeedItem(int position) {
    	if (_feedItems != null && position >= 0 && position < _feedItems.size())
    		_viewPager.setCurrentItem(position, true);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Bundle args;
		
		// A fresh start sets the current page to the initial one. After recreation both are
		// restored, and the current page falls back to the initial one if it was never saved.
		if (savedInstanceState == null) {
			args = getArguments();
			
			_feature = args.getParcelable("com.quavaren.wallaby.FEATURE");
			_currentPosition = _initialPosition = args.getInt("com.quavaren.wallaby.INITIAL_POSITION", 0);
            _isListFromFavorites = args.getBoolean("com.quavaren.wallaby.FROM_FAVORITES");
		} else {
			_feature = savedInstanceState.getParcelable("com.quavaren.wallaby.FEATURE");
			_initialPosition = savedInstanceState.getInt("com.quavaren.wallaby.INITIAL_POSITION", 0);
			_currentPosition = savedInstanceState.getInt("comm.quavaren.wallaby.CURRENT_POSITION", _initialPosition);
            _isListFromFavorites = savedInstanceState.getBoolean("com.quavaren.wallaby.FROM_FAVORITES");
		}

        if (_isListFromFavorites)
            _feedItems = FavoriteManager.getInstance(getActivity(), _feature.getId()).getFavorites();
        else
            _feedItems = _feature.getCachedList(false);


		// No items available, so no view
		if (_feedItems == null)
			return null;

		// attachToRoot is false because the fragment manager adds the returned view itself.
		_viewPager = (ViewPager) inflater.inflate(R.layout.fragment_rss_feed_container, container, false);
		
		return _viewPager;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The pager is null when onCreateView found no items, so no adapter is set up.
		if (_viewPager != null) {
			_viewPager.setAdapter(new ItemPagerAdapter());
			_viewPager.setCurrentItem(_currentPosition);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("com.quavaren.wallaby.FEATURE", _feature);
		outState.putInt("com.quavaren.wallaby.INITIAL_POSITION", _initialPosition);
		outState.putInt("comm.quavaren.wallaby.CURRENT_POSITION", _currentPosition);
        outState.putBoolean("com.quavaren.wallaby.FROM_FAVORITES", _isListFromFavorites);
	}
	
	/**
	 * Uses the child fragment manager so the pages are nested in this fragment; the state adapter
	 * saves and destroys fragments for pages that leave the screen.
	 */
	private class ItemPagerAdapter extends FragmentStatePagerAdapter {

		public ItemPagerAdapter() {
			super(getChildFragmentManager());
		}

		@Override
		public Fragment getItem(int position) {
			// Each page gets the feed, its position and the source flag, so it can find its own
			// item in the same list.
			return RssFeedItemFragment.newInstance(_feature, position, _isListFromFavorites);
		}

		@Override
		public int getCount() {
			// Zero pages when no list is loaded.
			return _feedItems != null ? _feedItems.size() : 0;
		}
		
		@Override
		public void setPrimaryItem(ViewGroup container, int position,
				Object object) {
			super.setPrimaryItem(container, position, object);
			// setPrimaryItem runs as a page becomes the visible one, so recording it here means a
			// later save keeps the latest page.
			if (_currentPosition != position) {
				_currentPosition = position;
			}
		}		
	}
}

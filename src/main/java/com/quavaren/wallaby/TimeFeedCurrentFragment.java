/*
 * Shows the item of a scheduled time feed that is currently running, and switches to the next item
 * as soon as it starts. The feed is fetched through Volley. Each response, or a cached fallback on
 * error, is stored in _items. updateDisplay then picks the latest started item, fills the views
 * and posts _updateRunnable for the next start time, or for a feed reload after a daily or weekly
 * cycle. The fragment can show its view itself or, inside a scroller, pass it out through a
 * one-row adapter and tell a ready listener after the first response. Lifecycle calls must pair:
 * onStart and onStop register and unregister the favourites receiver, and onPause cancels the
 * timer that onResume restarts.
 */
package com.quavaren.wallaby;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.view.ColorableImageButton;
import com.quavaren.volley.VolleyErrorWithCachedResponse;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.data.TimeItem;
import com.quavaren.wallaby.feature.DateAdapterInterface;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.quavaren.wallaby.feature.ListFeatureInterface;
import com.quavaren.wallaby.feature.TimeFeed;
import com.jacobsmedia.util.RichTextUtils;
import com.jacobsmedia.view.AlertDialogFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TimeFeedCurrentFragment extends Fragment 
		implements View.OnClickListener,
				   Response.ErrorListener, Response.Listener<List<TimeItem>>,
				   ListFeatureInterface {

	private static final String TAG = TimeFeedCurrentFragment.class.getSimpleName();

	private NetworkImageView _image;
	private TextView _title;
	private TextView _subtitle;
	private TextView _date;
	private ColorableImageButton _favoriteButton;
	private ColorableImageButton _shareButton;
    
	/**
	 * Bound to the looper of the thread that constructs the fragment, so the scheduled updates run
	 * on that thread and can touch views.
	 */
	private Handler _handler = new Handler();
	private TimeFeed _feature;
	private VolleyProvider _volleyProvider;
	private ShareProvider _shareProvider;
	private FeatureSupportInterface _featureSupport;
	private Request<?> _feedRequest;
	/**
	 * Compared by identity in updateDisplay, so the views are refilled only when a different item
	 * object is chosen; a reload creates new objects and always refreshes them.
	 */
	private TimeItem _currentItem;
	private List<TimeItem> _items;
	private ListFeatureInterface.OnListFeatureReadyListener _readyListener;
	private boolean _isInScroller;
	private TimeFeedSingleAdapter _adapter;
	private FavoriteManager _favoriteManager;
	private SimpleDateFormat _startTimeFormat;
	private SimpleDateFormat _dayFormat, _stopTimeFormat;
	private String _dateStringFormat;
	/**
	 * Set when the last item is shown for a daily or weekly feed, so the next timer fires a fresh
	 * feed load instead of just recomputing the display.
	 */
	private boolean _reloadOnNextUpdate = false;
	
	/**
	 * The scroller flag decides whether onCreateView returns the view or hides it inside the
	 * adapter.
	 */
	public static TimeFeedCurrentFragment newInstance(TimeFeed feature, 
								boolean isInScroller) {

		TimeFeedCurrentFragment fragment = new TimeFeedCurrentFragment();

		Bundle args = new Bundle(2);
		args.putParcelable("com.quavaren.wallaby.FEATURE", feature);
		args.putBoolean("com.quavaren.wallaby.IS_IN_SCROLLER", isInScroller);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host context must implement all three interfaces, or attaching fails with
        // ClassCastException.
        _shareProvider = (ShareProvider) context;
        _volleyProvider = (VolleyProvider) context;
        _featureSupport = (FeatureSupportInterface) context;
        Bundle args = getArguments();
        _isInScroller = args.getBoolean("com.quavaren.wallaby.IS_IN_SCROLLER");
        _feature = args.getParcelable("com.quavaren.wallaby.FEATURE");

        if (_feature == null) {
            throw new IllegalStateException("Missing required argument com.quavaren.wallaby.FEATURE");
        }

        // Date formats are built here, before any view exists, because updateDisplay needs them
        // whenever a response arrives.
        _favoriteManager = FavoriteManager.getInstance(context, _feature.getId(), true);
        
        initializeDateFormats();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // An image type of 0 or a missing image tag selects the layout without an image; type 1
        // puts the image on the left, and any other value uses the full-width layout.
        View view;
        // Image type: 0 = none, 1 = left, otherwise full
        if(_feature.getImageType() == 0 || _feature.getImageTag() == null) {
            view = inflater.inflate(R.layout.time_no_image_list_item, container, false);

        } else if (_feature.getImageType() == 1) {
            view = inflater.inflate(R.layout.time_left_image_list_item, container, false);

        } else {
            view = inflater.inflate(R.layout.time_full_image_list_item, container, false);
        }
        
        // Which optional views exist depends on the chosen layout, so the title, subtitle, date
        // and image fields may be null and each is checked before use.
        inject(this, view);
        
        FeatureColors colors = _feature.getColors();
        int foreground = colors.getForeground();

        view.setBackgroundColor(colors.getBackground());

        if (_title != null) {
            _title.setTextColor(foreground);
        }
        if (_subtitle != null) {
            _subtitle.setTextColor(foreground);
        }
        if (_date != null) {
            _date.setTextColor(foreground);
        }

        if (_image != null) {
            _image.setScaleType(_feature.isImageScaleFill() ?
                    ImageView.ScaleType.CENTER_CROP :
                    ImageView.ScaleType.FIT_CENTER);
        }
        
        if (_feature.hasFavorite()) {
        	_favoriteButton.setColors(colors);
        	_favoriteButton.setOnClickListener(this);
        } else {
        	// INVISIBLE rather than GONE keeps the button's space, so the layout does not shift
        	// between features that have buttons and those that do not.
        	_favoriteButton.setVisibility(View.INVISIBLE);
        }
        if (_feature.hasShare()) {
        	_shareButton.setColors(colors);
        	_shareButton.setOnClickListener(this);
        } else {
        	_shareButton.setVisibility(View.INVISIBLE);
        }
        
        // In a scroller the view is handed out through the adapter instead
        if (_isInScroller) {
        	// Returning null gives the fragment no view of its own; the scroller shows the view
        	// through this adapter once onResponse hands it to the ready listener.
        	_adapter = new TimeFeedSingleAdapter(view);
        	return null;
        }
        
        return view;
    }
    
    
    @Override
	public void onStart() {
		super.onStart();
		// The receiver listens only for this feature's favourites action, so changes made
		// elsewhere for the same feature update the button.
		if (_feature.hasFavorite()) {
			IntentFilter filter = new IntentFilter(FavoriteManager.getIntentActionForId(_feature.getId()));
			LocalBroadcastManager.getInstance(getActivity()).registerReceiver(_favoritesChangedReceiver, filter);
		}
	}


	@Override
    public void onResume() {
        super.onResume();
        // An empty list, including the one set after a failed load, triggers a new fetch;
        // otherwise time may have passed while paused, so the current item is recomputed.
        if (_items == null || _items.size() == 0) {
        	loadFeed();
        } else {
        	updateDisplay();
        }
    }
    
    @Override
	public void onPause() {
		super.onPause();
		// Only the pending timer is removed here; onResume reschedules it through updateDisplay.
		_handler.removeCallbacks(_updateRunnable);
	}


	@Override
    public void onStop() {
        super.onStop();
        // Cancelling and clearing the request keeps a late response from reaching a stopped
        // fragment, and lets the next loadFeed start a fresh one.
        if (_feedRequest != null) {
			_feedRequest.cancel();
			_feedRequest = null;
		}
        if (_feature.hasFavorite()) {
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(_favoritesChangedReceiver);
		}
    }


	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Until an item is shown there is nothing to favour or share.
		if (_currentItem == null) {
			return;
		}
		if (id == R.id.timeItemFavoriteButton) {
			toggleFavorite(v);
		} else if (id == R.id.timeItemShareButton) {
			doShare();
		}
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		_feedRequest = null;
		
		// A failed request may still carry earlier cached data, which is shown as if it were a
		// normal response.
		if (error instanceof VolleyErrorWithCachedResponse) {
			VolleyErrorWithCachedResponse withCache = (VolleyErrorWithCachedResponse)error;
			
			try {
				// Through erasure this cast checks only that the cached object is a List, so only
				// a non-list value reaches the catch block.
				@SuppressWarnings("unchecked")
				List<TimeItem> response = (List<TimeItem>)withCache.response;
				onResponse(response);
				return;
			} catch (ClassCastException e) {
				Log.e(TAG, "Cached data was not of the correct type: " + e.getMessage(), e);
				error = (VolleyError) withCache.getCause();
			}
		}

		Log.e(TAG, "Error loading feed: " + error.getMessage(), error);
		// An empty list lets the ready listener still fire, so a scroller gets an adapter
		// reporting zero rows instead of waiting forever.
		onResponse(new ArrayList<TimeItem>(0));
	}

	@Override
	public void onResponse(List<TimeItem> response) {
		_items = response;
		updateDisplay();
		// The listener is cleared after one call, so later responses and reloads only refresh the
		// display.
		if (_isInScroller && _readyListener != null) {
			_readyListener.onListFeatureReady(this, _feature, _adapter);
			_readyListener = null;
		}
	}


	@Override
	public void setOnListFeatureReadyListener(
			OnListFeatureReadyListener readyListener) {
		_readyListener = readyListener;
	}

	@Override
	public void onListItemClick(ListView parent, View v, int position, long id) {
		// An item without a link makes the row tap do nothing.
		if (TextUtils.isEmpty(_currentItem.getLink())) {
            return;
        }

        Feature.DetailDisplayType type = _feature.getContentDisplayType();

        // EXTERNAL hands the link to another app and shows an alert when none can open it; any
        // other display type shows it in an in-app web page.
        if (type == Feature.DetailDisplayType.EXTERNAL) {
            Intent external = new Intent(Intent.ACTION_VIEW, Uri.parse(_currentItem.getLink()));
            if (external.resolveActivity(getActivity().getPackageManager()) != null) {
                startActivity(external);

            } else {
                AlertDialogFragment alert = AlertDialogFragment.newInstance(R.string.feature_feed_no_activity, false);
                alert.show(getChildFragmentManager(), "alert");
            }

        } else {
            FeatureColors colors = _feature.getColors();

            _featureSupport.showFeatureContentFragment(_feature, type, 
                    WebLinkFragment.newInstance(_currentItem.getLink(), colors.getBackground(), colors.getForeground()));
        }
	}	
	
	/**
	 * Any pending timer is removed first, so each call leaves at most one scheduled update.
	 */
	private void updateDisplay() {
		_handler.removeCallbacks(_updateRunnable);
		int count = _items != null ? _items.size() : 0;
		if (count == 0) {
			return;
		}
		// Find the last item that has already started
		Date now = new Date();
		int index;
		// Items are expected in ascending start order; the loop stops at the first item that has
		// not started yet.
		for (index = 0; index < count; index++) {
			TimeItem item = _items.get(index);
			if (now.before(item.getStartTime())) {
				break;
			}
		}
		// Stepping back one index gives the latest started item; for starts at 9:00, 10:00 and
		// 11:00 and a time of 10:30 the loop stops at 2 and index becomes 1. Before the first
		// start the index stays 0, and after the last start it becomes count minus 1.
		if (index > 0) {
			index--;
		}
		
		TimeItem item = _items.get(index);
		if (_currentItem != item) {
			_currentItem = item;
			// An item without its own image link falls back to the feature's default image.
			if (_image != null) {
				_image.setImageUrl(TextUtils.isEmpty(item.getImageLink()) ? 
									_feature.getDefaultImage() : item.getImageLink(),
								   _volleyProvider.getImageLoader());
			}
			if (_title != null) {
				_title.setText(_feature.getTitleTag().isHtml ? Html.fromHtml(item.getTitle()) : item.getTitle());
			}
			if (_subtitle != null) {
				_subtitle.setText(_feature.getSubtitleTag().isHtml ? RichTextUtils.trim(Html.fromHtml(item.getSubtitle())) : item.getSubtitle());
			}
			if (_date != null) {
				Date startTime = item.getStartTime();
				// The four branches match the four cases in initializeDateFormats, which chose the
				// format string to fit whether day and stop formats exist; values are passed in
				// day, start, stop order.
				if(_dayFormat!=null) {
					if(_stopTimeFormat!=null) {
						_date.setText(String.format(Locale.US, _dateStringFormat, _dayFormat.format(startTime), _startTimeFormat.format(startTime), _stopTimeFormat.format(item.getStopTime())));
					} else {
						_date.setText(String.format(Locale.US, _dateStringFormat, _dayFormat.format(startTime), _startTimeFormat.format(startTime)));
					}
				} else {
					if(_stopTimeFormat!=null) {
						_date.setText(String.format(Locale.US, _dateStringFormat, _startTimeFormat.format(startTime), _stopTimeFormat.format(item.getStopTime())));
					} else {
						_date.setText(_startTimeFormat.format(startTime));
					}
				}
				
			}
			if (_feature.hasFavorite()) {
				_favoriteButton.setSelected(_favoriteManager.isFavorite(item));
			}
			if (_adapter != null) {
				_adapter.notifyDataSetChanged();
			}
		}
		// Schedule the next update for when the next item starts
		long delay = 0;
		// In the 10:30 example, the next item starts at 11:00, so the delay is 30 minutes.
		if (index + 1 < count) {
			Date next = _items.get(index + 1).getStartTime();
			delay = next.getTime() - now.getTime();
		} else if (_feature.isDaily()) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(_items.get(0).getStartTime());
			cal.add(Calendar.DAY_OF_MONTH, 1);
			delay = cal.getTimeInMillis() - now.getTime();
			_reloadOnNextUpdate = true;
		} else if (_feature.isWeekly()) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(_items.get(0).getStartTime());
			cal.add(Calendar.DAY_OF_MONTH, 7);
			delay = cal.getTimeInMillis() - now.getTime();
			_reloadOnNextUpdate = true;
		}
		// A delay of zero or less schedules nothing, which is the case at the last item of a feed
		// that is neither daily nor weekly, or when the cycle time has already passed.
		if (delay > 0) {
			// The extra millisecond makes the run happen strictly after the next start, so that
			// item counts as started when updateDisplay runs again.
			_handler.postDelayed(_updateRunnable, delay + 1);
		}
	}

	private void toggleFavorite(View view) {
		// The button's selected state stands for whether the current item is a favourite;
		// onReceive and updateDisplay keep it in step with FavoriteManager.
		if (view.isSelected()) {
			_favoriteManager.removeFavorite(_currentItem);
			view.setSelected(false);
		} else {
			_favoriteManager.addFavorite(_currentItem);
			view.setSelected(true);
		}
	}
	
	private void doShare() {
		_shareProvider.shareItem(_currentItem);
	}
	
	private void loadFeed() {
		_reloadOnNextUpdate = false;
		// A new request is queued only when none exists or the last one has delivered its
		// response, so repeated calls never queue a duplicate while one is still running.
		if (_feedRequest == null || _feedRequest.hasHadResponseDelivered()) {
            _feedRequest = _feature.getFeedRequest(this, this);
    		_volleyProvider.getRequestQueue().add(_feedRequest);
		}
	}
	
	private void initializeDateFormats() {
		// The start format always exists; the day and stop formats are each set only when their
		// tag is non-null and non-empty, and the format string chosen here must match that pair.
		_startTimeFormat = new SimpleDateFormat(_feature.getStartTag().outputFormat, Locale.getDefault());
		
		if(_feature.getDayTag()!=null && !_feature.getDayTag().isEmpty()) {
			_dayFormat = new SimpleDateFormat(_feature.getDayTag().outputFormat, Locale.getDefault());
			if(_feature.getStopTag()!=null && !_feature.getStopTag().isEmpty()) {
				Log.d(TAG, "has dayTag - stopTag = " + _feature.getStopTag());
				_stopTimeFormat = new SimpleDateFormat(_feature.getStopTag().outputFormat, Locale.getDefault());
				_dateStringFormat = getString(R.string.feature_time_feed_date_with_day_format);
			} else {
				_stopTimeFormat=null;
				_dateStringFormat = getString(R.string.feature_time_feed_date_with_day_no_stop_format);
			}
			
		} else {
			_dayFormat=null;
			if(_feature.getStopTag()!=null && !_feature.getStopTag().isEmpty()) {
				Log.d(TAG, "stopTag = " + _feature.getStopTag());
				_stopTimeFormat = new SimpleDateFormat(_feature.getStopTag().outputFormat, Locale.getDefault());
				_dateStringFormat = getString(R.string.feature_time_feed_date_no_day_format);
			} else {
				_stopTimeFormat=null;
				// Without day or stop tags no format string is needed, because updateDisplay then
				// prints only the start time.
				_dateStringFormat = null;
			}
		}
	}

	private BroadcastReceiver _favoritesChangedReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A broadcast can arrive before any item is shown or before the view exists, so the
			// update is skipped until all three are present.
			if (_currentItem != null && _favoriteButton != null && _favoriteManager != null) {
				_favoriteButton.setSelected(_favoriteManager.isFavorite(_currentItem));
			}
		}
	};

	private Runnable _updateRunnable = new Runnable() {

		@Override
		public void run() {
			// The flag set by updateDisplay at the end of a daily or weekly cycle chooses a fresh
			// load, and loadFeed clears it again.
			if (_reloadOnNextUpdate) {
				loadFeed();
			} else {
				updateDisplay();
			}
		}
	};

	/**
	 * Holds exactly one row, the fragment's already built view, and reads the fragment's current
	 * item on every call.
	 */
	private class TimeFeedSingleAdapter extends BaseAdapter implements DateAdapterInterface {

		private final View _view;
		
		public TimeFeedSingleAdapter(View v) {
			_view = v;
		}
		
		@Override
		public int getCount() {
			// Reports one row when any items exist and none otherwise, so the row appears only
			// after a non-empty response.
			return _items != null && _items.size() > 0 ? 1 : 0;
		}

		@Override
		public Object getItem(int position) {
			return _currentItem;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The same view is always returned and convertView is ignored, because the row must
			// stay the view that updateDisplay fills.
			return _view;
		}

		@Override
		public Date getDateForItem(int position) {
			// Without a current item the epoch date, new Date(0), is returned instead of null.
			return _currentItem != null ? _currentItem.getStartTime() : new Date(0);
		}
	}


	
	public static void inject(final TimeFeedCurrentFragment target, Object source) {
	    ButterKnife.Finder finder = ButterKnife.Finder.VIEW;

	    // Optional lookups return null when the chosen layout lacks the view, while the two
	    // required buttons must exist in every layout or binding fails.
	    target._image = (NetworkImageView) finder.findOptionalView(source, R.id.timeItemImage);
	  
	    target._title = (TextView) finder.findOptionalView(source, R.id.timeItemTitle);
	    
	    target._subtitle = (TextView) finder.findOptionalView(source, R.id.timeItemSubtitle);

	    target._date = (TextView) finder.findOptionalView(source, R.id.timeItemDate);
	    
	    target._favoriteButton = (ColorableImageButton) finder.findRequiredView(source, R.id.timeItemFavoriteButton, "field '_favoriteButton'");
	    
	    target._shareButton = (ColorableImageButton) finder.findRequiredView(source, R.id.timeItemShareButton, "field '_shareButton'");
	}

}

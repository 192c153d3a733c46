/*
 * Lists the places of a location directory feed around a reference point. On its first start the
 * fragment uses the device's last known fix when location permission is granted, and the feature's
 * default location otherwise. A place typed into the search box is geocoded and becomes the new
 * reference. setLocation stores the reference and calls load, which fetches the feed through the
 * host's Volley queue or from the feature's cache. onResponse then adds distances, sorts the
 * items, applies the maximum-distance cutoff and fills the adapter. The host must implement
 * VolleyProvider and FeatureSupportInterface. Row taps open the item's link through the host, dial
 * its phone or show it on a map.
 */
package com.quavaren.wallaby;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.google.android.gms.maps.model.LatLng;
import com.quavaren.volley.VolleyErrorWithCachedResponse;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.data.LocationItem;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.quavaren.wallaby.feature.LocationDirectory;
import com.quavaren.wallaby.feature.XmlTagSettings;
import com.quavaren.wallaby.volley.GeocoderRequest;
import com.jacobsmedia.view.AlertDialogFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The places of a location directory feed, nearest first from the user's location, the feature's
 * default location or a place the user typed in, within the feature's maximum distance.
 */
public class LocationDirectoryFragment extends Fragment implements Response.Listener<List<LocationItem>>,
        Response.ErrorListener, View.OnClickListener, AdapterView.OnItemClickListener {

    private static final String TAG = LocationDirectoryFragment.class.getSimpleName();
    /**
     * Request code for the permission prompt; onRequestPermissionsResult ignores results carrying
     * any other code.
     */
    private static final int REQUEST_LOCATION = 7404;

    public static LocationDirectoryFragment newInstance(LocationDirectory feature) {
        LocationDirectoryFragment fragment = new LocationDirectoryFragment();
        Bundle args = new Bundle(1);
        args.putParcelable("com.quavaren.wallaby.FEATURE", feature);
        fragment.setArguments(args);
        return fragment;
    }

    private LocationDirectory _feature;
    private VolleyProvider _volleyProvider;
    private FeatureSupportInterface _featureSupport;
    /**
     * The single in-flight feed request, kept so load can cancel the previous one and onStop can
     * cancel it; geocoding requests are not held here but are tagged with this fragment.
     */
    private Request<?> _request;
    /**
     * A null reference location means no distances are computed and feeds that require a location
     * are not requested.
     */
    private LatLng _location;
    private String _locationName;
    /**
     * Set on the first onStart, so later starts on the same instance reuse _location instead of
     * asking for permission again.
     */
    private boolean _locationChecked;

    private EditText _search;
    private TextView _current;
    private TextView _empty;
    private View _progress;
    /**
     * Kept on the fragment rather than the view, so the list survives view recreation, such as
     * returning from the back stack.
     */
    private LocationAdapter _adapter;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        _volleyProvider = (VolleyProvider) context;
        _featureSupport = (FeatureSupportInterface) context;
        // The feature is mandatory; the casts above also throw if the host lacks either interface.
        _feature = getArguments().getParcelable("com.quavaren.wallaby.FEATURE");
        if (_feature == null) {
            throw new IllegalStateException("Missing required argument com.quavaren.wallaby.FEATURE");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_location_directory, container, false);
        FeatureColors colors = _feature.getColors();
        int foreground = colors.getForeground();
        view.setBackgroundColor(colors.getBackground());

        view.findViewById(R.id.locationTitleBar).setBackgroundColor(_feature.getTitleBackgroundColor());
        TextView title = (TextView) view.findViewById(R.id.locationTitle);
        title.setTextColor(_feature.getTitleColor());
        // An empty title text falls back to the feature's name.
        title.setText(TextUtils.isEmpty(_feature.getTitleText()) ? _feature.getName() : _feature.getTitleText());
        NetworkImageView titleImage = (NetworkImageView) view.findViewById(R.id.locationTitleImage);
        if (TextUtils.isEmpty(_feature.getTitleImageLink())) {
            titleImage.setVisibility(View.GONE);
        } else {
            titleImage.setImageUrl(_feature.getTitleImageLink(), _volleyProvider.getImageLoader());
        }

        _search = (EditText) view.findViewById(R.id.locationSearch);
        _search.setTextColor(foreground);
        _search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
                    search();
                    return true;
                }
                return false;
            }
        });
        view.findViewById(R.id.locationSearchButton).setOnClickListener(this);
        view.findViewById(R.id.locationMyLocationButton).setOnClickListener(this);

        _current = (TextView) view.findViewById(R.id.locationCurrent);
        _current.setTextColor(foreground);
        _empty = (TextView) view.findViewById(R.id.locationEmpty);
        _empty.setTextColor(foreground);
        _progress = view.findViewById(R.id.locationProgress);

        ListView list = (ListView) view.findViewById(R.id.locationList);
        list.setDivider(FeatureColors.createDividerDrawable(getResources(), foreground,
                FeatureColors.ImagePosition.NONE));
        list.setDividerHeight(getResources().getDimensionPixelSize(R.dimen.list_divider_height));
        if (_adapter == null) {
            _adapter = new LocationAdapter(inflater.getContext());
        }
        list.setAdapter(_adapter);
        list.setEmptyView(_empty);
        list.setOnItemClickListener(this);

        // Restores the "near …" label from the kept _locationName when the view is recreated.
        showLocationName();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The location is looked up once; afterwards the last one (or the typed place) is kept.
        if (!_locationChecked) {
            _locationChecked = true;
            findLocation();
        } else if (_adapter.isEmpty()) {
            // A start after a stop whose request was cancelled would otherwise show an empty list,
            // so an empty adapter triggers a reload from the kept location.
            load();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (_request != null) {
            _request.cancel();
            _request = null;
        }
        // Cancels the geocoding requests, which are tagged with this fragment in search.
        _volleyProvider.getRequestQueue().cancelAll(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        _search = null;
        _current = null;
        _empty = null;
        // Helpers null-check these fields so responses arriving after the view is gone don't touch
        // it.
        _progress = null;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.locationSearchButton) {
            search();
        } else if (v.getId() == R.id.locationMyLocationButton) {
            findLocation();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_LOCATION) {
            boolean granted = false;
            for (int result : grantResults) {
                // Either permission is enough. For example, a denied fine permission with a
                // granted coarse one still uses the device location, while an empty result array,
                // as from a dismissed prompt, leads to the default location.
                granted |= result == PackageManager.PERMISSION_GRANTED;
            }
            if (granted) {
                useDeviceLocation();
            } else {
                useDefaultLocation();
            }
        }
    }

    private boolean hasLocationPermission() {
        Context context = getActivity();
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Also reached from the my-location button. The permission is requested through the fragment
     * so the result is delivered to this fragment's onRequestPermissionsResult.
     */
    private void findLocation() {
        if (hasLocationPermission()) {
            useDeviceLocation();
        } else {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION);
        }
    }

    /**
     * The newest last known fix of any provider; the default location when there is none.
     */
    @SuppressWarnings("MissingPermission")
    private void useDeviceLocation() {
        // Only cached fixes are read and no live update is requested. For example, with a gps fix
        // at time 1000 and a network fix at time 5000, the network fix wins.
        Location best = null;
        LocationManager manager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        if (manager != null) {
            try {
                // Only enabled providers are asked; a SecurityException from a permission revoked
                // meanwhile is logged, and the code falls through to the default location.
                for (String provider : manager.getProviders(true)) {
                    Location location = manager.getLastKnownLocation(provider);
                    if (location != null && (best == null || location.getTime() > best.getTime())) {
                        best = location;
                    }
                }
            } catch (SecurityException e) {
                Log.w(TAG, "Location not permitted: " + e.getMessage());
            }
        }

        if (best != null) {
            setLocation(new LatLng(best.getLatitude(), best.getLongitude()), getString(R.string.screens_location_yours));
        } else {
            useDefaultLocation();
        }
    }

    private void useDefaultLocation() {
        LatLng location = _feature.getDefaultLocation();
        // A feature without a default location clears both the reference and its label, so a feed
        // that needs a location then shows the location-needed message.
        setLocation(location, location != null ? getString(R.string.screens_location_default) : null);
    }

    private void setLocation(LatLng location, String name) {
        _location = location;
        _locationName = name;
        showLocationName();
        // Every new reference reloads, since distances and the cutoff depend on it.
        load();
    }

    private void showLocationName() {
        if (_current != null) {
            _current.setText(_locationName == null ? "" : getString(R.string.screens_location_near_format, _locationName));
        }
    }

    /**
     * Geocodes the typed place and, when it is found, lists the places near it.
     */
    private void search() {
        if (_search == null) {
            return;
        }
        final String query = _search.getText().toString().trim();
        // Blank or whitespace-only input does nothing and sends no request.
        if (query.isEmpty()) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(_search.getWindowToken(), 0);
        }
        showProgress(true);
        GeocoderRequest request = new GeocoderRequest(query, new Response.Listener<GeocoderRequest.GeocodeResult>() {
            @Override
            public void onResponse(GeocoderRequest.GeocodeResult result) {
                if (result == null || result.getLocation() == null) {
                    showNotFound(query);
                } else {
                    // A result without a name is labelled with the user's own query.
                    setLocation(result.getLocation(), TextUtils.isEmpty(result.getName()) ? query : result.getName());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Geocoding failed: " + error.getMessage(), error);
                showNotFound(query);
            }
        });
        // The tag lets onStop cancel this request with cancelAll(this).
        request.setTag(this);
        _volleyProvider.getRequestQueue().add(request);
    }

    private void showNotFound(String query) {
        showProgress(false);
        // The response can arrive after the fragment is detached, when getString and the child
        // fragment manager can't be used, so the alert is shown only while the fragment is added.
        if (isAdded()) {
            AlertDialogFragment.newInstance(_feature.getName(), getString(R.string.screens_location_not_found_format, query), false)
                    .show(getChildFragmentManager(), "alert");
        }
    }

    /**
     * A feed that needs the location gets it put into its url; any other feed is read from the
     * feature's cache when it is fresh enough.
     */
    private void load() {
        // Cancelling first means only the latest reference's results reach onResponse.
        if (_request != null) {
            _request.cancel();
            _request = null;
        }

        if (_feature.requiresLocation()) {
            if (_location == null) {
                // With no reference point, the list is emptied and the location-needed message is
                // shown instead of requesting anything.
                _adapter.setItems(new ArrayList<LocationItem>(0));
                showProgress(false);
                setEmptyText(R.string.screens_location_needed);
                return;
            }
            _request = _feature.getRequest(_location, this, this);
        } else {
            List<LocationItem> cached = _feature.getCachedList(true);
            if (cached != null) {
                // A fresh cached list is delivered synchronously through onResponse, so it is
                // processed the same way as network data and no progress is shown.
                onResponse(cached);
                return;
            }
            _request = _feature.getRequest(this, this);
        }
        // Progress is shown only after a request has actually been created and queued.
        showProgress(true);
        _volleyProvider.getRequestQueue().add(_request);
    }

    @Override
    public void onResponse(List<LocationItem> response) {
        _request = null;
        // A null response counts as empty. The list is copied so sorting and filtering don't
        // reorder the caller's list, although the items themselves still get their distances set.
        List<LocationItem> items = new ArrayList<>(response != null ? response : new ArrayList<LocationItem>(0));
        if (_location != null) {
            for (LocationItem item : items) {
                item.setDistance(_location);
            }
            // Distances are set before sorting so LocationItem's natural order can use them;
            // without a reference the feed's own order is kept.
            Collections.sort(items);

            // A maximum distance of 0 or less keeps every place.
            int max = _feature.getMaxDistance();
            if (max > 0) {
                List<LocationItem> near = new ArrayList<>(items.size());
                for (LocationItem item : items) {
                    // Distance and limit use the unit chosen by isMiles. For example, with a
                    // maximum of 10 in miles, a place 9.8 miles away stays and one 12.3 miles away
                    // is dropped.
                    if (item.getDistance(_feature.isMiles()) <= max) {
                        near.add(item);
                    }
                }
                items = near;
            }
        }
        _adapter.setItems(items);
        showProgress(false);
        setEmptyText(R.string.screens_location_none);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Such an error carries previously cached data, which is shown instead of an empty list.
        if (error instanceof VolleyErrorWithCachedResponse) {
            try {
                @SuppressWarnings("unchecked")
                List<LocationItem> cached = (List<LocationItem>) ((VolleyErrorWithCachedResponse) error).response;
                // If the cached response is not a List the cast throws, and the code falls through
                // to the empty list below.
                onResponse(cached);
                return;
            } catch (ClassCastException e) {
                Log.e(TAG, "Cached data was not of the correct type: " + e.getMessage(), e);
            }
        }
        Log.e(TAG, "Error loading locations: " + error.getMessage(), error);
        // Any other failure shows an empty list with the no-places text rather than keeping stale
        // rows.
        onResponse(new ArrayList<LocationItem>(0));
    }

    private void showProgress(boolean shown) {
        if (_progress != null) {
            _progress.setVisibility(shown ? View.VISIBLE : View.GONE);
            // The empty view stays hidden while loading, and afterwards appears only if the
            // adapter has no rows; _empty is nulled together with _progress, so the one check
            // covers both.
            _empty.setVisibility(shown ? View.GONE : (_adapter.isEmpty() ? View.VISIBLE : View.GONE));
        }
    }

    private void setEmptyText(int resId) {
        if (_empty != null) {
            _empty.setText(resId);
        }
    }

    /**
     * A row opens its link; without one it calls its phone, and without that it shows its address.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        LocationItem item = _adapter.getItem(position);
        if (!TextUtils.isEmpty(item.getLink())) {
            FeatureColors colors = _feature.getColors();
            // The link opens in a WebLinkFragment shown through the host with the feature's detail
            // display type and colors.
            _featureSupport.showFeatureContentFragment(_feature, _feature.getDetailDisplayType(),
                    WebLinkFragment.newInstance(item.getLink(), colors.getBackground(), colors.getForeground()));
        } else if (!TextUtils.isEmpty(item.getPhone())) {
            callPhone(item);
        } else {
            showAddress(item);
        }
    }

    private void callPhone(LocationItem item) {
        // Uri.encode escapes characters such as spaces or '#' so the whole number survives in the
        // tel: URI.
        startExternal(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(item.getPhone()))));
    }

    private void showAddress(LocationItem item) {
        LatLng position = item.getPosition();
        String query = !TextUtils.isEmpty(item.getAddress()) ? item.getAddress() :
                position.latitude + "," + position.longitude + (item.getName() != null ? "(" + item.getName() + ")" : "");
        startExternal(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + position.latitude + "," +
                position.longitude + "?q=" + Uri.encode(query))));
    }

    private void startExternal(Intent intent) {
        // Checking for a handler first avoids an ActivityNotFoundException; an alert is shown
        // instead.
        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivity(intent);
        } else {
            AlertDialogFragment.newInstance(R.string.screens_no_activity, false)
                    .show(getChildFragmentManager(), "alert");
        }
    }

    private static void setTagText(TextView view, XmlTagSettings tag, String value) {
        // The field is shown only when XmlTagSettings.useTag allows the tag and the value is
        // non-empty; otherwise it is hidden, so a recycled row never keeps the previous row's
        // text.
        if (XmlTagSettings.useTag(tag, true) && !TextUtils.isEmpty(value)) {
            view.setText(XmlTagSettings.textValue(tag, value));
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    private class LocationAdapter extends ArrayAdapter<LocationItem> {

        private final LayoutInflater _inflater;

        LocationAdapter(Context context) {
            // No row layout is passed because getView inflates its own.
            super(context, 0);
            _inflater = LayoutInflater.from(context);
        }

        void setItems(List<LocationItem> items) {
            // Turning off automatic notification makes clear and addAll produce one change
            // notification instead of two; notifyDataSetChanged turns it back on.
            setNotifyOnChange(false);
            clear();
            addAll(items);
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so every view's visibility, text and listeners are set again
            // below for the current item.
            if (convertView == null) {
                convertView = _inflater.inflate(R.layout.location_directory_item, parent, false);
            }
            final LocationItem item = getItem(position);
            int foreground = _feature.getColors().getForeground();

            NetworkImageView image = (NetworkImageView) convertView.findViewById(R.id.locationItemImage);
            if (_feature.useImage(true) && !TextUtils.isEmpty(item.getImageLink())) {
                image.setVisibility(View.VISIBLE);
                image.setImageUrl(item.getImageLink(), _volleyProvider.getImageLoader());
            } else {
                image.setVisibility(View.GONE);
            }

            TextView name = (TextView) convertView.findViewById(R.id.locationItemName);
            TextView subtitle = (TextView) convertView.findViewById(R.id.locationItemSubtitle);
            TextView description = (TextView) convertView.findViewById(R.id.locationItemDescription);
            TextView address = (TextView) convertView.findViewById(R.id.locationItemAddress);
            TextView phone = (TextView) convertView.findViewById(R.id.locationItemPhone);
            TextView distance = (TextView) convertView.findViewById(R.id.locationItemDistance);
            for (TextView text : new TextView[]{name, subtitle, description, address, phone}) {
                text.setTextColor(foreground);
            }

            setTagText(name, _feature.getNameTag(), item.getName());
            setTagText(subtitle, _feature.getSubtitleTag(), item.getSubtitle());
            setTagText(description, _feature.getDescriptionTag(), item.getDescription());
            setTagText(address, _feature.getAddressTag(), item.getAddress());
            setTagText(phone, _feature.getPhoneTag(), item.getPhone());

            // The phone number calls and the address opens a map; the rest of the row opens the
            // link (see onItemClick).
            phone.setOnClickListener(new View.OnClickListener() {
                // Each recycled row gets new listeners bound to its current item, replacing those
                // of the row it held before.
                @Override
                public void onClick(View v) {
                    callPhone(item);
                }
            });
            address.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAddress(item);
                }
            });

            if (item.hasDistance()) {
                distance.setVisibility(View.VISIBLE);
                distance.setTextColor(_feature.getPinColor());
                // The unit string follows isMiles, the same flag used for the distance cutoff, so
                // the shown number matches the limit it was filtered against.
                distance.setText(String.format(Locale.getDefault(), getString(_feature.isMiles() ?
                        R.string.screens_distance_miles_format : R.string.screens_distance_km_format),
                        item.getDistance(_feature.isMiles())));
            } else {
                distance.setVisibility(View.GONE);
            }
            return convertView;
        }
    }
}

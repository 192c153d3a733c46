/*
 * Shows a horizontal row of tiles, one per feed item, with the selected one highlighted and
 * scrolled into view. The player pushes changes through onItemsChanged and onSelectedItemChanged,
 * which may arrive before the view exists. They are stored, and the tiles are built once the view
 * is there; the player's view model is the source when nothing was handed over. A tap sends the
 * tile's position back to the player.
 */
package com.quavaren.wallaby;

import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.feature.FeatureColors;

import java.util.ArrayList;

/**
 * A row of episode tiles under the full-screen player. The player hands over its items and
 * selection; a tap on a tile selects that episode in the player.
 */
public class AudioFeedScrollerFragment extends Fragment implements View.OnClickListener {

    private FeatureColors _colors;
    private VolleyProvider _volleyProvider;
    private AudioFeedPlayerFragment _playerFragment;
    private ArrayList<FeedItem> _items;
    /**
     * -1 means no tile is selected.
     */
    private int _selectedIndex = -1;

    private HorizontalScrollView _scroller;
    private LinearLayout _itemsView;

    public static AudioFeedScrollerFragment newInstance(FeatureColors colors) {
        AudioFeedScrollerFragment fragment = new AudioFeedScrollerFragment();
        Bundle args = new Bundle(1);
        args.putParcelable("com.quavaren.wallaby.COLORS", colors);
        fragment.setArguments(args);
        return fragment;
    }

    public void setPlayerFragment(AudioFeedPlayerFragment fragment) {
        _playerFragment = fragment;
    }

    public void onItemsChanged(ArrayList<FeedItem> items) {
        // The list is kept, not copied; tiles are built now only if the view exists.
        _items = items;
        buildItems();
    }

    public void onSelectedItemChanged(int index) {
        _selectedIndex = index;
        showSelection();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement VolleyProvider; any other host makes this cast throw
        // ClassCastException.
        _volleyProvider = (VolleyProvider) context;
        _colors = getArguments().getParcelable("com.quavaren.wallaby.COLORS");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_audio_feed_scroller, container, false);
        view.setBackgroundColor(_colors.getBackground());
        _scroller = (HorizontalScrollView) view;
        _itemsView = (LinearLayout) view.findViewById(R.id.audioFeedScrollerItems);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Items handed over before the view existed, or else the ones in the player's view model.
        if (_items == null && _playerFragment != null && _playerFragment.isAdded()) {
            AudioFeedPlayerFragment.FeedItemsViewModel model =
                    ViewModelProviders.of(_playerFragment).get(AudioFeedPlayerFragment.FeedItemsViewModel.class);
            // Takes the list and selection from the player's view model, so the row matches the
            // player after recreation.
            _items = model.items;
            _selectedIndex = model.selectedIndex;
        }
        buildItems();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        _scroller = null;
        _itemsView = null;
    }

    @Override
    public void onClick(View v) {
        if (_playerFragment != null) {
            // The tag set in buildItems is the tile's position in _items.
            _playerFragment.setSelectedItem((Integer) v.getTag());
        }
    }

    private void buildItems() {
        if (_itemsView == null) {
            return;
        }
        // Rebuilt from scratch each time, so old tiles never outlive a new list; a null list
        // leaves the row empty.
        _itemsView.removeAllViews();
        if (_items == null) {
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(_itemsView.getContext());
        for (int i = 0; i < _items.size(); i++) {
            FeedItem item = _items.get(i);
            View tile = inflater.inflate(R.layout.audio_feed_scroller_item, _itemsView, false);
            tile.setTag(i);
            tile.setOnClickListener(this);
            tile.setBackground(_colors.getButtonBackgroundDrawable());

            TextView title = (TextView) tile.findViewById(R.id.audioFeedScrollerTitle);
            // Html.fromHtml strips markup and decodes entities, so titles show as plain text.
            title.setText(item.getTitle() != null ? Html.fromHtml(item.getTitle()).toString() : null);
            title.setTextColor(_colors.getButtonText());

            NetworkImageView image = (NetworkImageView) tile.findViewById(R.id.audioFeedScrollerImage);
            // An item with no image link hides the image view. Each tile is new, so a hidden view
            // is never reused for another item.
            if (TextUtils.isEmpty(item.getImageLink())) {
                image.setVisibility(View.GONE);
            } else {
                image.setImageUrl(item.getImageLink(), _volleyProvider.getImageLoader());
            }
            _itemsView.addView(tile);
        }
        // New tiles start unselected, so the highlight must be applied again.
        showSelection();
    }

    private void showSelection() {
        if (_itemsView == null) {
            return;
        }
        for (int i = 0; i < _itemsView.getChildCount(); i++) {
            // An index outside the tiles, such as 5 with three tiles or -1, leaves every tile
            // unselected and does not scroll.
            _itemsView.getChildAt(i).setSelected(i == _selectedIndex);
        }
        if (_selectedIndex >= 0 && _selectedIndex < _itemsView.getChildCount()) {
            final View selected = _itemsView.getChildAt(_selectedIndex);
            // Posted because getLeft() is only correct after layout. The null check covers a view
            // destroyed before the runnable runs.
            _scroller.post(new Runnable() {
                @Override
                public void run() {
                    if (_scroller != null) {
                        _scroller.smoothScrollTo(selected.getLeft(), 0);
                    }
                }
            });
        }
    }
}

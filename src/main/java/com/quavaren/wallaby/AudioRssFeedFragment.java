/*
 * Adds a compact player and a full screen button to the feed list. A tap loads the episode into a
 * child AudioFeedPlayerFragment in feedPlayerContainer, reusing one that exists. Inside a
 * scroller, or without a view, a tap starts AudioFeedActivity instead. The chosen index survives
 * recreation through the saved state and can be given in the arguments; once the feed arrives, a
 * pending index starts the player as if tapped. The player container and the button stay hidden
 * until a player exists.
 */
package com.quavaren.wallaby;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.feature.AudioRssFeed;
import com.quavaren.wallaby.feature.FeatureColors;

import java.util.ArrayList;
import java.util.List;

/**
 * The episode list of an audio feed with a compact player above it: a tap plays the episode in the
 * compact player, and the full screen button opens AudioFeedActivity at that episode. Inside a
 * scroller there is no player, and a tap opens AudioFeedActivity straight away.
 */
public class AudioRssFeedFragment extends RssFeedFragment {

    /**
     * One key serves both the arguments and the saved state.
     */
    private static final String ARG_INDEX = "com.quavaren.wallaby.SelectedIndex";

    /**
     * -1 until an episode is picked; the index given in the arguments is picked once the list is in.
     */
    private int _selectedIndex = -1;
    private Button _fullScreenButton;

    public AudioRssFeedFragment() {
    }

    public static AudioRssFeedFragment newInstance(AudioRssFeed feature, boolean isInScroller) {
        AudioRssFeedFragment fragment = new AudioRssFeedFragment();
        fragment.setArguments(makeArguments(feature, isInScroller));
        return fragment;
    }

    /**
     * Arguments that reopen the list with the compact player at the episode, as the now-playing
     * broadcast of the compact player does.
     */
    public static Bundle makeFragmentArguments(AudioRssFeed feature, int index) {
        Bundle args = makeArguments(feature, false);
        args.putInt(ARG_INDEX, index);
        return args;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state wins over the arguments, so after recreation the last pick, not the first,
        // is restored.
        _selectedIndex = savedInstanceState != null ? savedInstanceState.getInt(ARG_INDEX, -1) :
                getArguments().getInt(ARG_INDEX, -1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The superclass may return no view; then nothing here is set up.
        if (view != null) {
            FeatureColors colors = _feature.getColors();
            _fullScreenButton = (Button) view.findViewById(R.id.feedFullScreenButton);
            _fullScreenButton.setTextColor(colors.getButtonText());
            _fullScreenButton.setBackground(colors.getButtonBackgroundDrawable());
            _fullScreenButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the pick at the time of the click, not when the listener was made.
                    openFullScreenPlayer(_selectedIndex);
                }
            });
            // A player restored with the child fragments shows at once.
            boolean hasPlayer = getChildFragmentManager().findFragmentById(R.id.feedPlayerContainer) != null;
            view.findViewById(R.id.feedPlayerContainer).setVisibility(hasPlayer ? View.VISIBLE : View.GONE);
            _fullScreenButton.setVisibility(hasPlayer ? View.VISIBLE : View.GONE);
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        _fullScreenButton = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(ARG_INDEX, _selectedIndex);
    }

    @Override
    public void onResponse(List<FeedItem> response) {
        super.onResponse(response);
        // Only when no player is showing, so a player restored with its child fragments is not
        // reset to the saved index.
        if (_selectedIndex >= 0 && getPlayerFragment() == null) {
            onFeedItemClick(_selectedIndex);
        }
    }

    @Override
    protected void onFeedItemClick(int position) {
        List<FeedItem> items = getItems();
        if (items.isEmpty()) {
            return;
        }
        // A position past the end picks the last episode: 7 with 5 items becomes 4, as when the
        // list comes back shorter than a saved index.
        if (position >= items.size()) {
            position = items.size() - 1;
        }
        if (_isInScroller || getView() == null) {
            openFullScreenPlayer(position);
            return;
        }

        _selectedIndex = position;
        AudioFeedPlayerFragment player = getPlayerFragment();
        if (player != null) {
            // Copies of the list are handed over, so the player's list does not follow later
            // changes to this fragment's items.
            player.setItems(new ArrayList<>(items), position);
        } else {
            player = AudioFeedPlayerFragment.newInstance((AudioRssFeed) _feature, new ArrayList<>(items), position);
            // replace keeps at most one player in the container.
            getChildFragmentManager().beginTransaction().replace(R.id.feedPlayerContainer, player).commit();
        }
        // getView() is non-null here and _fullScreenButton was set along with it, so both can be
        // shown.
        getView().findViewById(R.id.feedPlayerContainer).setVisibility(View.VISIBLE);
        _fullScreenButton.setVisibility(View.VISIBLE);
    }

    private AudioFeedPlayerFragment getPlayerFragment() {
        // The child fragment manager is used only while the fragment is added; in a scroller there
        // is never a player.
        if (_isInScroller || !isAdded()) {
            return null;
        }
        Fragment fragment = getChildFragmentManager().findFragmentById(R.id.feedPlayerContainer);
        return fragment instanceof AudioFeedPlayerFragment ? (AudioFeedPlayerFragment) fragment : null;
    }

    private void openFullScreenPlayer(int position) {
        List<FeedItem> items = getItems();
        if (items.isEmpty()) {
            return;
        }
        Intent intent = AudioFeedActivity.createIntent(getActivity(), (AudioRssFeed) _feature,
                new ArrayList<>(items), Math.max(position, 0));
        FragmentContainerActivity.copyAppConfig(getActivity(), intent);
        startActivity(intent);
    }
}

/*
 * Lists a video feed's items with RssFeedFragment's behaviour, changing only how the feed is
 * requested and what a tap does. A tap opens VideoActivity with the whole list and the tapped
 * position.
 */
package com.quavaren.wallaby;

import android.content.Intent;

import com.android.volley.Request;
import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.feature.VideoRssFeed;

import java.util.ArrayList;
import java.util.List;

/**
 * The video list of a video feed; a tap plays the list in VideoActivity from that video.
 */
public class VideoRssFeedFragment extends RssFeedFragment {

    public static VideoRssFeedFragment newInstance(VideoRssFeed feature, boolean isInScroller) {
        VideoRssFeedFragment fragment = new VideoRssFeedFragment();
        fragment.setArguments(makeArguments(feature, isInScroller));
        return fragment;
    }

    @Override
    protected Request<?> createFeedRequest() {
        // A YouTube JSON feed takes a page number where the RSS ones take the limit.
        VideoRssFeed feature = (VideoRssFeed) _feature;
        int pageOrLimit = feature.getFileType() == VideoRssFeed.FileType.YOUTUBE_JSON ? 1 : feature.getLimit();
        return feature.getFeedRequest(pageOrLimit, this, this);
    }

    @Override
    protected void onFeedItemClick(int position) {
        List<FeedItem> items = getItems();
        // The items are copied into a new ArrayList for the intent. copyAppConfig passes the app
        // configuration on to VideoActivity.
        Intent intent = VideoActivity.createIntent(getActivity(), (VideoRssFeed) _feature,
                new ArrayList<>(items), position);
        FragmentContainerActivity.copyAppConfig(getActivity(), intent);
        startActivity(intent);
    }
}

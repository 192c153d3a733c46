/*
 * Describes one panel of an XML feed's pager as an immutable value. Each public constructor picks
 * a kind: the HTML one stores the markup as the content and no link, and the image one stores the
 * image link as the content with an optional tap link. Both pass their values to the private
 * constructor, which fixes _isHtml and so decides how getContent is to be read.
 */
package com.quavaren.wallaby.data;

import com.quavaren.wallaby.feature.XmlFeed;

/**
 * One page of an XML feed's panel pager: either styled HTML, or an image link with an optional
 * link to open when it is tapped.
 */
public class FeedPanel {

    private final String _content;
    private final String _link;
    private final boolean _isHtml;
    private final boolean _isRedirect;
    /**
     * Set by the caller, so it can differ from the panel's position in a shortened list.
     */
    private final int _index;

    /**
     * An HTML panel; its content is the page to show.
     */
    public FeedPanel(XmlFeed feature, String html, boolean isRedirect, int index) {
        this(html, null, true, isRedirect, index);
    }

    /**
     * An image panel; its content is the image link.
     */
    public FeedPanel(XmlFeed feature, String imageLink, String link, boolean isRedirect, int index) {
        this(imageLink, link, false, isRedirect, index);
    }

    private FeedPanel(String content, String link, boolean isHtml, boolean isRedirect, int index) {
        _content = content;
        _link = link;
        _isHtml = isHtml;
        _isRedirect = isRedirect;
        _index = index;
    }

    /**
     * HTML for an HTML panel, the image link otherwise.
     */
    public String getContent() {
        return _content;
    }

    /**
     * Null for HTML panels and for image panels without a link.
     */
    public String getLink() {
        return _link;
    }

    public boolean isHtml() {
        return _isHtml;
    }

    /**
     * True when the link opens outside the app.
     */
    public boolean isRedirect() {
        return _isRedirect;
    }

    /**
     * The panel's position in the feed, counted before any limit is applied.
     */
    public int getIndex() {
        return _index;
    }
}

/*
 * Wraps a fixed text, link and HTML flag in the Shareable interface. The same text serves as both
 * subject and body, and nothing changes after construction.
 */
package com.quavaren.wallaby.data;

/**
 * A shareable built from a ready text and link. The text doubles as the subject.
 */
public class SimpleShareable implements Shareable {

    private final String _text;
    private final String _link;
    private final boolean _isHtml;

    public SimpleShareable(String text, String link, boolean isHtml) {
        _text = text;
        _link = link;
        _isHtml = isHtml;
    }

    @Override
    public String getShareSubject() {
        return _text;
    }

    @Override
    public String getShareText() {
        return _text;
    }

    @Override
    public String getShareLink() {
        return _link;
    }

    @Override
    public boolean isShareTextHtml() {
        return _isHtml;
    }
}

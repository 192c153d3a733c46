package com.quavaren.wallaby.data;

/**
 * Something the user can send to another app: a subject line, a text and an optional link.
 */
public interface Shareable {

    /**
     * Used as the message subject; may be null.
     */
    String getShareSubject();

    /**
     * The message body, before the link is appended; may be null.
     */
    String getShareText();

    /**
     * Appended to the text after a space; null or empty when there is none.
     */
    String getShareLink();

    /**
     * True when subject and text may hold HTML markup or entities, which are turned into plain
     * text before sending.
     */
    boolean isShareTextHtml();
}

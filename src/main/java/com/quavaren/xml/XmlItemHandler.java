/*
 * Subclasses fill their items from the SAX callbacks of DefaultHandler and then expose them as a
 * table, read by index and identifier. The two encoding hooks default to no override and UTF-8.
 */
package com.quavaren.xml;

import org.xml.sax.helpers.DefaultHandler;

/**
 * A SAX handler that collects items from an XML document. After parsing, {@link #size()} items
 * are held, and each value of an item is read by index and {@link ValueIdentifier}.
 */
public abstract class XmlItemHandler extends DefaultHandler {

	public abstract int size();

	/**
	 * The value of item {@code index}, or null when the item has none for the identifier.
	 */
	public abstract String getValueForIndex(int index, ValueIdentifier valueIdentifier);

	/**
	 * An encoding that overrides the one the response headers give, or null to use those.
	 */
	public String getCustomEncoding() {
		return null;
	}

	/**
	 * The charset used when neither a custom encoding nor the response headers give one.
	 */
	public String getDefaultCharset() {
		return "UTF-8";
	}
}

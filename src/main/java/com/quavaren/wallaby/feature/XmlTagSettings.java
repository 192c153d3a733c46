/*
 * Describes how one XML tag is shown and located. It holds flags for list display, content display
 * and HTML parsing, two format strings, and a ValueIdentifier that tells the XML handler where to
 * read the value. The JSON constructor reads the settings keys, and the full constructor derives
 * the identifier from a tag name, an attribute name and an optional attribute match. Static
 * helpers decide whether a tag applies to a view and turn a raw value into display text.
 */
package com.quavaren.wallaby.feature;

import android.os.Build;
import android.text.Html;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.quavaren.xml.ValueIdentifier;

public class XmlTagSettings {
    public final boolean isInList;
    public final boolean isInContent;
    public final boolean isHtml;
    public final String inputFormat;
    public final String outputFormat;
    public final ValueIdentifier identifier;

    public static boolean useTag(XmlTagSettings settings, boolean forList) {
        // A null settings object is never used; otherwise the list view checks isInList and the
        // content view checks isInContent.
        return settings != null && ((forList && settings.isInList) || !forList && settings.isInContent);
    }

    public static CharSequence textValue(XmlTagSettings setting, String value) {
        // HTML is parsed only when configured and the value is non-empty; otherwise the raw value,
        // possibly null, is returned. API 24+ needs the flags overload.
        if (setting != null && !TextUtils.isEmpty(value) && setting.isHtml) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                return Html.fromHtml(value, Html.FROM_HTML_MODE_LEGACY);
            } else {
                return Html.fromHtml(value);
            }
        } else {
            return value;
        }
    }

    public XmlTagSettings(JsonObject settingObject) {
        this(settingObject, false);
    }

    /**
     * Reads all nine keys through Feature's static getters; the one-argument form passes false for
     * isItemTag.
     */
    public XmlTagSettings(JsonObject settingObject, boolean isItemTag) {
        this(Feature.getSettingBoolean("include_listview", settingObject),
                Feature.getSettingBoolean("include_content", settingObject),
                Feature.getSettingBoolean("html", settingObject),
                Feature.getSettingString("format_in", settingObject),
                Feature.getSettingString("format_out", settingObject),
                Feature.getSettingString("node_name", settingObject),
                Feature.getSettingString("attr_name", settingObject),
                Feature.getSettingString("match_attr_name", settingObject),
                Feature.getSettingString("match_attr_value", settingObject),
                isItemTag
        );
    }

    public XmlTagSettings(boolean isInList, boolean isInContent, boolean isHtml, String inputFormat, String outputFormat, String tagName, String attrName, String matchAttrName, String matchAttrValue, boolean isItemTag) {
        this.isInList = isInList;
        this.isInContent = isInContent;
        this.isHtml = isHtml;
        this.inputFormat = inputFormat;
        this.outputFormat = outputFormat;

        // "#itemnode#" or an empty tag name builds an item-attribute identifier from attrName. A
        // tag without a match attribute gets an identifier from the tag alone, or from the tag
        // plus attrName. With a match attribute, the identifier also carries matchAttrName and
        // matchAttrValue, with attrName passed through or null when it is empty.
        if ("#itemnode#".equals(tagName) || TextUtils.isEmpty(tagName)) {
            identifier = ValueIdentifier.valueIdentifierForItemAttribute(attrName);
        } else if (TextUtils.isEmpty(matchAttrName)) {
            if (TextUtils.isEmpty(attrName)) {
                identifier = new ValueIdentifier(tagName, isItemTag);
            } else {
                identifier = new ValueIdentifier(tagName, attrName, isItemTag);
            }
        } else {
            if (TextUtils.isEmpty(attrName)) {
                identifier = new ValueIdentifier(tagName, matchAttrName, matchAttrValue, null, false, isItemTag);
            } else {
                identifier = new ValueIdentifier(tagName, matchAttrName, matchAttrValue, attrName, false, isItemTag);
            }
        }
    }

    /**
     * Takes a ready identifier and skips the derivation in the public constructor; it is reached
     * only through cloneWithNewIdentifier.
     */
    private XmlTagSettings(boolean isInList, boolean isInContent, boolean isHtml, String inputFormat, String outputFormat, ValueIdentifier identifier) {
        this.isInList = isInList;
        this.isInContent = isInContent;
        this.isHtml = isHtml;
        this.inputFormat = inputFormat;
        this.outputFormat = outputFormat;
        this.identifier = identifier;
    }

    public XmlTagSettings cloneWithNewIdentifier(ValueIdentifier identifier) {
        return new XmlTagSettings(isInList, isInContent, isHtml, inputFormat, outputFormat, identifier);
    }

    public boolean isEmpty() {
        // True when no tag is set, or when the value comes from an item-tag attribute whose name
        // is null or empty.
        return identifier.tag == null || (identifier.getValueFromItemTagAttribute && (identifier.valueFromAttribute == null || identifier.valueFromAttribute.isEmpty()));
    }

    private String identifierToString() {
        // The null check lets toString print "null" instead of failing when it reads the
        // identifier's fields.
        if (identifier == null) {
            return "null";
        } else {
            return "ValueIdentifier{" +
                    "tag=" + identifier.tag +
                    ", attribute=" + identifier.attribute +
                    ", attributeValue=" + identifier.attributeValue +
                    ", valueFromAttribute=" + identifier.valueFromAttribute +
                    ", getValueFromItemTagAttribute=" + identifier.getValueFromItemTagAttribute +
                    ", hasMultiples=" + identifier.hasMultiples +
                    '}';
        }
    }

    @Override
    public String toString() {
        return "XmlTagSettings{" +
                "isInList=" + isInList +
                ", isInContent=" + isInContent +
                ", isHtml=" + isHtml +
                ", inputFormat='" + inputFormat + '\'' +
                ", outputFormat='" + outputFormat + '\'' +
                ", identifier=" + identifierToString() +
                '}';
    }

}

/*
 * A read-only description of one value for GenericXmlItemHandler to extract. It holds the child
 * tag to read, an optional attribute filter, an optional attribute to read instead of the
 * element's text, whether the value comes from the item element's own attribute, and whether
 * repeated occurrences are all kept. Field-based equals and hashCode let instances act as HashMap
 * keys, so two descriptors with identical fields share one buffer.
 */
package com.quavaren.xml;

public class ValueIdentifier {

	public final String tag;
	public final String attribute;
	/**
	 * Required whenever attribute is set; the handler compares it with equals and skips the
	 * element on a mismatch.
	 */
	public final String attributeValue;
	public final String valueFromAttribute;
	public final boolean getValueFromItemTagAttribute;
	public final boolean hasMultiples;
	
	/**
	 * Factory for a value read from the item element's own attribute. The handler keeps these
	 * apart from tag lookups, so the tag given here is never matched.
	 */
	public static ValueIdentifier valueIdentifierForItemAttribute(String attribute) {
		return new ValueIdentifier("", null, null, attribute, true);
	}
	
	public ValueIdentifier(String tag) {
		this(tag, null, null, null, false, false);
	}

    public ValueIdentifier(String tag, boolean hasMultiples) {
		this(tag, null, null, null, false, hasMultiples);
	}
	
	public ValueIdentifier(String tag, String valueFromAttribute, boolean hasMultiples) {
		this(tag, null, null, valueFromAttribute, false, hasMultiples);
	}
	
	public ValueIdentifier(String tag, String attribute, String attributeValue, String valueFromAttribute, boolean getValueFromItemTagAttribute) {
        this(tag, attribute, attributeValue, valueFromAttribute, getValueFromItemTagAttribute, false);
    }
	
	public ValueIdentifier(String tag, String attribute, String attributeValue, String valueFromAttribute, boolean getValueFromItemTagAttribute, boolean hasMultiples) {
		this.tag = tag;
		this.attribute = attribute;
		this.attributeValue = attributeValue;
		this.valueFromAttribute = valueFromAttribute;
		this.getValueFromItemTagAttribute = getValueFromItemTagAttribute; 
		this.hasMultiples = hasMultiples;
	}

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ValueIdentifier that = (ValueIdentifier) o;

        if (getValueFromItemTagAttribute != that.getValueFromItemTagAttribute) return false;
        if (hasMultiples != that.hasMultiples) return false;
        if (tag != null ? !tag.equals(that.tag) : that.tag != null) return false;
        if (attribute != null ? !attribute.equals(that.attribute) : that.attribute != null)
            return false;
        if (attributeValue != null ? !attributeValue.equals(that.attributeValue) : that.attributeValue != null)
            return false;
        // Compares valueFromAttribute null-safely; with the checks above, every field takes part,
        // in line with hashCode.
        return !(valueFromAttribute != null ? !valueFromAttribute.equals(that.valueFromAttribute) : that.valueFromAttribute != null);

    }

    @Override
    public int hashCode() {
        int result = tag != null ? tag.hashCode() : 0;
        result = 31 * result + (attribute != null ? attribute.hashCode() : 0);
        result = 31 * result + (attributeValue != null ? attributeValue.hashCode() : 0);
        result = 31 * result + (valueFromAttribute != null ? valueFromAttribute.hashCode() : 0);
        result = 31 * result + (getValueFromItemTagAttribute ? 1 : 0);
        result = 31 * result + (hasMultiples ? 1 : 0);
        return result;
    }
}

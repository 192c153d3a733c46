/*
 * A configurable SAX handler that turns repeated item elements into rows of text values described
 * by ValueIdentifier objects. The constructor groups item descriptors by child tag or by item-tag
 * attribute. Single descriptors capture values found outside items, and their current contents are
 * copied into each item that starts later. startElement picks which descriptor, if any, receives
 * the following character data through _currentValue. characters appends that data, and endElement
 * clears the pointer and, on the closing item tag, stores the item's maps. Results are read
 * afterwards by index through size and getValueForIndex.
 */
package com.quavaren.xml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class GenericXmlItemHandler extends XmlItemHandler {

	/**
	 * Matched against localName, while child and single tags are matched against qName.
	 */
	private String _itemTag;

	/**
	 * True between an item's opening and closing tags; single descriptors are matched only while
	 * this is false.
	 */
	private boolean _inItemTag = false;
	/**
	 * Tracks one level of nesting: an item-named element opened inside an item sets it, and the
	 * next closing item tag clears it instead of ending the item.
	 */
	private boolean _inNestedItemTag = false;
	/**
	 * Working maps for the item being parsed. They are non-null only while inside an item and are
	 * replaced with fresh maps at each item start.
	 */
	private HashMap<ValueIdentifier, StringBuilder> _collectedValues;
	private HashMap<ValueIdentifier, ArrayList<StringBuilder>> _collectedMultiples;
	private ArrayList<HashMap<ValueIdentifier, StringBuilder>> _items;
	private ArrayList<HashMap<ValueIdentifier, ArrayList<StringBuilder>>> _itemMultiples;
    private ArrayList<ValueIdentifier> _itemTagIdentifiers;
    private HashMap<String, ArrayList<ValueIdentifier>> _expectedTags;
    private final int _expectedItemSize;

    private HashMap<String, ArrayList<ValueIdentifier>> _singleTags;

    private HashMap<ValueIdentifier, StringBuilder> _singleValues;
    private HashMap<ValueIdentifier, ArrayList<StringBuilder>> _singleMultiples;

    /**
     * The descriptor receiving character data right now; null means text is dropped. Every
     * endElement clears it, so text after a nested child closes is lost: in
     * <description>a<b>x</b>c</description> only "ax" is kept.
     */
    private ValueIdentifier _currentValue = null;

    private final String _customEncoding;

    public GenericXmlItemHandler(String itemTagName, List<ValueIdentifier> descriptors) {
		this(itemTagName, descriptors, null);
	}
	
	public GenericXmlItemHandler(String itemTagName, List<ValueIdentifier> descriptors, List<ValueIdentifier> singleDescriptors) {
        this(itemTagName, descriptors, singleDescriptors, null);
	}

    public GenericXmlItemHandler(String itemTagName, List<ValueIdentifier> descriptors, List<ValueIdentifier> singleDescriptors, String customEncoding) {
        _itemTag = itemTagName;

        _expectedItemSize = descriptors.size() + (singleDescriptors != null ? singleDescriptors.size() : 0);
        _items = new ArrayList<HashMap<ValueIdentifier, StringBuilder>>(1);
        _itemMultiples = new ArrayList<HashMap<ValueIdentifier, ArrayList<StringBuilder>>>(1);

        _expectedTags = new HashMap<String, ArrayList<ValueIdentifier>>();
        _itemTagIdentifiers = new ArrayList<ValueIdentifier>();
        for (ValueIdentifier valueIdentifier : descriptors) {
            // Descriptors read from the item element's own attributes are kept apart. The rest are
            // grouped by tag so startElement finds all descriptors for a tag with one lookup; for
            // example, two descriptors on "link" with different attribute filters share one list.
            if (valueIdentifier.getValueFromItemTagAttribute) {
                _itemTagIdentifiers.add(valueIdentifier);
            } else {
                if (!_expectedTags.containsKey(valueIdentifier.tag)) {
                    _expectedTags.put(valueIdentifier.tag, new ArrayList<ValueIdentifier>(1));
                }
                _expectedTags.get(valueIdentifier.tag).add(valueIdentifier);
            }
        }
        if (_itemTagIdentifiers.size() == 0) _itemTagIdentifiers = null;

        _singleTags = new HashMap<String, ArrayList<ValueIdentifier>>();
        if (singleDescriptors != null) {
            _singleValues = new HashMap<ValueIdentifier, StringBuilder>(singleDescriptors.size());
            _singleMultiples = new HashMap<ValueIdentifier, ArrayList<StringBuilder>>(singleDescriptors.size());

            for (ValueIdentifier singleDescriptor : singleDescriptors) {
                // Each single descriptor gets its buffer up front, so the later get calls in
                // startElement and characters always find an entry.
                if (singleDescriptor.hasMultiples) {
                    _singleMultiples.put(singleDescriptor, new ArrayList<StringBuilder>());
                } else {
                    _singleValues.put(singleDescriptor, new StringBuilder());
                }
                if (!_singleTags.containsKey(singleDescriptor.tag)) {
                    _singleTags.put(singleDescriptor.tag, new ArrayList<ValueIdentifier>(1));
                }
                _singleTags.get(singleDescriptor.tag).add(singleDescriptor);
            }
        } else {
            _singleValues = new HashMap<ValueIdentifier, StringBuilder>(0);
            _singleMultiples = new HashMap<ValueIdentifier, ArrayList<StringBuilder>>(0);
        }

        _customEncoding = customEncoding;
    }
	
	@Override
	public int size() {
		return _items.size();
	}
	
	@Override
	public String getValueForIndex(int index, ValueIdentifier valueIdentifier) {
		HashMap<ValueIdentifier, StringBuilder> item = _items.get(index);
		if (item != null) {
			StringBuilder sb = item.get(valueIdentifier);
			if (sb != null) {
				// Values are trimmed, so surrounding whitespace and indentation text are dropped.
				// A descriptor absent from the item yields null, and an out-of-range index throws
				// from ArrayList.get.
				return sb.toString().trim();
			}
		}
		return null;
	}

    @Override
    public String getCustomEncoding() {
        return _customEncoding;
    }

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		if (_currentValue != null) {
            // Item maps are checked before single maps; outside an item the item maps are null, so
            // text goes to the single buffers.
            if (_collectedValues != null && _collectedValues.containsKey(_currentValue)) {
                _collectedValues.get(_currentValue).append(ch, start, length);
            } else if (_collectedMultiples != null && _collectedMultiples.containsKey(_currentValue)) {
                ArrayList<StringBuilder> multiples = _collectedMultiples.get(_currentValue);
                // The last builder is the occurrence most recently opened by startElement, which
                // adds one before pointing _currentValue at a multiple descriptor.
                multiples.get(multiples.size() - 1).append(ch, start, length);
            } else if (_singleValues != null && _singleValues.containsKey(_currentValue)) {
                _singleValues.get(_currentValue).append(ch, start, length);
            } else if (_singleMultiples != null && _singleMultiples.containsKey(_currentValue)) {
                ArrayList<StringBuilder> multiples = _singleMultiples.get(_currentValue);
                multiples.get(multiples.size() - 1).append(ch, start, length);
            }
		}
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        if (!_inItemTag) {
            // Outside items, a tag listed as a single tag is handled here and returns early, even
            // if it also has the item tag's name.
            final String singleTag = useThisNameForSingleValues(localName, qName);
            if (singleTag != null) {
                for (ValueIdentifier valueIdentifier : _singleTags.get(singleTag)) {
                    if (valueIdentifier.attribute != null) {
                        String attributeValue = attributes.getValue(valueIdentifier.attribute);
                        // Attribute filter: the element's attribute must equal attributeValue
                        // exactly, so attributeValue must be non-null whenever attribute is set; a
                        // missing attribute skips the descriptor.
                        if (!valueIdentifier.attributeValue.equals(attributeValue)) {
                            continue;
                        }
                    }
                    if (valueIdentifier.hasMultiples) {
                        _singleMultiples.get(valueIdentifier).add(new StringBuilder());
                    } else {
                        // A single value is reset at each occurrence, so the last occurrence
                        // before an item wins, unlike item values, where the first wins.
                        _singleValues.get(valueIdentifier).setLength(0);
                    }
                    if (valueIdentifier.valueFromAttribute != null) {
                        String attributeValue = attributes.getValue(valueIdentifier.valueFromAttribute);
                        if (attributeValue != null) {
                            if (valueIdentifier.hasMultiples) {
                                ArrayList<StringBuilder> multiples = _singleMultiples.get(valueIdentifier);
                                multiples.get(multiples.size() - 1).append(attributeValue);
                            } else {
                                _singleValues.get(valueIdentifier).append(attributeValue);
                            }
                        }
                    } else if (_currentValue == null) {
                        _currentValue = valueIdentifier;
                    }
                }
                return;
            }
        }
		
		if (!_inItemTag && localName.equals(_itemTag)) {
			_inItemTag = true;
            _collectedValues = new HashMap<ValueIdentifier, StringBuilder>(_expectedItemSize);
            _collectedMultiples = new HashMap<ValueIdentifier, ArrayList<StringBuilder>>(_expectedItemSize);

            // Initialize single values and multiples
            for (Map.Entry<ValueIdentifier, StringBuilder> entry : _singleValues.entrySet()) {
                // Copies are made so each item keeps the single values as they stood at its start,
                // even if the buffers change before the next item.
                _collectedValues.put(entry.getKey(), new StringBuilder(entry.getValue()));
            }
            for (Map.Entry<ValueIdentifier, ArrayList<StringBuilder>> entry : _singleMultiples.entrySet()) {
                _collectedMultiples.put(entry.getKey(), new ArrayList<StringBuilder>(entry.getValue().size()));
                ArrayList<StringBuilder> list = new ArrayList<StringBuilder>(entry.getValue().size());
                for (StringBuilder sb : entry.getValue()) {
                    list.add(new StringBuilder(sb));
                }
                _collectedMultiples.put(entry.getKey(), list);
            }

            // Initialize regular values
            for (ArrayList<ValueIdentifier> descriptors : _expectedTags.values()) {
				for (ValueIdentifier descriptor : descriptors) {
					if (descriptor.hasMultiples) {
						_collectedMultiples.put(descriptor, new ArrayList<StringBuilder>());
					} else {
						_collectedValues.put(descriptor, new StringBuilder());
					}
				}
			}
			
			if (_itemTagIdentifiers != null) {
				for (ValueIdentifier valueIdentifier : _itemTagIdentifiers) {
					String attributeValue = attributes.getValue(valueIdentifier.valueFromAttribute);
					// A missing item attribute becomes an empty value rather than null.
					if (attributeValue == null) attributeValue = "";
					_collectedValues.put(valueIdentifier, new StringBuilder(attributeValue));
				}
			}
		} else {
            // Non-null only inside an item, so child tags outside items are ignored.
            if (_collectedValues != null) {
                final String tag = useThisName(localName, qName);
                if (tag != null) {

                    // A matched child with the item tag's name still counts as a nested item, so
                    // its closing tag does not end the outer item.
                    if (localName.equals(_itemTag)) {
                        _inNestedItemTag = true;
                    }

                    ArrayList<ValueIdentifier> keys = _expectedTags.get(tag);
                    for (ValueIdentifier key : keys) {
                        if (key.attribute != null) {
                            String attributeValue = attributes.getValue(key.attribute);
                            if (!key.attributeValue.equals(attributeValue)) {
                                continue;
                            }
                        }
                        if (key.hasMultiples) {
                            _collectedMultiples.get(key).add(new StringBuilder());
                        }
                        if (key.valueFromAttribute != null) {
                            String attributeValue = attributes.getValue(key.valueFromAttribute);
                            if (attributeValue != null) {
                                if (key.hasMultiples) {
                                    ArrayList<StringBuilder> multiples = _collectedMultiples.get(key);
                                    multiples.get(multiples.size() - 1).append(attributeValue);
                                } else if (_collectedValues.get(key).length() == 0){
                                    _collectedValues.get(key).append(attributeValue);
                                }
                            }
                        } else if (_currentValue == null && (_collectedMultiples.containsKey(key) || _collectedValues.get(key).length() == 0)) {
                            _currentValue = key;
                        }
                    }
                    return;
                }
            }

            if (localName.equals(_itemTag)) {
                _inNestedItemTag = true;
            }
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
        // On a closing item tag, a pending nested close only clears the flag; otherwise the
        // working maps are appended to the result lists and released.
        if (localName.equals(_itemTag)) {
            if (_inNestedItemTag) {
                _inNestedItemTag = false;
            } else {
                _inItemTag = false;
                _items.add(_collectedValues);
                _itemMultiples.add(_collectedMultiples);
                _collectedValues = null;
                _collectedMultiples = null;
            }
        }
        _currentValue = null;
    }

	private String useThisName(String localName, String qName) {
		if (_collectedValues == null) return null;
		if (_expectedTags.containsKey(qName)) return qName;
		return null;
	}

    private String useThisNameForSingleValues(String localName, String qName) {
        if (_singleTags.containsKey(qName)) return qName;
        return null;
    }

}

/*
 * Builds a HashMap from value to constant once, over every constant of the enum, so each lookup
 * takes constant time.
 */
package com.jacobsmedia.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps each value given by {@link EnumConverter#convert()} back to its enum constant.
 */
public class ReverseEnumMap<E extends Enum<E> & EnumConverter<E, V>, V> {

    private final Map<V, E> _map = new HashMap<V, E>();

    public ReverseEnumMap(Class<E> enumClass) {
        for (E constant : enumClass.getEnumConstants()) {
            // When two constants give the same value, the one declared later overwrites the
            // earlier one.
            _map.put(constant.convert(), constant);
        }
    }

    /**
     * Returns the constant whose value is {@code value}, or null when none has it.
     */
    public E get(V value) {
        return _map.get(value);
    }
}

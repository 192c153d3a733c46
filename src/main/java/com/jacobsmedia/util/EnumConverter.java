/*
 * Declares the conversion that ReverseEnumMap inverts: each constant returns its own stored value.
 */
package com.jacobsmedia.util;

/**
 * An enum constant that converts to a stored value (e.g. the number used in JSON), so
 * {@link ReverseEnumMap} can look the constant up again from that value.
 *
 * @param <E> the enum type
 * @param <V> the value type
 */
public interface EnumConverter<E extends Enum<E> & EnumConverter<E, V>, V> {
    V convert();
}

/*
 * Lets the parser fill any response builder from parsed key/value pairs.
 */
package com.vallera.podifi.android.lib.pod.comms.protocol;

public interface AttributeBuilder<T> {
    AttributeBuilder<T> addAttribute(final String key, final String value);

    T build();
}

/*
 * Carries a map of string error entries together with a ConsumerResource, each read and written
 * through plain accessors.
 */
package com.vallera.podifi.android.lib.resource.incentifi;

import com.vallera.podifi.android.lib.resource.core.ConsumerResource;

import java.util.Collections;
import java.util.Map;

public class LoginRegistrationErrorResource {

    private Map<String, String> errors;

    private ConsumerResource consumer;

    public Map<String, String> getErrors() {
        // A null map is returned as Collections.emptyMap(), so callers can iterate without a null
        // check, but putting into that returned map throws UnsupportedOperationException.
        return this.errors == null ? Collections.<String, String>emptyMap() : this.errors;
    }

    public void setErrors(Map<String, String> errors) {
        this.errors = errors;
    }

    public ConsumerResource getConsumer() {
        return this.consumer;
    }

    public void setConsumer(ConsumerResource consumer) {
        this.consumer = consumer;
    }
}

/*
 * Unchecked error deserialize raises for empty input, a bad first line, an unknown version or
 * verb, or a malformed line.
 */
package com.vallera.podifi.android.lib.pod.comms.protocol;

public class PodProtocolException
        extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public PodProtocolException(final String message) {
        super(message);
    }

    public PodProtocolException(final String message, final Throwable cause) {
        super(message, cause);
    }
}

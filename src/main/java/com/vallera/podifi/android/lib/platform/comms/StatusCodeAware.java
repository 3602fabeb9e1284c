package com.vallera.podifi.android.lib.platform.comms;

/**
 * Something that carries an HTTP status.
 */
public interface StatusCodeAware {

    /**
     * @return the status, or null when HttpStatusCode has no constant for it
     */
    HttpStatusCode getStatusCode();
}

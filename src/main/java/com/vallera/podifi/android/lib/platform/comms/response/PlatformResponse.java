package com.vallera.podifi.android.lib.platform.comms.response;

/**
 * A platform response: its status and eTag, and the resource read from the body (null when there
 * was no body).
 */
public interface PlatformResponse<T> {

    ResponseInfo getResponseInfo();

    /**
     * With a 304 answer there is no body, so this is null; the sync checks for that before using
     * it.
     */
    T getResource();
}

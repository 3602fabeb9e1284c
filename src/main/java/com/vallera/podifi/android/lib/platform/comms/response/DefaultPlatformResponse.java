/*
 * Immutable pairing of a response's status and eTag metadata with its deserialized resource, as
 * built by PlatformResponseExtractor; the resource is null when no body was read.
 */
package com.vallera.podifi.android.lib.platform.comms.response;

public class DefaultPlatformResponse<T> implements PlatformResponse<T> {

    private final ResponseInfo headers;
    private final T resource;

    public DefaultPlatformResponse(ResponseInfo headers, T resource) {
        this.headers = headers;
        this.resource = resource;
    }

    @Override
    public ResponseInfo getResponseInfo() {
        return headers;
    }

    @Override
    public T getResource() {
        return resource;
    }

    @Override
    public String toString() {
        return "DefaultPodifiResponse [responseinfo:" + headers + " resource:" + resource + "]";
    }
}

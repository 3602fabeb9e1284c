package com.vallera.podifi.android.lib.resource;

/**
 * Common base of platform resources: the ETag the platform sent with the resource, written to
 * JSON as "etag".
 */
public class BaseResource {

    private String eTag;

    public String getETag() {
        return this.eTag;
    }

    public void setETag(final String eTag) {
        this.eTag = eTag;
    }
}

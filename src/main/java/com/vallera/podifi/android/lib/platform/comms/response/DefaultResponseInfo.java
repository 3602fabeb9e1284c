/*
 * Holds the outcome of one HTTP exchange: the status converted to HttpStatusCode, an optional eTag
 * and optional raw body bytes. The shorter constructors fill the missing parts with null.
 * PlatformResponseExtractor supplies the status and eTag, while PlatformErrorHandler supplies the
 * status and the error body.
 */
package com.vallera.podifi.android.lib.platform.comms.response;

import com.vallera.podifi.android.lib.platform.comms.HttpStatusCode;

public class DefaultResponseInfo implements ResponseInfo {

    private final HttpStatusCode statusCode;
    private final String tag;
    private final byte[] responseBody;

    public DefaultResponseInfo(int statusCode) {
        this(statusCode, null, null);
    }

    public DefaultResponseInfo(int statusCode, String tag) {
        this(statusCode, tag, null);
    }

    public DefaultResponseInfo(int statusCode, String tag, byte[] responseBody) {
        // The int is converted once here, so the predicates below compare HttpStatusCode values
        // rather than numbers.
        this.statusCode = HttpStatusCode.valueOf(statusCode);
        this.tag = tag;
        this.responseBody = responseBody;
    }

    @Override
    public String getETag() {
        return tag;
    }

    @Override
    public HttpStatusCode getStatusCode() {
        return statusCode;
    }

    @Override
    public boolean isOk() {
        // Each predicate is true for exactly one HttpStatusCode constant, so at most one of them
        // holds for a given response.
        return statusCode != null && statusCode == HttpStatusCode.OK;
    }

    @Override
    public boolean isNotModified() {
        return statusCode != null && statusCode == HttpStatusCode.NOT_MODIFIED;
    }

    @Override
    public boolean isNotFound() {
        return statusCode != null && statusCode == HttpStatusCode.NOT_FOUND;
    }

    @Override
    public boolean isUnauthorized() {
       return statusCode != null && statusCode == HttpStatusCode.UNAUTHORIZED;
    }

    @Override
    public boolean isConflict() {
        return statusCode != null && statusCode == HttpStatusCode.CONFLICT;
    }

    @Override
    public byte[] getBody() {
        return responseBody;
    }

    /**
     * Plain value pair of an error code and its description, both fixed at construction.
     */
    public static class Error {
        private final String code;
        private final String description;

        public Error (String code, String description) {
            this.code = code;
            this.description = description;
        }

        public String getCode() {
            return code;
        }

        public String getDescription() {
            return description;
        }
    }

    @Override
    public String toString() {
        // The body bytes are left out of the text form.
        return statusCode + " eTag:" + tag;
    }
}

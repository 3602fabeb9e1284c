package com.vallera.podifi.android.lib.platform.comms;

import com.vallera.podifi.android.lib.platform.comms.response.ResponseInfo;

/**
 * Failure of a platform call. It carries a ResponseInfo when the server answered with an error
 * status, and none when the server could not be reached or the exchange broke off.
 */
public class PlatformException extends RuntimeException {

    private final ResponseInfo responseInfo;

    public PlatformException(final ResponseInfo responseInfo) {
        // The message includes the ResponseInfo's string form.
        super("Platform error response: " + responseInfo);
        this.responseInfo = responseInfo;
    }

    public PlatformException(final Throwable cause) {
        super(cause);
        // Null here is how callers tell a failed exchange from an error status.
        this.responseInfo = null;
    }

    /**
     * @return the error response, or null when there was none
     */
    public ResponseInfo getResponseInfo() {
        return this.responseInfo;
    }
}

// Stand-in for Google Play services' ConnectionResult: the result code of a services check or of a
// GoogleApiClient connection (SUCCESS, or SERVICE_MISSING when the device lacks what an API needs).
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;

    private final int errorCode;

    public ConnectionResult(final int errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public String toString() {
        // Every non-SUCCESS code prints as SERVICE_MISSING.
        return "ConnectionResult{errorCode=" + (this.errorCode == SUCCESS ? "SUCCESS" : "SERVICE_MISSING") + "}";
    }
}

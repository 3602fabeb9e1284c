package com.vallera.podifi.android.lib.platform.comms;

/**
 * HTTP statuses the platform answers with.
 */
public enum HttpStatusCode {
    OK(200),
    CREATED(201),
    ACCEPTED(202),
    NO_CONTENT(204),
    NOT_MODIFIED(304),
    BAD_REQUEST(400),
    UNAUTHORIZED(401),
    FORBIDDEN(403),
    NOT_FOUND(404),
    CONFLICT(409),
    PRECONDITION_FAILED(412),
    INTERNAL_SERVER_ERROR(500),
    SERVICE_UNAVAILABLE(503);

    private final int code;

    HttpStatusCode(final int code) {
        this.code = code;
    }

    /**
     * @return true for a 2xx status
     */
    public boolean isSuccessful() {
        // The range is half-open: 204 NO_CONTENT counts as success, 304 NOT_MODIFIED does not.
        return this.code >= 200 && this.code < 300;
    }

    /**
     * @return the constant for the code, or null when there is none
     */
    public static HttpStatusCode valueOf(final int code) {
        // This overloads the enum's own valueOf(String), which looks up by name; a code not listed
        // here, such as 302, gives null, so callers must check for it.
        for (HttpStatusCode status : values()) {
            if (status.code == code) {
                return status;
            }
        }
        return null;
    }
}

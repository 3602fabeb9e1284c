package com.vallera.podifi.android.lib.pod.comms;

/**
 * Defines the possible validation result codes from the Pod.
 *
 */
public enum ValidationResponseCode {

    /**
     * Successfully validated.
     */
    OK,

    /**
     * Error - already validated.
     */
    ERROR_ALREADY_VALIDATED,

    /**
     * Error - site-id is invalid.
     */
    ERROR_SITE_ID_INVALID,

    /**
     * Error - generic handset failure.
     */
    ERROR_FAILED,

    /**
     * Error - out of range failure.
     */
    ERROR_OUT_OF_RANGE,

    /**
     * Unknown error
     */
    UNKNOWN,
    
    /**
     * In blackout period failure.
     */
    ERROR_INBLACKOUT
}

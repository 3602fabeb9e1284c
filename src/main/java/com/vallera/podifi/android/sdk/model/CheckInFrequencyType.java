/*
 * Lists time units, from DAY down to SECOND, for check-in frequency.
 */
package com.vallera.podifi.android.sdk.model;

public enum CheckInFrequencyType {
    DAY,
    HOUR,
    MINUTE,
    SECOND
}

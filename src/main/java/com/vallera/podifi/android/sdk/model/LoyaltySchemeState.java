package com.vallera.podifi.android.sdk.model;

/**
 * State of a loyalty scheme; the app tells CLOSED apart from a running (OPEN) scheme.
 */
public enum LoyaltySchemeState {
    /**
     * Just two states; there is no value in between.
     */
    OPEN,
    CLOSED;
}

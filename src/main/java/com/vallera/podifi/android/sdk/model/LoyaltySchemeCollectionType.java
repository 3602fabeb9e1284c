package com.vallera.podifi.android.sdk.model;

/**
 * How the stamps of a loyalty scheme may be collected.
 */
public enum LoyaltySchemeCollectionType {
    /**
     * A closed set, so a collection type outside these four cannot be represented.
     */
    ANY,
    ORDERED,
    SURPRISE,
    UNIQUE;
}

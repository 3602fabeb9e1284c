/*
 * Lists the screens a HeroImage can be tied to through getScreen.
 */
package com.vallera.podifi.android.sdk.model;

public enum HeroImageScreen {
    HOME,
    BROWSE,
    TAG,
    LOCATION,
    LOYALTY,
    OFFER,
    WALLET,
    TWITTER,
    FACEBOOK,
    WEB,
    MAP
}

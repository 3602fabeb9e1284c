/*
 * Describes an image tied to a screen, with its key, order, URL and active flag.
 */
package com.vallera.podifi.android.sdk.model;

public interface HeroImage {

    String getHeroImageKey();

    Integer getOrder();

    String getResource();

    String getScreenTitle();

    HeroImageScreen getScreen();

    String getImageUrl();

    boolean isActive();

}

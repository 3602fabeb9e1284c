/*
 * One stamp entry with its site, stamp value, image and collected flag.
 */
package com.vallera.podifi.android.sdk.model;

public interface LoyaltySchemeBalanceStampCollection {

    Site getSite();

    int getStamp();

    String getStampImageUrl();

    boolean isCollected();

}

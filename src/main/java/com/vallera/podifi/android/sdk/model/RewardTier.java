/*
 * A reward tier with its point value and its REPEAT or TOTAL type.
 */
package com.vallera.podifi.android.sdk.model;

public interface RewardTier {

    int getPointValue();

    RewardTierType getType();

}

/*
 * The two kinds of reward tier a RewardTier can report.
 */
package com.vallera.podifi.android.sdk.model;

public enum RewardTierType {
    REPEAT,
    TOTAL
}

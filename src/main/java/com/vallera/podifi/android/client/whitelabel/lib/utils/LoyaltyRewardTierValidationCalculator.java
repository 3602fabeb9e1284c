/*
 * Works out a loyalty scheme's progress towards its cheapest repeat reward from the scheme's
 * points balance. The factory builds an instance only for a non-null scheme, and the constructor
 * resets every field and then runs calculate once, so the getters read results fixed at
 * construction. The balance is taken modulo the lowest REPEAT tier's point value to find the
 * position within the current round. Flags are then set for a completed round, for one point short
 * of a round, and for a closed scheme at a completed round.
 */
package com.vallera.podifi.android.client.whitelabel.lib.utils;

import android.util.Log;

import com.vallera.podifi.android.sdk.model.LoyaltyScheme;
import com.vallera.podifi.android.sdk.model.LoyaltySchemeBalance;
import com.vallera.podifi.android.sdk.model.LoyaltySchemeState;
import com.vallera.podifi.android.sdk.model.RewardTier;
import com.vallera.podifi.android.sdk.model.RewardTierType;

/**
 * Compute the reward tier validation
 */
public class LoyaltyRewardTierValidationCalculator {

    private static final String TAG = LoyaltyRewardTierValidationCalculator.class.getSimpleName();

    private boolean reward;
    private boolean oneMoreToGo;
    private boolean closed;

    private int totalPointsToShow;
    private int totalPointsValidated;
    private int totalPointsValidatedPerRound;

    private LoyaltyRewardTierValidationCalculator(LoyaltyScheme scheme) {
        this.totalPointsToShow = 0;
        this.totalPointsValidated = 0;
        this.totalPointsValidatedPerRound = 0;
        this.reward = false;
        this.oneMoreToGo = false;
        this.closed = false;
        calculate(scheme);
    }

    /**
     * Returns null for a null scheme, so callers must check before reading any flag.
     */
    public static LoyaltyRewardTierValidationCalculator get(LoyaltyScheme scheme) {
        LoyaltyRewardTierValidationCalculator result = null;
        if (scheme != null) {
            result = new LoyaltyRewardTierValidationCalculator(scheme);
        }
        return result;
    }

    /**
     * Real logic for computing validation. Checks the total points against the lowest
     * repeat reward tier. The resulting state is returned via the get methods.
     */
    private void calculate(LoyaltyScheme scheme) {
        LoyaltySchemeBalance balance = scheme.getLoyaltyPoints();
        LoyaltySchemeState loyaltySchemeStatus = scheme.getState();

        // Tiers of any type other than REPEAT are skipped. With no REPEAT tier, a zero point value
        // or no balance, every field keeps its default.
        if (!scheme.getRewardTiers().isEmpty()) {
            int rewardTiersPointsTotal = 0;
            Log.d(TAG, "Looking for lowest points tier now");
            RewardTier lowestPointsTier = null;
            for (RewardTier tier : scheme.getRewardTiers()) {
                if (tier.getType() == RewardTierType.REPEAT) {
                    if (lowestPointsTier == null) {
                        lowestPointsTier = tier;
                    } else if (lowestPointsTier.getPointValue() > tier.getPointValue()) {
                        lowestPointsTier = tier;
                    }
                }
            }
            if (lowestPointsTier != null) {
                rewardTiersPointsTotal = lowestPointsTier.getPointValue();
            }

            if (lowestPointsTier != null && rewardTiersPointsTotal != 0 && balance != null) {
                this.totalPointsToShow = lowestPointsTier.getPointValue();
                Log.d(TAG, "Reward tiers total points:" + rewardTiersPointsTotal);
                Log.d(TAG, "Balance points total:" + balance.getPointsTotal());
                // Example with a tier of 10: a balance of 23 gives 3, 20 gives 0 and 19 gives 9. A
                // negative balance gives a non-positive remainder, so neither flag below is set.
                int currentValidationRoundCounter = balance.getPointsTotal() % rewardTiersPointsTotal;
                this.totalPointsValidated = balance.getPointsTotal();
                this.totalPointsValidatedPerRound = currentValidationRoundCounter;
                Log.d(TAG, "Current validation round counter:" + currentValidationRoundCounter);
                // The positive-balance check stops a zero balance, whose remainder is also 0, from
                // counting as a reward.
                if (balance.getPointsTotal() > 0 && currentValidationRoundCounter == 0) {
                    this.reward = true;
                    // A completed round shows as full (10 of 10) rather than 0 of 10.
                    this.totalPointsValidatedPerRound = this.totalPointsToShow;
                } else if (balance.getPointsTotal() > 0
                        && currentValidationRoundCounter == (rewardTiersPointsTotal - 1)) {
                    this.oneMoreToGo = true;
                }

                // Needs the same completed-round condition as reward, so closed is only ever true
                // when reward is also true.
                if (loyaltySchemeStatus == LoyaltySchemeState.CLOSED
                        && balance.getPointsTotal() > 0 && currentValidationRoundCounter == 0) {
                    this.closed = true;
                }
            }
        }
    }

    public boolean isReward() {
        return reward;
    }

    public boolean isOneMoreToGo() {
        return oneMoreToGo;
    }

    public boolean isClosed() {
        return closed;
    }

    public int getTotalPointsToShow() {
        return totalPointsToShow;
    }

    public int getTotalPointsValidated() {
        return totalPointsValidated;
    }

    public int getTotalPointsValidatedPerRound() {
        return totalPointsValidatedPerRound;
    }

}

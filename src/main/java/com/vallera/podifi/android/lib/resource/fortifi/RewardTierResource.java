/*
 * Mutable bean implementing RewardTier that describes a keyed, named tier with a type, an integer
 * point value, its reward events and the scheme it belongs to. Getters return the fields as set,
 * and pointValue reads 0 when it is never assigned.
 */
package com.vallera.podifi.android.lib.resource.fortifi;

import com.vallera.podifi.android.sdk.model.RewardTier;
import com.vallera.podifi.android.sdk.model.RewardTierType;

import java.util.List;

public class RewardTierResource implements RewardTier {

	private String rewardTierKey;
	private String name;
	private RewardTierType type;
	private int pointValue;
	private List<RewardEventResource> rewardEvents;
	/**
	 * Back-reference to the owning scheme; because LoyaltySchemeResource also lists its tiers,
	 * setting both sides makes the two objects refer to each other.
	 */
	private LoyaltySchemeResource loyaltyScheme;

	public RewardTierResource() {
	}

	public String getRewardTierKey() {
		return rewardTierKey;
	}

	public void setRewardTierKey(String rewardTierKey) {
		this.rewardTierKey = rewardTierKey;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public RewardTierType getType() {
		return type;
	}

	public void setType(RewardTierType type) {
		this.type = type;
	}

	@Override
	public int getPointValue() {
		return pointValue;
	}

	public void setPointValue(int pointValue) {
		this.pointValue = pointValue;
	}

	public LoyaltySchemeResource getLoyaltyScheme() {
		return loyaltyScheme;
	}

	public void setLoyaltyScheme(LoyaltySchemeResource loyaltyScheme) {
		this.loyaltyScheme = loyaltyScheme;
	}

	public List<RewardEventResource> getRewardEvents() {
		return rewardEvents;
	}

	public void setRewardEvents(List<RewardEventResource> rewardEvents) {
		this.rewardEvents = rewardEvents;
	}

}

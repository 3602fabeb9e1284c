/*
 * Plain bean for a reward offer with only a key and a name, both null until their setters are
 * called.
 */
package com.vallera.podifi.android.lib.resource.fortifi;

public class RewardOfferResource {

	private String rewardOfferKey;
	private String name;

	public RewardOfferResource() {
	}

	public String getRewardOfferKey() {
		return rewardOfferKey;
	}

	public void setRewardOfferKey(String rewardOfferKey) {
		this.rewardOfferKey = rewardOfferKey;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

}

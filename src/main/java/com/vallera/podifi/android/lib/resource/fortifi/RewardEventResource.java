/*
 * Plain bean holding a reward event's key and name. It implements no SDK interface, so callers
 * work with this resource class directly.
 */
package com.vallera.podifi.android.lib.resource.fortifi;

/**
 * An event that earns the reward of a reward tier.
 */
public class RewardEventResource {

    private String rewardEventKey;
    private String name;

    public String getRewardEventKey() {
        return this.rewardEventKey;
    }

    public void setRewardEventKey(final String rewardEventKey) {
        this.rewardEventKey = rewardEventKey;
    }

    public String getName() {
        return this.name;
    }

    public void setName(final String name) {
        this.name = name;
    }
}

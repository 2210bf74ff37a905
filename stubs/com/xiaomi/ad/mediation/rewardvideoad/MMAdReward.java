// Stand-in for the reward of Xiaomi's mediation ad SDK, which no registry serves.
package com.xiaomi.ad.mediation.rewardvideoad;

public class MMAdReward {
    public boolean isValid;
}

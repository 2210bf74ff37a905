// Stand-in for a loaded reward video of Xiaomi's mediation ad SDK, which no registry serves. A show
// plays out as a viewer who watches to the end and closes: shown, complete, a valid reward, closed,
// each posted to the main looper.
package com.xiaomi.ad.mediation.rewardvideoad;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.xiaomi.ad.mediation.MMAdError;

public class MMRewardVideoAd {
    public interface RewardVideoAdInteractionListener {
        void onAdShown(MMRewardVideoAd ad);

        void onAdClicked(MMRewardVideoAd ad);

        void onAdError(MMRewardVideoAd ad, MMAdError adError);

        void onAdVideoComplete(MMRewardVideoAd ad);

        void onAdClosed(MMRewardVideoAd ad);

        void onAdReward(MMRewardVideoAd ad, MMAdReward adReward);

        void onAdVideoSkipped(MMRewardVideoAd ad);
    }

    private RewardVideoAdInteractionListener listener;

    MMRewardVideoAd() {
    }

    public void setInteractionListener(RewardVideoAdInteractionListener listener) {
        this.listener = listener;
    }

    public void showAd(Activity activity) {
        RewardVideoAdInteractionListener target = listener;
        MMAdReward reward = new MMAdReward();
        reward.isValid = true;
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> target.onAdShown(this));
        handler.post(() -> target.onAdVideoComplete(this));
        handler.post(() -> target.onAdReward(this, reward));
        handler.post(() -> target.onAdClosed(this));
    }

    public void destroy() {
    }
}

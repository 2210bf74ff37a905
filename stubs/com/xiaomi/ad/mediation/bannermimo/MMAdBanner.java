// Stand-in for the banner loader of Xiaomi's mediation ad SDK, which no registry serves. Every load
// answers later on the main looper with one banner for the config's container.
package com.xiaomi.ad.mediation.bannermimo;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;

import java.util.Collections;
import java.util.List;

public class MMAdBanner {
    public interface BannerAdListener {
        void onBannerAdLoaded(List<MMBannerAd> adList);

        void onBannerAdLoadError(MMAdError adError);
    }

    public MMAdBanner(Context context, String adId) {
    }

    public void onCreate() {
    }

    public void load(MMAdConfig adConfig, BannerAdListener listener) {
        new Handler(Looper.getMainLooper()).post(() ->
                listener.onBannerAdLoaded(Collections.singletonList(new MMBannerAd(adConfig.getBannerContainer()))));
    }
}

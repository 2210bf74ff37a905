// Stand-in for the native template loader of Xiaomi's mediation ad SDK, which no registry serves.
// Every load answers later on the main looper with one ad for the config's container.
package com.xiaomi.ad.mediation.template;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;

import java.util.Collections;
import java.util.List;

public class MMAdTemplate {
    public interface TemplateAdListener {
        void onTemplateAdLoaded(List<MMTemplateAd> adList);

        void onTemplateAdLoadError(MMAdError adError);
    }

    public MMAdTemplate(Context context, String adId) {
    }

    public void onCreate() {
    }

    public void load(MMAdConfig adConfig, TemplateAdListener listener) {
        new Handler(Looper.getMainLooper()).post(() ->
                listener.onTemplateAdLoaded(Collections.singletonList(new MMTemplateAd(adConfig.getTemplateContainer()))));
    }
}

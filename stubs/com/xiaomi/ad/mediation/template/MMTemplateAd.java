// Stand-in for a loaded native template ad of Xiaomi's mediation ad SDK, which no registry serves.
// showAd puts a green placeholder into the template container, then reports it shown.
package com.xiaomi.ad.mediation.template;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.xiaomi.ad.mediation.AdPlaceholder;
import com.xiaomi.ad.mediation.MMAdError;

public class MMTemplateAd {
    public interface TemplateAdInteractionListener {
        void onError(MMAdError adError);

        void onAdShow();

        void onAdClicked();

        void onAdDismissed();
    }

    private final ViewGroup container;
    private View placeholder;

    MMTemplateAd(ViewGroup container) {
        this.container = container;
    }

    public void showAd(TemplateAdInteractionListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            placeholder = AdPlaceholder.show(container, Color.parseColor("#2E7D32"));
            listener.onAdShow();
        });
    }

    public void destroy() {
        AdPlaceholder.remove(placeholder);
    }
}

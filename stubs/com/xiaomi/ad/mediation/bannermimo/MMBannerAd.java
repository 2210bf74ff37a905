// Stand-in for a loaded banner of Xiaomi's mediation ad SDK, which no registry serves. show puts a
// blue placeholder into the banner container, then reports it shown; a tap on the placeholder is the
// user's close.
package com.xiaomi.ad.mediation.bannermimo;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.xiaomi.ad.mediation.AdPlaceholder;

public class MMBannerAd {
    public interface AdBannerActionListener {
        void onAdShow();

        void onAdClicked();

        void onAdDismissed();

        void onAdRenderFail(int code, String message);
    }

    private final ViewGroup container;
    private View placeholder;

    MMBannerAd(ViewGroup container) {
        this.container = container;
    }

    public void show(AdBannerActionListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            placeholder = AdPlaceholder.show(container, Color.parseColor("#1565C0"));
            placeholder.setOnClickListener(view -> listener.onAdDismissed());
            listener.onAdShow();
        });
    }

    public void destroy() {
        AdPlaceholder.remove(placeholder);
    }
}

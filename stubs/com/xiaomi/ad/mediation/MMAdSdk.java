// Stand-in for the init of Xiaomi's mediation ad SDK, which no registry serves. Like the SDK it
// answers later on the main looper: success for a non-empty app id, else an MMAdError.
package com.xiaomi.ad.mediation;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public class MMAdSdk {
    public interface InitListener {
        void onSuccess();

        void onFailed(MMAdError adError);
    }

    public static void init(Context context, String appId, InitListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (TextUtils.isEmpty(appId)) {
                listener.onFailed(new MMAdError(-1, "", "app id is empty"));
            } else {
                listener.onSuccess();
            }
        });
    }
}

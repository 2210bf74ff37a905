// Stand-in for the request config of Xiaomi's mediation ad SDK, which no registry serves. It keeps
// what it is given; the banner and template stand-ins put their placeholders into its containers.
package com.xiaomi.ad.mediation;

import android.app.Activity;
import android.view.ViewGroup;

public class MMAdConfig {
    public boolean supportDeeplink;
    public int imageWidth;
    public int imageHeight;
    public int viewWidth;
    public int viewHeight;
    private Activity rewardVideoActivity;
    private Activity insertActivity;
    private Activity bannerActivity;
    private Activity templateActivity;
    private ViewGroup bannerContainer;
    private ViewGroup templateContainer;

    public void setRewardVideoActivity(Activity activity) {
        rewardVideoActivity = activity;
    }

    public void setInsertActivity(Activity activity) {
        insertActivity = activity;
    }

    public void setBannerActivity(Activity activity) {
        bannerActivity = activity;
    }

    public void setTemplateActivity(Activity activity) {
        templateActivity = activity;
    }

    public void setBannerContainer(ViewGroup container) {
        bannerContainer = container;
    }

    public void setTemplateContainer(ViewGroup container) {
        templateContainer = container;
    }

    public ViewGroup getBannerContainer() {
        return bannerContainer;
    }

    public ViewGroup getTemplateContainer() {
        return templateContainer;
    }
}

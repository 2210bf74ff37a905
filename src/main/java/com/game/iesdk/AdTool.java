/*
 * Loads and shows the game's reward video, full-screen interstitial, native template and banner
 * ads through the mediation SDK, and also drives device vibration, for static calls that take an
 * encoded data string and return a result string built by SdkTool.buildResult. Each public entry
 * point checks the activity, ad id, SDK initialisation and close cooldown on the calling thread,
 * then posts the real request to the UI thread and returns at once. Each ad kind keeps its state
 * in static fields synchronized on its own lock, and every SDK callback compares the ad id (plus a
 * generation counter for banners and the reward pool) to drop results from superseded requests.
 * Interstitial and native ads take turns through one flag and fall back to each other once; while
 * either covers the screen the banner is hidden, remembered, and requested again afterwards.
 * Reward results reach the game once per request through SdkTool.notifyRewardResult.
 */
package com.game.iesdk;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.unity3d.player.UnityPlayerActivity;
import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.bannermimo.MMAdBanner;
import com.xiaomi.ad.mediation.bannermimo.MMBannerAd;
import com.xiaomi.ad.mediation.fullscreeninterstitial.MMAdFullScreenInterstitial;
import com.xiaomi.ad.mediation.fullscreeninterstitial.MMFullScreenInterstitialAd;
import com.xiaomi.ad.mediation.rewardvideoad.MMAdReward;
import com.xiaomi.ad.mediation.rewardvideoad.MMAdRewardVideo;
import com.xiaomi.ad.mediation.rewardvideoad.MMRewardVideoAd;
import com.xiaomi.ad.mediation.template.MMAdTemplate;
import com.xiaomi.ad.mediation.template.MMTemplateAd;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AdTool {
    private static final String TAG = "SdkTool";
    private static final String MSG_AD_SDK_NOT_INIT = "广告SDK未初始化";
    private static final String MSG_AD_ID_EMPTY = "广告位ID为空";
    private static final String MSG_ACTIVITY_UNAVAILABLE = "当前页面不可用";
    /**
     * Toast text shown by showRewardLoadErrorToastOnce after a reward load failure; the once-flag
     * is cleared on an ad id switch, a reset or a new waiting show request.
     */
    private static final String MSG_REWARD_LOADING = "广告正在加载中";
    /**
     * Action names are put in front of every vibrate log and result message, so both calls report
     * through the same vibrate helper.
     */
    private static final String ACTION_LONG_VIBRATE = "长震";
    private static final String ACTION_SHORT_VIBRATE = "短震";
    /**
     * Banner positions; normalizeBannerPosition maps every value other than a case-insensitive
     * "top" to bottom, and hideBannerAd puts the field back to bottom.
     */
    private static final String BANNER_POSITION_BOTTOM = "bottom";
    private static final String BANNER_POSITION_TOP = "top";
    /**
     * Upper bound in dp for the page width the native card is sized from; see getNativeAdWidthDp
     * for a worked example.
     */
    private static final int NATIVE_PAGE_WIDTH_DP = 432;
    /**
     * Margin on each side of the native card; subtracted twice from the page width and set as left
     * and right margin in attachNativeOverlay.
     */
    private static final int NATIVE_CARD_MARGIN_DP = 16;
    /**
     * Inner padding of the native card; subtracted twice from the ad width, then added back in px
     * on both sides of the card.
     */
    private static final int NATIVE_CARD_PADDING_DP = 12;
    /**
     * Number of reward ads the pool aims to hold, counting loads still in flight;
     * ensureRewardAdPool starts only the missing ones.
     */
    private static final int REWARD_PRELOAD_TARGET_COUNT = 2;
    /**
     * Number of immediate reloads allowed in a row when a waiting reward show has nothing left to
     * use; any successful pooled load sets the count back to zero.
     */
    private static final int REWARD_PRELOAD_RETRY_LIMIT = 2;
    /**
     * Time after a user close during which new native/interstitial or banner requests are refused
     * unless the request sets wuchu.
     */
    private static final long AD_CLOSE_COOLDOWN_MS = 30_000L;
    /**
     * Minimum gap between two reward show requests; preload-only requests are not measured.
     */
    private static final long REWARD_CLICK_GUARD_MS = 1_000L;
    private static final long LONG_VIBRATE_DEFAULT_DURATION_MS = 400L;
    private static final long SHORT_VIBRATE_DEFAULT_DURATION_MS = 15L;

    /**
     * Separate locks per ad kind, so a long reward operation never blocks a banner check; the flow
     * flag and the native/interstitial cooldown time have their own locks too.
     */
    private static final Object sFlowAdLock = new Object();
    private static final Object sNativeLock = new Object();
    private static final Object sRewardLock = new Object();
    private static final Object sInterstitialLock = new Object();
    private static final Object sBannerLock = new Object();
    private static final Object sNativeInterstitialCooldownLock = new Object();

    /**
     * When true, the next LoadInterstitialAds call shows a native ad instead of an interstitial.
     * It starts false, is set true after an interstitial closes or fails, and set false once a
     * native ad is shown.
     */
    private static boolean sNextFlowUseNative;

    /**
     * Native state below belongs to the single overlay on screen; sNativeAdId is what load and
     * show callbacks compare against, and clearNativeOverlay sets it back to null.
     */
    private static MMTemplateAd sNativeTemplateAd;
    private static MMAdTemplate sNativeTemplateLoader;
    private static FrameLayout sNativeOverlay;
    private static String sNativeAdId;
    /**
     * Interstitial id tried if this native ad fails; null when the native ad is itself a fallback,
     * which limits the chain to one hop.
     */
    private static String sNativeFallbackInterstitialAdId;
    private static boolean sNativeLoading;
    private static boolean sNativeShowing;
    /**
     * Copied from the request; when true, closing the native ad does not start the shared
     * cooldown.
     */
    private static boolean sNativeWuchu;

    /**
     * Single cached ad and loader used by the path that runs when the pool is off; the pooled path
     * keeps its ads in sRewardVideoAdPool instead.
     */
    private static MMRewardVideoAd sRewardVideoAd;
    private static MMAdRewardVideo sRewardLoader;
    /**
     * Current reward ad id; a different id in a request drops the pool and starts a new
     * generation, and a reset sets it to null.
     */
    private static String sRewardAdId;
    private static boolean sRewardLoading;
    private static boolean sRewardReady;
    private static boolean sRewardShowing;
    /**
     * Set while a show request is waiting for an ad; a pooled load that succeeds while this is set
     * shows the ad at once.
     */
    private static boolean sRewardShowOnReady;
    /**
     * Set by a valid reward callback; onAdClosed reports failure only when this is still false.
     */
    private static boolean sRewardVerified;
    /**
     * True while the game still expects one result for the current request; both dispatch helpers
     * clear it, so only the first success or failure is sent.
     */
    private static boolean sRewardCallbackPending;
    /**
     * Bumped on an id switch and on reset; pooled load callbacks carrying an older value destroy
     * their ad or ignore their error.
     */
    private static int sRewardGeneration;
    /**
     * Pooled loads started and not yet finished; reserved under the lock before the loads start so
     * parallel refills do not over-request.
     */
    private static int sRewardLoadingCount;
    private static int sRewardPreloadRetryCount;
    private static boolean sRewardLoadErrorToastShown;
    /**
     * Time of the last accepted reward show request, checked by checkRewardRequestFastClick;
     * resets do not clear it.
     */
    private static long sRewardLastRequestTimeMs;
    /**
     * Starts true, selecting the pooled path in every reward method that checks it.
     */
    private static boolean sUseRewardVideoPool = true;
    /**
     * The pooled ad currently on screen; finishRewardAdShow clears show flags only when it is
     * handed this same object.
     */
    private static MMRewardVideoAd sRewardShowingAd;
    private static final List<MMRewardVideoAd> sRewardVideoAdPool = new ArrayList<>();

    private static MMFullScreenInterstitialAd sInterstitialAd;
    private static MMAdFullScreenInterstitial sInterstitialLoader;
    private static String sInterstitialAdId;
    private static String sInterstitialFallbackNativeAdId;
    private static boolean sInterstitialLoading;
    private static boolean sInterstitialReady;
    private static boolean sInterstitialShowing;
    /**
     * Set when a request arrives for an interstitial that is loading or freshly loaded, so the
     * load callback shows it instead of only caching it.
     */
    private static boolean sInterstitialShowOnReady;
    private static boolean sInterstitialWuchu;

    private static MMBannerAd sBannerAd;
    private static MMAdBanner sBannerLoader;
    /**
     * Banner container added to the content root; sBannerView holds the same object.
     */
    private static FrameLayout sBannerContainer;
    private static View sBannerView;
    private static String sBannerAdId;
    private static String sBannerPosition = BANNER_POSITION_BOTTOM;
    private static boolean sBannerLoading;
    private static boolean sBannerVisible;
    /**
     * True while an interstitial or native ad covers the screen; banner requests in that time are
     * deferred rather than loaded.
     */
    private static boolean sBannerBlockedByOverlay;
    /**
     * True when a banner must be requested again once the overlay ends, using the saved id,
     * position and wuchu below.
     */
    private static boolean sBannerSuppressedByOverlay;
    private static String sBannerSuppressedAdId;
    private static String sBannerSuppressedPosition;
    /**
     * Bumped for every new banner load and every hide, so callbacks from a replaced or hidden
     * banner are ignored.
     */
    private static int sBannerGeneration;
    /**
     * Last user close of a native or interstitial ad, shared by both kinds; zero means no cooldown
     * yet.
     */
    private static long sNativeInterstitialLastCloseTimeMs;
    private static long sBannerLastCloseTimeMs;
    private static boolean sBannerWuchu;
    private static boolean sBannerSuppressedWuchu;

    /**
     * Fills the reward pool for the default id picked from the activity's orientation; data is not
     * read. The id is resolved before the null check, and getDefaultRewardAdId tolerates a null
     * activity.
     */
    public static void preloadRewardAd(UnityPlayerActivity activity, String data) {
        String adId = getDefaultRewardAdId(activity);
        if (activity == null || SdkTool.isActivityUnavailable(activity) || TextUtils.isEmpty(adId)) {
            return;
        }
        activity.runOnUiThread(() -> ensureRewardAdPool(activity, adId));
    }

    /**
     * Forwards to preloadRewardAd, so it fills the reward pool and data is not read.
     */
    public static void preloadInterstitialAd(UnityPlayerActivity activity, String data) {
        preloadRewardAd(activity, data);
    }

    /**
     * Destroys cached reward and interstitial ads when the host page goes away; native and banner
     * state is left as it is.
     */
    public static void onHostActivityDestroy() {
        resetRewardState("宿主页面销毁，清理激励广告缓存");
        resetInterstitialState("宿主页面销毁，清理插屏广告缓存");
    }

    /**
     * A success result only means the request was posted to the UI thread; whether an ad appears
     * is decided later in requestNativeAd and its callbacks.
     */
    public static String LoadNativeAds(String data) {
        UnityPlayerActivity activity = getHostActivity();
        // The parsed adId is always the default passed in, because parseAdStateRequest reads no id
        // key from the JSON.
        AdStateRequest request = parseAdStateRequest(data, Constant.NativeId);
        String adId = resolveNativeAdId(request);
        if (activity == null || isActivityUnavailable(activity)) {
            return SdkTool.buildResult(false, false, "原生广告展示失败：当前页面不可用");
        }
        if (TextUtils.isEmpty(adId)) {
            Log.w(TAG, "原生广告展示失败：广告位ID为空");
            return SdkTool.buildResult(false, false, "原生广告展示失败：广告位ID为空");
        }
        if (!SdkTool.sAdsInitialized) {
            Log.w(TAG, "原生广告展示失败：广告SDK未初始化");
            return SdkTool.buildResult(false, false, "原生广告展示失败：广告SDK未初始化");
        }
        // The cooldown check runs here so the caller gets the refusal text, and again in
        // requestNativeAd because a close can land between posting and running.
        String nativeBlockMessage = getNativeRequestBlockMessage(request.wuchu);
        if (!TextUtils.isEmpty(nativeBlockMessage)) {
            Log.w(TAG, nativeBlockMessage);
            return SdkTool.buildResult(false, false, nativeBlockMessage);
        }
        activity.runOnUiThread(() -> requestNativeAd(activity, adId, null, request.wuchu));
        return SdkTool.buildResult(true, false, "已发起原生广告请求");
    }

    /**
     * Unlike the other entry points, each early failure here also calls notifyRewardResult, so the
     * game's reward callback hears about it as well as the returned string.
     */
    public static String LoadRewardAds(String data) {
        UnityPlayerActivity activity = getHostActivity();
        RewardRequest request = parseRewardRequest(data);
        String adId = request.adId;
        if (activity == null || isActivityUnavailable(activity)) {
            SdkTool.notifyRewardResult(false, "激励视频广告展示失败：当前页面不可用");
            return SdkTool.buildResult(false, false, "激励视频广告展示失败：当前页面不可用");
        }
        if (TextUtils.isEmpty(adId)) {
            Log.w(TAG, "激励视频广告展示失败：广告位ID为空");
            SdkTool.notifyRewardResult(false, "激励视频广告展示失败：广告位ID为空");
            return SdkTool.buildResult(false, false, "激励视频广告展示失败：广告位ID为空");
        }
        if (!SdkTool.sAdsInitialized) {
            Log.w(TAG, "激励视频广告展示失败：广告SDK未初始化");
            SdkTool.notifyRewardResult(false, "激励视频广告展示失败：广告SDK未初始化");
            return SdkTool.buildResult(false, false, "激励视频广告展示失败：广告SDK未初始化");
        }
        // Fast-click and already-showing checks apply only to show requests; a preload neither
        // consumes the click window nor is refused while an ad plays.
        if (!request.preloadOnly) {
            // Example: requests at 0 ms, 500 ms and 1,200 ms; the second is refused, the third
            // passes because only accepted requests move the last-request time.
            String fastClickMessage = checkRewardRequestFastClick();
            if (!TextUtils.isEmpty(fastClickMessage)) {
                Log.w(TAG, fastClickMessage);
                SdkTool.notifyRewardResult(false, fastClickMessage);
                return SdkTool.buildResult(false, false, fastClickMessage);
            }
            synchronized (sRewardLock) {
                if (sRewardShowing) {
                    Log.w(TAG, "激励视频广告展示失败：当前已有广告在展示");
                    SdkTool.notifyRewardResult(false, "激励视频广告展示失败：当前已有广告在展示");
                    return SdkTool.buildResult(false, false, "激励视频广告展示失败：当前已有广告在展示");
                }
            }
        }
        if (request.preloadOnly) {
            activity.runOnUiThread(() -> ensureRewardAdPool(activity, adId));
            return SdkTool.buildResult(true, false, "已发起激励视频预加载");
        }
        activity.runOnUiThread(() -> requestRewardAd(activity, adId));
        return SdkTool.buildResult(true, false, "已发起激励视频广告请求");
    }

    public static String LoadInterstitialAds(String data) {
        UnityPlayerActivity activity = getHostActivity();
        AdStateRequest request = parseAdStateRequest(data, Constant.InterstitialtId);
        String interstitialAdId = request.adId;
        // Native id for the alternate path; resolveNativeAdId swaps an empty value or the
        // interstitial id for the native default.
        String nativeAdId = resolveNativeAdId(data);
        if (activity == null || isActivityUnavailable(activity)) {
            return SdkTool.buildResult(false, false, "插屏广告展示失败：当前页面不可用");
        }
        if (TextUtils.isEmpty(interstitialAdId)) {
            Log.w(TAG, "插屏广告展示失败：广告位ID为空");
            return SdkTool.buildResult(false, false, "插屏广告展示失败：广告位ID为空");
        }
        if (!SdkTool.sAdsInitialized) {
            Log.w(TAG, "插屏广告展示失败：广告SDK未初始化");
            return SdkTool.buildResult(false, false, "插屏广告展示失败：广告SDK未初始化");
        }
        // Alternation: with the flag set a native ad is requested with this interstitial id as
        // fallback, otherwise an interstitial with the native id as fallback; both paths check the
        // same shared cooldown.
        if (shouldShowNativeInFlow()) {
            String nativeBlockMessage = getNativeRequestBlockMessage(request.wuchu);
            if (!TextUtils.isEmpty(nativeBlockMessage)) {
                Log.w(TAG, nativeBlockMessage);
                return SdkTool.buildResult(false, false, nativeBlockMessage);
            }
            activity.runOnUiThread(() -> requestNativeAd(activity, nativeAdId, interstitialAdId, request.wuchu));
            return SdkTool.buildResult(true, false, "已发起轮播原生广告请求");
        }
        String interstitialBlockMessage = getInterstitialRequestBlockMessage(request.wuchu);
        if (!TextUtils.isEmpty(interstitialBlockMessage)) {
            Log.w(TAG, interstitialBlockMessage);
            return SdkTool.buildResult(false, false, interstitialBlockMessage);
        }
        activity.runOnUiThread(() -> requestInterstitialAd(activity, interstitialAdId, nativeAdId, request.wuchu));
        return SdkTool.buildResult(true, false, "已发起轮播插屏广告请求");
    }

    /**
     * A hide request first cancels any pending resume, so a banner hidden behind an overlay does
     * not return afterwards, and reports success even when the activity is gone.
     */
    public static String ShowBanner(String data) {
        UnityPlayerActivity activity = getHostActivity();
        AdStateRequest request = parseAdStateRequest(data);
        if (!request.isShow) {
            cancelBannerResumeForOverlay();
            if (activity != null && !isActivityUnavailable(activity)) {
                // userClosed is true here, so hiding a visible non-wuchu banner starts the banner
                // cooldown.
                activity.runOnUiThread(() -> hideBannerAd(true, "横幅广告已关闭"));
            }
            return SdkTool.buildResult(true, false, "已隐藏Banner广告");
        }
        if (activity == null || isActivityUnavailable(activity)) {
            return SdkTool.buildResult(false, false, "Banner广告展示失败：当前页面不可用");
        }
        if (TextUtils.isEmpty(request.adId)) {
            Log.w(TAG, "Banner广告展示失败：广告位ID为空");
            return SdkTool.buildResult(false, false, "Banner广告展示失败：广告位ID为空");
        }
        if (!SdkTool.sAdsInitialized) {
            Log.w(TAG, "Banner广告展示失败：广告SDK未初始化");
            return SdkTool.buildResult(false, false, "Banner广告展示失败：广告SDK未初始化");
        }
        String bannerBlockMessage = getBannerRequestBlockMessage(request.wuchu);
        if (!TextUtils.isEmpty(bannerBlockMessage)) {
            Log.w(TAG, bannerBlockMessage);
            return SdkTool.buildResult(false, false, bannerBlockMessage);
        }
        // Runs on the UI thread because requestBannerAd adds and removes views.
        activity.runOnUiThread(() -> requestBannerAd(activity, request));
        return SdkTool.buildResult(true, false, "已发起Banner广告请求");
    }

    /**
     * Data may carry a duration in ms; vibrate falls back to 400 ms when it is missing or not a
     * positive number.
     */
    public static String LongVibrate(String data) {
        return vibrate(data, LONG_VIBRATE_DEFAULT_DURATION_MS, ACTION_LONG_VIBRATE);
    }

    /**
     * Same as LongVibrate with a 15 ms default.
     */
    public static String ShortVibrate(String data) {
        return vibrate(data, SHORT_VIBRATE_DEFAULT_DURATION_MS, ACTION_SHORT_VIBRATE);
    }

    private static boolean shouldShowNativeInFlow() {
        synchronized (sFlowAdLock) {
            return sNextFlowUseNative;
        }
    }

    private static void markNextFlowUseNative(boolean useNative) {
        synchronized (sFlowAdLock) {
            sNextFlowUseNative = useNative;
        }
    }

    /**
     * Runs on the UI thread. It removes any earlier overlay without cooldown, hides the banner,
     * adds an invisible overlay with an empty card, records the id before loading so callbacks can
     * match it, then loads one template ad into the card.
     */
    private static void requestNativeAd(UnityPlayerActivity activity, String adId, String fallbackInterstitialAdId, boolean wuchu) {
        if (shouldUseNewAdsFlow()) {
            if (activity == null || isActivityUnavailable(activity)) {
                Log.w(TAG, "原生广告请求取消：当前页面不可用");
                return;
            }
            Log.i(TAG, "原生广告id：" + adId);
            // Re-checked because a close can start the cooldown between LoadInterstitialAds or
            // LoadNativeAds and this posted run.
            String nativeBlockMessage = getNativeRequestBlockMessage(wuchu);
            if (!TextUtils.isEmpty(nativeBlockMessage)) {
                Log.w(TAG, nativeBlockMessage);
                return;
            }
            clearNativeOverlay(false, null);

            FrameLayout contentRoot = getContentRoot(activity);
            if (contentRoot == null) {
                Log.w(TAG, "原生广告请求失败：未找到内容容器");
                // Without a content root the interstitial fallback is tried; it carries no native
                // fallback, so this cannot loop.
                if (!TextUtils.isEmpty(fallbackInterstitialAdId)) {
                    requestInterstitialAd(activity, fallbackInterstitialAdId, null, wuchu);
                } else {
                    resumeBannerAfterOverlay();
                }
                return;
            }

            // The banner is hidden and remembered before the overlay is added, so
            // resumeBannerAfterOverlay can bring it back on every later close or failure path.
            suppressBannerForOverlay();
            int nativeWidth = getNativeAdWidthDp(activity);
            FrameLayout overlay = createNativeOverlay(activity);
            FrameLayout adContainer = createNativeAdContainer(activity);
            attachNativeOverlay(overlay, adContainer, activity, nativeWidth);
            contentRoot.addView(overlay);
            // State is set before load so that handleNativeLoadFailed and the loaded callback find
            // a matching sNativeAdId.
            synchronized (sNativeLock) {
                sNativeAdId = adId;
                sNativeFallbackInterstitialAdId = fallbackInterstitialAdId;
                sNativeLoading = true;
                sNativeShowing = false;
                sNativeWuchu = wuchu;
                sNativeOverlay = overlay;
            }

            MMAdTemplate adTemplate = new MMAdTemplate(activity, adId);
            MMAdConfig adConfig = buildTemplateAdConfig(activity, adContainer, nativeWidth);
            synchronized (sNativeLock) {
                sNativeTemplateLoader = adTemplate;
            }
            adTemplate.onCreate();
            adTemplate.load(adConfig, new MMAdTemplate.TemplateAdListener() {
                @Override
                public void onTemplateAdLoaded(List<MMTemplateAd> adList) {
                    // Only the first ad in the list is used; a null or empty list is sent down the
                    // failure path with an MMAdError built here.
                    MMTemplateAd loadedAd = (adList != null && !adList.isEmpty()) ? adList.get(0) : null;
                    if (loadedAd == null) {
                        handleNativeLoadFailed(activity, adId, new MMAdError(-100, "", "原生广告无填充"));
                        return;
                    }
                    synchronized (sNativeLock) {
                        // The id no longer matches when the overlay was cleared or replaced while
                        // loading; the late ad is destroyed instead of shown.
                        if (!TextUtils.equals(adId, sNativeAdId)) {
                            try {
                                loadedAd.destroy();
                            } catch (Exception e) {
                                Log.w(TAG, "原生广告销毁失败", e);
                            }
                            return;
                        }
                        sNativeLoading = false;
                        sNativeTemplateAd = loadedAd;
                    }
                    Log.i(TAG, "原生广告加载成功，准备展示");
                    showNativeTemplateAd(activity, adId, loadedAd);
                }

                @Override
                public void onTemplateAdLoadError(MMAdError adError) {
                    Log.w(TAG, "原生广告加载失败：" + formatAdError(adError));
                    handleNativeLoadFailed(activity, adId, adError);
                }
            });
        } else {
            if (activity == null || isActivityUnavailable(activity)) {
                Log.w(TAG, "原生广告请求取消：当前页面不可用");
                return;
            }
            Log.i(TAG, "原生广告id：" + adId);
            return;
        }
    }

    /**
     * Pooled path: takes the oldest pooled ad if there is one, otherwise marks the request as
     * waiting so the next successful pooled load shows it; refilling starts before the taken ad is
     * shown so replacements load while it plays.
     */
    private static void requestRewardAd(UnityPlayerActivity activity, String adId) {
        if (shouldUseNewAdsFlow()) {
            if (activity == null || isActivityUnavailable(activity)) {
                Log.w(TAG, "激励视频广告请求取消：当前页面不可用");
                SdkTool.notifyRewardResult(false, "激励视频广告请求取消：当前页面不可用");
                return;
            }
            Log.i(TAG, "激励视频广告id：" + adId);
            if (sUseRewardVideoPool) {
                MMRewardVideoAd readyAd = null;
                List<MMRewardVideoAd> staleRewardAds = null;
                synchronized (sRewardLock) {
                    // A new id drops the old pool and starts a new generation, unless an ad is on
                    // screen, in which case the request is dropped without a result.
                    if (!TextUtils.equals(adId, sRewardAdId)) {
                        if (sRewardShowing) {
                            Log.w(TAG, "激励视频广告正在展示，忽略广告位切换");
                            return;
                        }
                        staleRewardAds = new ArrayList<>(sRewardVideoAdPool);
                        sRewardVideoAdPool.clear();
                        sRewardGeneration++;
                        sRewardLoadingCount = 0;
                        sRewardPreloadRetryCount = 0;
                        sRewardLoadErrorToastShown = false;
                        sRewardAdId = adId;
                    }
                    if (!sRewardVideoAdPool.isEmpty()) {
                        readyAd = sRewardVideoAdPool.remove(0);
                    } else {
                        // No ad ready: the request waits and a result is now owed, so later load
                        // failures can report through dispatchRewardFailureIfPending.
                        sRewardShowOnReady = true;
                        sRewardVerified = false;
                        sRewardCallbackPending = true;
                        sRewardLoadErrorToastShown = false;
                        Log.i(TAG, "激励视频广告无缓存，等待预加载完成后展示");
                    }
                }
                // Stale ads are destroyed outside the lock so SDK work does not run while other
                // threads wait.
                destroyRewardVideoAds(staleRewardAds);
                ensureRewardAdPool(activity, adId);
                if (readyAd != null) {
                    showRewardAd(activity, adId, readyAd);
                }
                return;
            }

            // Single-ad path: joins a load already running for this id, shows a cached ad, or
            // resets and loads a new one.
            final MMRewardVideoAd readyAd;
            synchronized (sRewardLock) {
                if (sRewardLoading && TextUtils.equals(adId, sRewardAdId)) {
                    sRewardShowOnReady = true;
                    Log.i(TAG, "激励视频广告正在加载，等待加载完成后展示");
                    return;
                }
                if (sRewardReady && TextUtils.equals(adId, sRewardAdId) && sRewardVideoAd != null) {
                    readyAd = sRewardVideoAd;
                } else {
                    readyAd = null;
                    // Called while holding sRewardLock; Java monitors are reentrant, so the nested
                    // synchronized block inside resetRewardState does not block.
                    resetRewardState(null);
                    sRewardAdId = adId;
                    sRewardLoading = true;
                    sRewardReady = false;
                    sRewardShowing = false;
                    sRewardShowOnReady = true;
                    sRewardVerified = false;
                    sRewardCallbackPending = true;
                    sRewardLoadErrorToastShown = false;
                }
            }
            if (readyAd != null) {
                showRewardAd(activity, adId, readyAd);
                return;
            }

            MMAdRewardVideo adRewardVideo = new MMAdRewardVideo(activity, adId);
            MMAdConfig adConfig = buildRewardVideoAdConfig(activity);
            synchronized (sRewardLock) {
                sRewardLoader = adRewardVideo;
            }
            adRewardVideo.onCreate();
            adRewardVideo.load(adConfig, new MMAdRewardVideo.RewardVideoAdListener() {
                @Override
                public void onRewardVideoAdLoaded(MMRewardVideoAd adObject) {
                    if (adObject == null) {
                        handleRewardLoadFailed(adId, new MMAdError(-100, "", "激励视频广告无填充"));
                        return;
                    }
                    final boolean shouldShow;
                    synchronized (sRewardLock) {
                        // A different current id means the request was reset or replaced during
                        // the load, so the ad is destroyed.
                        if (!TextUtils.equals(adId, sRewardAdId)) {
                            try {
                                adObject.destroy();
                            } catch (Exception e) {
                                Log.w(TAG, "激励视频广告销毁失败", e);
                            }
                            return;
                        }
                        sRewardLoading = false;
                        sRewardReady = true;
                        sRewardVideoAd = adObject;
                        shouldShow = sRewardShowOnReady;
                    }
                    if (shouldShow) {
                        showRewardAd(activity, adId, adObject);
                    }
                }

                @Override
                public void onRewardVideoAdLoadError(MMAdError adError) {
                    handleRewardLoadFailed(adId, adError);
                }
            });
        } else {
            if (activity == null || isActivityUnavailable(activity)) {
                Log.w(TAG, "激励视频广告请求取消：当前页面不可用");
                SdkTool.notifyRewardResult(false, "激励视频广告请求取消：当前页面不可用");
                return;
            }
            Log.i(TAG, "激励视频广告id：" + adId);
            return;
        }
    }

    /**
     * Requests a full-screen interstitial, joining a pending load or reusing a loaded ad of the
     * same id; a different id resets state and starts a new load. The banner is hidden before any
     * of these choices.
     */
    private static void requestInterstitialAd(UnityPlayerActivity activity, String adId, String fallbackNativeAdId, boolean wuchu) {
        if (activity == null || isActivityUnavailable(activity)) {
            Log.w(TAG, "插屏广告请求取消：当前页面不可用");
            // With no usable page the next flow call is switched to native, same as after a
            // failure.
            markNextFlowUseNative(true);
            return;
        }
        Log.i(TAG, "插屏广告id：" + adId);
        String interstitialBlockMessage = getInterstitialRequestBlockMessage(wuchu);
        if (!TextUtils.isEmpty(interstitialBlockMessage)) {
            Log.w(TAG, interstitialBlockMessage);
            // A refusal by cooldown returns without touching the banner or the flow flag.
            return;
        }
        // Hidden before the state checks, so the banner goes away even when this call only joins a
        // load already pending.
        suppressBannerForOverlay();

        final MMFullScreenInterstitialAd readyAd;
        synchronized (sInterstitialLock) {
            if (sInterstitialLoading && TextUtils.equals(adId, sInterstitialAdId)) {
                sInterstitialShowOnReady = true;
                // A later request for the same id updates the fallback and wuchu that the pending
                // load will use.
                sInterstitialFallbackNativeAdId = fallbackNativeAdId;
                sInterstitialWuchu = wuchu;
                Log.i(TAG, "插屏广告正在加载，等待加载完成后展示");
                return;
            }
            // The ad of this id that is on screen is left to its close, which resets the state.
            if (sInterstitialShowing && TextUtils.equals(adId, sInterstitialAdId)) {
                Log.i(TAG, "插屏广告正在展示，忽略重复请求");
                return;
            }
            if (sInterstitialReady && TextUtils.equals(adId, sInterstitialAdId) && sInterstitialAd != null) {
                readyAd = sInterstitialAd;
                sInterstitialFallbackNativeAdId = fallbackNativeAdId;
                sInterstitialWuchu = wuchu;
            } else {
                readyAd = null;
                // Destroys any cached interstitial of another id before the new load takes over
                // the state.
                resetInterstitialState(null);
                sInterstitialAdId = adId;
                sInterstitialFallbackNativeAdId = fallbackNativeAdId;
                sInterstitialLoading = true;
                sInterstitialReady = false;
                sInterstitialShowing = false;
                sInterstitialShowOnReady = true;
                sInterstitialWuchu = wuchu;
            }
        }
        if (readyAd != null) {
            showInterstitialAd(activity, adId, readyAd);
            return;
        }

        MMAdFullScreenInterstitial fullScreenInterstitialAd = new MMAdFullScreenInterstitial(activity, adId);
        MMAdConfig adConfig = buildInterstitialAdConfig(activity);
        synchronized (sInterstitialLock) {
            sInterstitialLoader = fullScreenInterstitialAd;
        }
        fullScreenInterstitialAd.onCreate();
        fullScreenInterstitialAd.load(adConfig, new MMAdFullScreenInterstitial.FullScreenInterstitialAdListener() {
            @Override
            public void onFullScreenInterstitialAdLoaded(MMFullScreenInterstitialAd adObject) {
                if (adObject == null) {
                    handleInterstitialLoadFailed(activity, adId, new MMAdError(-100, "", "插屏广告无填充"));
                    return;
                }
                final boolean shouldShow;
                synchronized (sInterstitialLock) {
                    // Id mismatch means the state was reset while loading; the unneeded ad is
                    // released with onDestroy, the same call resetInterstitialState uses.
                    if (!TextUtils.equals(adId, sInterstitialAdId)) {
                        try {
                            adObject.onDestroy();
                        } catch (Exception e) {
                            Log.w(TAG, "插屏广告销毁失败", e);
                        }
                        return;
                    }
                    sInterstitialLoading = false;
                    sInterstitialReady = true;
                    sInterstitialAd = adObject;
                    shouldShow = sInterstitialShowOnReady;
                }
                if (shouldShow) {
                    showInterstitialAd(activity, adId, adObject);
                }
            }

            @Override
            public void onFullScreenInterstitialAdLoadError(MMAdError adError) {
                handleInterstitialLoadFailed(activity, adId, adError);
            }
        });
    }

    /**
     * Runs on the UI thread. It defers while an overlay is up, ignores duplicates that are loading
     * or visible at the same id and position, and otherwise removes the old banner, adds a new
     * container and loads into it under a fresh generation.
     */
    private static void requestBannerAd(UnityPlayerActivity activity, AdStateRequest request) {
        if (shouldUseNewAdsFlow()) {
            if (activity == null || isActivityUnavailable(activity)) {
                Log.w(TAG, "Banner广告请求取消：当前页面不可用");
                return;
            }
            Log.i(TAG, "Banner广告id：" + request.adId);
            String bannerBlockMessage = getBannerRequestBlockMessage(request.wuchu);
            if (!TextUtils.isEmpty(bannerBlockMessage)) {
                Log.w(TAG, bannerBlockMessage);
                return;
            }
            // While an interstitial or native ad covers the screen the request is saved and
            // replayed by resumeBannerAfterOverlay.
            if (deferBannerForOverlay(request)) {
                return;
            }
            synchronized (sBannerLock) {
                if (sBannerLoading
                        && TextUtils.equals(request.adId, sBannerAdId)
                        && TextUtils.equals(request.position, sBannerPosition)) {
                    // A duplicate still updates wuchu, which decides whether a later user close
                    // starts the cooldown.
                    sBannerWuchu = request.wuchu;
                    Log.i(TAG, "Banner广告正在加载，忽略重复请求");
                    return;
                }
                if (sBannerVisible
                        && sBannerAd != null
                        && TextUtils.equals(request.adId, sBannerAdId)
                        && TextUtils.equals(request.position, sBannerPosition)
                        && sBannerContainer != null) {
                    sBannerWuchu = request.wuchu;
                    sBannerContainer.setVisibility(View.VISIBLE);
                    sBannerContainer.bringToFront();
                    return;
                }
            }

            // hideBannerAd bumps the generation too, so the value captured below is always newer
            // than that of the banner just removed.
            hideBannerAd(false, null);
            FrameLayout contentRoot = getContentRoot(activity);
            if (contentRoot == null) {
                Log.w(TAG, "Banner广告请求失败：未找到内容容器");
                return;
            }

            FrameLayout bannerContainer = createBannerContainer(activity, request.position);
            contentRoot.addView(bannerContainer);
            MMAdBanner adBanner = new MMAdBanner(activity, request.adId);
            MMAdConfig adConfig = buildBannerAdConfig(activity, bannerContainer);
            final int bannerGeneration;
            synchronized (sBannerLock) {
                sBannerAdId = request.adId;
                sBannerPosition = request.position;
                sBannerContainer = bannerContainer;
                sBannerView = bannerContainer;
                sBannerLoading = true;
                sBannerVisible = false;
                sBannerLoader = adBanner;
                sBannerAd = null;
                sBannerWuchu = request.wuchu;
                // Captured for the callbacks; any later request or hide makes it stale.
                bannerGeneration = ++sBannerGeneration;
            }

            adBanner.onCreate();
            adBanner.load(adConfig, new MMAdBanner.BannerAdListener() {
                @Override
                public void onBannerAdLoaded(List<MMBannerAd> adList) {
                    MMBannerAd loadedAd = (adList != null && !adList.isEmpty()) ? adList.get(0) : null;
                    if (loadedAd == null) {
                        handleBannerLoadFailed(request.adId, bannerGeneration, new MMAdError(-100, "", "Banner广告无填充"));
                        return;
                    }
                    final boolean hideBannerForOverlay;
                    synchronized (sBannerLock) {
                        // Drops results from a load that was replaced, hidden or moved to another
                        // position.
                        if (bannerGeneration != sBannerGeneration
                                || !TextUtils.equals(request.adId, sBannerAdId)
                                || !TextUtils.equals(request.position, sBannerPosition)) {
                            try {
                                loadedAd.destroy();
                            } catch (Exception e) {
                                Log.w(TAG, "Banner广告销毁失败", e);
                            }
                            return;
                        }
                        sBannerLoading = false;
                        sBannerAd = loadedAd;
                        // An overlay may have appeared during the load; the banner is then saved
                        // for resume and hidden instead of shown.
                        hideBannerForOverlay = sBannerBlockedByOverlay;
                        if (hideBannerForOverlay
                                && !sBannerSuppressedByOverlay
                                && !TextUtils.isEmpty(sBannerAdId)) {
                            sBannerSuppressedAdId = sBannerAdId;
                            sBannerSuppressedPosition = sBannerPosition;
                            sBannerSuppressedWuchu = sBannerWuchu;
                            sBannerSuppressedByOverlay = true;
                        }
                    }
                    if (hideBannerForOverlay) {
                        hideBannerAd(false, "插屏/原生广告展示中，取消Banner展示");
                        return;
                    }
                    showBannerAd(request.adId, request.position, bannerGeneration, loadedAd);
                }

                @Override
                public void onBannerAdLoadError(MMAdError adError) {
                    handleBannerLoadFailed(request.adId, bannerGeneration, adError);
                }
            });
        } else {
            if (activity == null || isActivityUnavailable(activity)) {
                Log.w(TAG, "Banner广告请求取消：当前页面不可用");
                return;
            }
            Log.i(TAG, "Banner广告id：" + request.adId);
            return;
        }
    }

    /**
     * isDestroyed exists only from API 17, so older systems rely on isFinishing alone.
     */
    private static boolean isActivityUnavailable(Activity activity) {
        return activity == null
                || activity.isFinishing()
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed());
    }

    /**
     * Returns null when Unity has no current activity; each caller checks for that.
     */
    private static UnityPlayerActivity getHostActivity() {
        UnityPlayerActivity activity = UnityPlayerActivity.getCurrentActivity();
        if (activity == null) {
            Log.w(TAG, "当前未获取到游戏页面");
        }
        return activity;
    }

    /**
     * Fixed 1080x1920 image and view sizes; the activity is handed to the SDK to present the
     * reward video.
     */
    private static MMAdConfig buildRewardVideoAdConfig(Activity activity) {
        MMAdConfig adConfig = new MMAdConfig();
        adConfig.supportDeeplink = true;
        adConfig.imageWidth = 1080;
        adConfig.imageHeight = 1920;
        adConfig.viewWidth = 1080;
        adConfig.viewHeight = 1920;
        adConfig.setRewardVideoActivity(activity);
        return adConfig;
    }

    /**
     * Same sizes as the reward config, with the activity set as the interstitial host.
     */
    private static MMAdConfig buildInterstitialAdConfig(Activity activity) {
        MMAdConfig adConfig = new MMAdConfig();
        adConfig.supportDeeplink = true;
        adConfig.imageWidth = 1080;
        adConfig.imageHeight = 1920;
        adConfig.viewWidth = 1080;
        adConfig.viewHeight = 1920;
        adConfig.setInsertActivity(activity);
        return adConfig;
    }

    /**
     * The SDK renders the banner into the given container, which requestBannerAd has already added
     * to the content root.
     */
    private static MMAdConfig buildBannerAdConfig(Activity activity, ViewGroup container) {
        MMAdConfig adConfig = new MMAdConfig();
        adConfig.supportDeeplink = true;
        adConfig.imageWidth = 640;
        adConfig.imageHeight = 320;
        adConfig.viewWidth = 320;
        adConfig.viewHeight = 50;
        adConfig.setBannerActivity(activity);
        adConfig.setBannerContainer(container);
        return adConfig;
    }

    /**
     * Width is the dp value from getNativeAdWidthDp, matching the card built by
     * attachNativeOverlay; height is passed as 0.
     */
    private static MMAdConfig buildTemplateAdConfig(Activity activity, ViewGroup container, int widthDp) {
        MMAdConfig adConfig = new MMAdConfig();
        adConfig.supportDeeplink = true;
        adConfig.viewWidth = widthDp;
        adConfig.viewHeight = 0;
        adConfig.setTemplateActivity(activity);
        adConfig.setTemplateContainer(container);
        return adConfig;
    }

    /**
     * Starts missing pooled loads. Example: pool holds 1, none loading, so 2 - 1 - 0 = 1 load
     * starts; pool empty with 2 loading gives 0 and nothing starts.
     */
    private static void ensureRewardAdPool(UnityPlayerActivity activity, String adId) {
        if (!sUseRewardVideoPool) {
            return;
        }
        if (activity == null || isActivityUnavailable(activity) || TextUtils.isEmpty(adId)) {
            return;
        }
        final int needLoadCount;
        final int generation;
        List<MMRewardVideoAd> staleRewardAds = null;
        synchronized (sRewardLock) {
            // A different id switches the pool the same way requestRewardAd does, refused while an
            // ad is on screen.
            if (!TextUtils.equals(adId, sRewardAdId)) {
                if (sRewardShowing) {
                    Log.w(TAG, "激励视频广告正在展示，忽略预加载切换");
                    return;
                }
                staleRewardAds = new ArrayList<>(sRewardVideoAdPool);
                sRewardVideoAdPool.clear();
                sRewardGeneration++;
                sRewardLoadingCount = 0;
                sRewardPreloadRetryCount = 0;
                sRewardLoadErrorToastShown = false;
                sRewardAdId = adId;
            }
            int missingCount = REWARD_PRELOAD_TARGET_COUNT - sRewardVideoAdPool.size() - sRewardLoadingCount;
            if (missingCount <= 0) {
                return;
            }
            // Reserved under the lock before the loads begin, so a second call arriving meanwhile
            // sees them as already loading.
            sRewardLoadingCount += missingCount;
            needLoadCount = missingCount;
            generation = sRewardGeneration;
        }
        destroyRewardVideoAds(staleRewardAds);
        for (int i = 0; i < needLoadCount; i++) {
            startRewardAdLoad(activity, adId, generation);
        }
    }

    /**
     * Starts one pooled load tied to a generation; each finish or failure gives back one reserved
     * loading slot, but only if the generation and id are still current.
     */
    private static void startRewardAdLoad(UnityPlayerActivity activity, String adId, int generation) {
        if (!sUseRewardVideoPool) {
            return;
        }
        if (activity == null || isActivityUnavailable(activity) || TextUtils.isEmpty(adId)) {
            synchronized (sRewardLock) {
                if (generation == sRewardGeneration && TextUtils.equals(adId, sRewardAdId) && sRewardLoadingCount > 0) {
                    sRewardLoadingCount--;
                }
            }
            return;
        }

        MMAdRewardVideo adRewardVideo = new MMAdRewardVideo(activity, adId);
        MMAdConfig adConfig = buildRewardVideoAdConfig(activity);
        adRewardVideo.onCreate();
        adRewardVideo.load(adConfig, new MMAdRewardVideo.RewardVideoAdListener() {
            @Override
            public void onRewardVideoAdLoaded(MMRewardVideoAd adObject) {
                if (adObject == null) {
                    handleRewardLoadFailed(activity, adId, generation, new MMAdError(-100, "", "激励视频广告无填充"));
                    return;
                }
                MMRewardVideoAd showAd = null;
                synchronized (sRewardLock) {
                    // Ads from an older generation or id are destroyed; resetRewardState already
                    // set the loading count to zero for them.
                    if (generation != sRewardGeneration || !TextUtils.equals(adId, sRewardAdId)) {
                        destroyRewardVideoAd(adObject);
                        return;
                    }
                    if (sRewardLoadingCount > 0) {
                        sRewardLoadingCount--;
                    }
                    // A success ends a failure streak, so the next waiting show gets fresh
                    // retries.
                    sRewardPreloadRetryCount = 0;
                    sRewardVideoAdPool.add(adObject);
                    Log.i(TAG, "激励视频预加载成功，缓存数量：" + sRewardVideoAdPool.size());
                    // A waiting show with nothing on screen takes the oldest pooled ad, which may
                    // be the one just added.
                    if (sRewardShowOnReady && !sRewardShowing && !sRewardVideoAdPool.isEmpty()) {
                        showAd = sRewardVideoAdPool.remove(0);
                    }
                }
                if (showAd != null) {
                    showRewardAd(activity, adId, showAd);
                }
                // Refills after the add, which starts a replacement if this ad was taken for a
                // show.
                ensureRewardAdPool(activity, adId);
            }

            @Override
            public void onRewardVideoAdLoadError(MMAdError adError) {
                handleRewardLoadFailed(activity, adId, generation, adError);
            }
        });
    }

    /**
     * Pooled load error. Stale errors are ignored. Failure is reported only when a show is waiting
     * and nothing is left to satisfy it: pool empty, no loads in flight, nothing on screen. Then
     * up to two immediate reloads run before giving up.
     */
    private static void handleRewardLoadFailed(UnityPlayerActivity activity, String adId, int generation, MMAdError adError) {
        if (!sUseRewardVideoPool) {
            handleRewardLoadFailed(adId, adError);
            return;
        }
        final boolean notifyFailure;
        final boolean retryNow;
        synchronized (sRewardLock) {
            if (generation != sRewardGeneration || !TextUtils.equals(adId, sRewardAdId)) {
                return;
            }
            if (sRewardLoadingCount > 0) {
                sRewardLoadingCount--;
            }
            // Example: one waiting show, one load in flight. Fail 1 retries with count 1, fail 2
            // retries with count 2, fail 3 clears the waiting flag and sends the failure. Without
            // a waiting show, errors are not retried.
            notifyFailure = sRewardVideoAdPool.isEmpty()
                    && sRewardLoadingCount == 0
                    && sRewardShowOnReady
                    && !sRewardShowing;
            retryNow = notifyFailure && sRewardPreloadRetryCount < REWARD_PRELOAD_RETRY_LIMIT;
            if (retryNow) {
                sRewardPreloadRetryCount++;
                // Reserves the slot for the retry load started below.
                sRewardLoadingCount++;
            } else if (notifyFailure) {
                sRewardShowOnReady = false;
            }
        }
        if (retryNow) {
            Log.w(TAG, "激励视频预加载失败，立即重试：" + formatAdError(adError));
            // The toast appears at most once until the flag is cleared, however many retries fail.
            showRewardLoadErrorToastOnce(activity);
            if (activity != null && !isActivityUnavailable(activity)) {
                startRewardAdLoad(activity, adId, generation);
                return;
            }
        } else {
            Log.w(TAG, "激励视频广告加载失败：" + formatAdError(adError));
            showRewardLoadErrorToastOnce(activity);
        }
        // No result is sent while a retry is pending, so the game gets one answer per request.
        if (notifyFailure && !retryNow) {
            dispatchRewardFailureIfPending("激励视频广告加载失败：" + formatAdError(adError));
        }
    }

    /**
     * Ends a pooled show: clears show flags only if this ad is still the recorded one, always
     * destroys it, then refills the pool for the current id.
     */
    private static void finishRewardAdShow(UnityPlayerActivity activity, MMRewardVideoAd adObject, String logMessage) {
        if (!sUseRewardVideoPool) {
            return;
        }
        final String showAdId;
        synchronized (sRewardLock) {
            // A callback from an ad that is no longer the recorded one leaves a newer show's flags
            // alone.
            if (adObject == sRewardShowingAd) {
                sRewardShowingAd = null;
                sRewardShowing = false;
                sRewardShowOnReady = false;
                sRewardVerified = false;
            }
            showAdId = sRewardAdId;
        }
        destroyRewardVideoAd(adObject);
        if (!TextUtils.isEmpty(logMessage)) {
            Log.i(TAG, logMessage);
        }
        if (activity != null && !isActivityUnavailable(activity) && !TextUtils.isEmpty(showAdId)) {
            ensureRewardAdPool(activity, showAdId);
        }
    }

    /**
     * Null or empty lists are a no-op; each destroy failure is logged without stopping the rest.
     */
    private static void destroyRewardVideoAds(List<MMRewardVideoAd> adList) {
        if (adList == null || adList.isEmpty()) {
            return;
        }
        for (MMRewardVideoAd rewardVideoAd : adList) {
            destroyRewardVideoAd(rewardVideoAd);
        }
    }

    /**
     * Destroy errors are logged and swallowed so cleanup paths continue.
     */
    private static void destroyRewardVideoAd(MMRewardVideoAd adObject) {
        if (adObject == null) {
            return;
        }
        try {
            adObject.destroy();
        } catch (Exception e) {
            Log.w(TAG, "激励视频广告销毁失败", e);
        }
    }

    /**
     * Shows a reward ad and wires its callbacks. The first block serves the single-ad path; the
     * rest is the pooled path. A valid reward sends success; a close without one, an error or a
     * show exception sends failure, and the pending flag keeps it to one result.
     */
    private static void showRewardAd(UnityPlayerActivity activity, String adId, MMRewardVideoAd adObject) {
        if (!sUseRewardVideoPool) {
        if (activity == null || isActivityUnavailable(activity) || adObject == null) {
            dispatchRewardFailureIfPending("激励视频广告展示失败：当前页面不可用");
            resetRewardState("激励视频广告状态已重置");
            return;
        }
        synchronized (sRewardLock) {
            if (!TextUtils.equals(adId, sRewardAdId)) {
                return;
            }
            sRewardLoading = false;
            sRewardReady = false;
            sRewardShowing = true;
            sRewardShowOnReady = false;
            sRewardVerified = false;
            sRewardCallbackPending = true;
        }

        adObject.setInteractionListener(new MMRewardVideoAd.RewardVideoAdInteractionListener() {
            @Override
            public void onAdShown(MMRewardVideoAd ad) {
                Log.i(TAG, "激励视频广告已展示");
            }

            @Override
            public void onAdClicked(MMRewardVideoAd ad) {
                Log.i(TAG, "激励视频广告已点击");
            }

            @Override
            public void onAdError(MMRewardVideoAd ad, MMAdError adError) {
                dispatchRewardFailureIfPending("激励视频广告展示失败：" + formatAdError(adError));
                resetRewardState("激励视频广告状态已重置");
            }

            @Override
            public void onAdVideoComplete(MMRewardVideoAd ad) {
                Log.i(TAG, "激励视频广告播放完成");
            }

            @Override
            public void onAdClosed(MMRewardVideoAd ad) {
                // After onAdReward succeeded, the verified flag stops a close from sending a
                // second, contradicting result.
                if (!isRewardVerified()) {
                    dispatchRewardFailureIfPending("激励视频广告未完成，未发放奖励");
                }
                resetRewardState("激励视频广告已关闭");
            }

            @Override
            public void onAdReward(MMRewardVideoAd ad, MMAdReward adReward) {
                if (adReward != null && adReward.isValid) {
                    dispatchRewardSuccess("激励视频奖励已发放");
                } else {
                    dispatchRewardFailureIfPending("激励视频奖励校验失败");
                }
            }

            @Override
            public void onAdVideoSkipped(MMRewardVideoAd ad) {
                Log.i(TAG, "激励视频广告被跳过");
            }
        });
        try {
            adObject.showAd(activity);
        } catch (Exception e) {
            Log.w(TAG, "激励视频广告展示异常", e);
            dispatchRewardFailureIfPending("激励视频广告展示异常：" + e.getMessage());
            resetRewardState("激励视频广告状态已重置");
        }
            return;
        }
        // An unusable page or null ad reports failure and releases the ad, which also refills the
        // pool.
        if (activity == null || isActivityUnavailable(activity) || adObject == null) {
            dispatchRewardFailureIfPending("激励视频广告展示失败：当前页面不可用");
            finishRewardAdShow(activity, adObject, "激励视频广告展示失败，已释放当前素材");
            return;
        }
        synchronized (sRewardLock) {
            // The id changed after this ad was taken, so it is destroyed instead of shown.
            if (!TextUtils.equals(adId, sRewardAdId)) {
                destroyRewardVideoAd(adObject);
                return;
            }
            sRewardShowing = true;
            sRewardShowOnReady = false;
            sRewardVerified = false;
            sRewardCallbackPending = true;
            // Recorded so finishRewardAdShow and resetRewardState know which ad is on screen.
            sRewardShowingAd = adObject;
        }

        adObject.setInteractionListener(new MMRewardVideoAd.RewardVideoAdInteractionListener() {
            @Override
            public void onAdShown(MMRewardVideoAd ad) {
                Log.i(TAG, "显示激励");
            }

            @Override
            public void onAdClicked(MMRewardVideoAd ad) {
                Log.i(TAG, "点击激励");
            }

            @Override
            public void onAdError(MMRewardVideoAd ad, MMAdError adError) {
                dispatchRewardFailureIfPending("激励视频广告展示失败：" + formatAdError(adError));
                finishRewardAdShow(activity, ad, "激励视频广告展示失败，已释放当前素材");
            }

            @Override
            public void onAdVideoComplete(MMRewardVideoAd ad) {
                Log.i(TAG, "激励视频广告播放完成");
            }

            @Override
            public void onAdClosed(MMRewardVideoAd ad) {
                // Order of callbacks decides the result: reward then close sends success only;
                // close without a valid reward sends failure.
                if (!isRewardVerified()) {
                    dispatchRewardFailureIfPending("激励视频广告未完成，未发放奖励");
                }
                finishRewardAdShow(activity, ad, "激励视频广告已关闭，开始补齐预加载池");
            }

            @Override
            public void onAdReward(MMRewardVideoAd ad, MMAdReward adReward) {
                if (adReward != null && adReward.isValid) {
                    dispatchRewardSuccess("激励视频奖励已发放");
                } else {
                    dispatchRewardFailureIfPending("激励视频奖励校验失败");
                }
            }

            @Override
            public void onAdVideoSkipped(MMRewardVideoAd ad) {
                Log.i(TAG, "激励视频广告被跳过");
            }
        });
        try {
            adObject.showAd(activity);
        } catch (Exception e) {
            Log.w(TAG, "激励视频广告展示异常", e);
            dispatchRewardFailureIfPending("激励视频广告展示异常：" + e.getMessage());
            finishRewardAdShow(activity, adObject, "激励视频广告展示异常，已释放当前素材");
        }
    }

    /**
     * Single-ad load error: ignored if the id changed, otherwise reports failure, toasts and
     * resets. The reset clears the toast flag, so this path toasts on every failure.
     */
    private static void handleRewardLoadFailed(String adId, MMAdError adError) {
        synchronized (sRewardLock) {
            if (!TextUtils.equals(adId, sRewardAdId)) {
                return;
            }
        }
        dispatchRewardFailureIfPending("激励视频广告加载失败：" + formatAdError(adError));
        showRewardLoadErrorToastOnce(getHostActivity());
        resetRewardState("激励视频广告加载失败，状态已重置");
    }

    private static void showRewardLoadErrorToastOnce(UnityPlayerActivity activity) {
        synchronized (sRewardLock) {
            if (sRewardLoadErrorToastShown) {
                return;
            }
            sRewardLoadErrorToastShown = true;
        }
        showRewardToast(activity, MSG_REWARD_LOADING);
    }

    /**
     * Posted to the UI thread because it is reached from SDK callbacks and from retry logic.
     */
    private static void showRewardToast(UnityPlayerActivity activity, String message) {
        if (activity == null || isActivityUnavailable(activity) || TextUtils.isEmpty(message)) {
            return;
        }
        activity.runOnUiThread(() -> Toast.makeText(activity, message, Toast.LENGTH_SHORT).show());
    }

    /**
     * Pooled reset destroys the on-screen ad and every pooled ad, clears the id so the next
     * request counts as a switch, and bumps the generation so loads in flight destroy their ads on
     * arrival. Any owed result is dropped without notifying the game.
     */
    private static void resetRewardState(String logMessage) {
        if (sUseRewardVideoPool) {
            List<MMRewardVideoAd> rewardAdsToDestroy = new ArrayList<>();
            synchronized (sRewardLock) {
                if (sRewardShowingAd != null) {
                    rewardAdsToDestroy.add(sRewardShowingAd);
                }
                rewardAdsToDestroy.addAll(sRewardVideoAdPool);
                sRewardShowingAd = null;
                sRewardVideoAdPool.clear();
                sRewardAdId = null;
                sRewardGeneration++;
                sRewardLoadingCount = 0;
                sRewardPreloadRetryCount = 0;
                sRewardLoadErrorToastShown = false;
                sRewardLoading = false;
                sRewardReady = false;
                sRewardLoader = null;
                sRewardVideoAd = null;
                sRewardShowing = false;
                sRewardShowOnReady = false;
                sRewardVerified = false;
                sRewardCallbackPending = false;
            }
            destroyRewardVideoAds(rewardAdsToDestroy);
            if (!TextUtils.isEmpty(logMessage)) {
                Log.i(TAG, logMessage);
            }
            return;
        }
        // Single-ad reset: takes the cached ad under the lock and destroys it outside.
        final MMRewardVideoAd adObject;
        synchronized (sRewardLock) {
            adObject = sRewardVideoAd;
            sRewardLoader = null;
            sRewardVideoAd = null;
            sRewardAdId = null;
            sRewardLoading = false;
            sRewardReady = false;
            sRewardShowing = false;
            sRewardShowOnReady = false;
            sRewardVerified = false;
            sRewardCallbackPending = false;
            sRewardLoadErrorToastShown = false;
        }
        if (adObject != null) {
            try {
                adObject.destroy();
            } catch (Exception e) {
                Log.w(TAG, "激励视频广告销毁失败", e);
            }
        }
        if (!TextUtils.isEmpty(logMessage)) {
            Log.i(TAG, logMessage);
        }
    }

    /**
     * Marks the reward verified even when no result is owed, so a later close still does not
     * report failure.
     */
    private static void dispatchRewardSuccess(String message) {
        final boolean shouldNotify;
        synchronized (sRewardLock) {
            sRewardVerified = true;
            shouldNotify = sRewardCallbackPending;
            sRewardCallbackPending = false;
        }
        if (shouldNotify) {
            SdkTool.notifyRewardResult(true, message);
        }
    }

    /**
     * Sends failure only if a result is still owed, and clears verified so no later success is
     * assumed.
     */
    private static void dispatchRewardFailureIfPending(String message) {
        final boolean shouldNotify;
        synchronized (sRewardLock) {
            shouldNotify = sRewardCallbackPending;
            sRewardVerified = false;
            sRewardCallbackPending = false;
        }
        if (shouldNotify) {
            SdkTool.notifyRewardResult(false, message);
        }
    }

    private static boolean isRewardVerified() {
        synchronized (sRewardLock) {
            return sRewardVerified;
        }
    }

    /**
     * Shows a loaded interstitial. An unusable page or null ad goes down the failure path, which
     * may fall back to native. A close may start the shared cooldown, switches the next flow call
     * to native, resets state and brings the banner back.
     */
    private static void showInterstitialAd(UnityPlayerActivity activity, String adId, MMFullScreenInterstitialAd adObject) {
        if (activity == null || isActivityUnavailable(activity) || adObject == null) {
            handleInterstitialFailure(activity, adId, "插屏广告展示失败，已切换其他广告");
            return;
        }
        synchronized (sInterstitialLock) {
            // State was reset or moved to another id since the load, so this ad is not shown.
            if (!TextUtils.equals(adId, sInterstitialAdId)) {
                return;
            }
            sInterstitialLoading = false;
            sInterstitialReady = false;
            sInterstitialShowing = true;
            sInterstitialShowOnReady = false;
        }

        adObject.setInteractionListener(new MMFullScreenInterstitialAd.FullScreenInterstitialAdInteractionListener() {
            @Override
            public void onAdShown(MMFullScreenInterstitialAd ad) {
                Log.i(TAG, "插屏广告已展示");
                // Hidden again in case a banner reached the screen between the request and the
                // show.
                suppressBannerForOverlay();
            }

            @Override
            public void onAdClicked(MMFullScreenInterstitialAd ad) {
                Log.i(TAG, "插屏广告已点击");
            }

            @Override
            public void onAdVideoComplete(MMFullScreenInterstitialAd ad) {
                Log.i(TAG, "插屏广告播放完成");
            }

            @Override
            public void onAdClosed(MMFullScreenInterstitialAd ad) {
                final boolean shouldRecordCooldown;
                synchronized (sInterstitialLock) {
                    // Cooldown only for a non-wuchu ad that is still current and marked showing.
                    shouldRecordCooldown = !sInterstitialWuchu
                            && TextUtils.equals(adId, sInterstitialAdId)
                            && sInterstitialShowing;
                }
                if (shouldRecordCooldown) {
                    recordNativeInterstitialCloseTime();
                }
                markNextFlowUseNative(true);
                // Reset comes before the banner resume so the banner request does not run while
                // the old interstitial state is still set.
                resetInterstitialState("插屏广告已关闭");
                resumeBannerAfterOverlay();
            }

            @Override
            public void onAdVideoSkipped(MMFullScreenInterstitialAd ad) {
                Log.i(TAG, "插屏广告被跳过");
            }

            @Override
            public void onAdRenderFail(MMFullScreenInterstitialAd ad, int code, String message) {
                // Render failure takes the same path as a load failure, including the native
                // fallback.
                handleInterstitialFailure(activity, adId, "插屏广告渲染失败：code=" + code + ", msg=" + message);
            }
        });
        try {
            adObject.showAd(activity);
        } catch (Exception e) {
            Log.w(TAG, "插屏广告展示异常", e);
            handleInterstitialFailure(activity, adId, "插屏广告展示异常：" + e.getMessage());
        }
    }

    /**
     * Ignores errors from loads whose id is no longer current.
     */
    private static void handleInterstitialLoadFailed(UnityPlayerActivity activity, String adId, MMAdError adError) {
        synchronized (sInterstitialLock) {
            if (!TextUtils.equals(adId, sInterstitialAdId)) {
                return;
            }
        }
        handleInterstitialFailure(activity, adId, "插屏广告加载失败：" + formatAdError(adError));
    }

    /**
     * Reads fallback and wuchu before the reset clears them, then tries the native fallback or,
     * without one, brings the banner back.
     */
    private static void handleInterstitialFailure(UnityPlayerActivity activity, String adId, String message) {
        final String fallbackNativeAdId;
        final boolean wuchu;
        synchronized (sInterstitialLock) {
            if (!TextUtils.equals(adId, sInterstitialAdId)) {
                return;
            }
            fallbackNativeAdId = sInterstitialFallbackNativeAdId;
            wuchu = sInterstitialWuchu;
        }
        // Every failure makes the next flow call pick native.
        markNextFlowUseNative(true);
        resetInterstitialState(message);
        if (!TextUtils.isEmpty(fallbackNativeAdId) && activity != null && !isActivityUnavailable(activity)) {
            requestNativeAd(activity, fallbackNativeAdId, null, wuchu);
        } else {
            resumeBannerAfterOverlay();
        }
    }

    /**
     * Shows a loaded banner. The show callback rechecks generation, id and position, and hides the
     * banner again if an overlay appeared in the meantime; a dismiss counts as a user close.
     */
    private static void showBannerAd(String adId, String position, int bannerGeneration, MMBannerAd adObject) {
        if (adObject == null) {
            // A null ad is treated as a load failure with a locally built error.
            handleBannerLoadFailed(adId, bannerGeneration, new MMAdError(-2000, "", "Banner广告为空"));
            return;
        }
        adObject.show(new MMBannerAd.AdBannerActionListener() {
            @Override
            public void onAdShow() {
                final boolean hideBannerForOverlay;
                synchronized (sBannerLock) {
                    if (bannerGeneration != sBannerGeneration
                            || !TextUtils.equals(adId, sBannerAdId)
                            || !TextUtils.equals(position, sBannerPosition)) {
                        return;
                    }
                    hideBannerForOverlay = sBannerBlockedByOverlay;
                    if (hideBannerForOverlay) {
                        if (!sBannerSuppressedByOverlay && !TextUtils.isEmpty(sBannerAdId)) {
                            sBannerSuppressedAdId = sBannerAdId;
                            sBannerSuppressedPosition = sBannerPosition;
                            sBannerSuppressedWuchu = sBannerWuchu;
                            sBannerSuppressedByOverlay = true;
                        }
                    } else {
                        sBannerLoading = false;
                        sBannerVisible = true;
                    }
                }
                if (hideBannerForOverlay) {
                    hideBannerAd(false, "插屏/原生广告展示中，取消Banner展示");
                    return;
                }
                // Read outside the lock; hideBannerAd sets it to null, which this null check
                // handles.
                if (sBannerContainer != null) {
                    sBannerContainer.setVisibility(View.VISIBLE);
                    sBannerContainer.bringToFront();
                }
                Log.i(TAG, "Banner广告已展示");
            }

            @Override
            public void onAdClicked() {
                Log.i(TAG, "Banner广告已点击");
            }

            @Override
            public void onAdDismissed() {
                // userClosed true: starts the banner cooldown when the banner was visible and not
                // wuchu.
                hideBannerAd(true, "横幅广告已关闭");
            }

            @Override
            public void onAdRenderFail(int code, String message) {
                Log.w(TAG, "Banner广告渲染失败：code=" + code + ", msg=" + message);
                // Render failure removes the banner with no cooldown and no retry.
                hideBannerAd(false, null);
            }
        });
    }

    /**
     * Only the current banner load may remove the banner; failures are not retried.
     */
    private static void handleBannerLoadFailed(String adId, int generation, MMAdError adError) {
        synchronized (sBannerLock) {
            if (generation != sBannerGeneration || !TextUtils.equals(adId, sBannerAdId)) {
                return;
            }
        }
        Log.w(TAG, "Banner广告加载失败：" + formatAdError(adError));
        hideBannerAd(false, null);
    }

    /**
     * Takes the cached interstitial under the lock and destroys it outside, after clearing id,
     * flags, fallback and wuchu.
     */
    private static void resetInterstitialState(String logMessage) {
        if (!shouldUseNewAdsFlow()) {
            synchronized (sInterstitialLock) {
            }
            if (!TextUtils.isEmpty(logMessage)) {
                Log.i(TAG, logMessage);
            }
            return;
        }
        final MMFullScreenInterstitialAd adObject;
        synchronized (sInterstitialLock) {
            adObject = sInterstitialAd;
            sInterstitialLoader = null;
            sInterstitialAd = null;
            sInterstitialAdId = null;
            sInterstitialLoading = false;
            sInterstitialReady = false;
            sInterstitialShowing = false;
            sInterstitialShowOnReady = false;
            sInterstitialFallbackNativeAdId = null;
            sInterstitialWuchu = false;
        }
        if (adObject != null) {
            try {
                adObject.onDestroy();
            } catch (Exception e) {
                Log.w(TAG, "插屏广告销毁失败", e);
            }
        }
        if (!TextUtils.isEmpty(logMessage)) {
            Log.i(TAG, logMessage);
        }
    }

    /**
     * Removes the banner, destroys the ad and clears state. Cooldown is recorded only for a user
     * close of a visible non-wuchu banner. The generation bump makes callbacks of the removed
     * banner stale. Saved overlay resume data is left untouched.
     */
    private static void hideBannerAd(boolean userClosed, String logMessage) {
        final MMBannerAd adObject;
        final FrameLayout container;
        synchronized (sBannerLock) {
            adObject = sBannerAd;
            container = sBannerContainer;
            if (userClosed && sBannerVisible && !sBannerWuchu) {
                sBannerLastCloseTimeMs = System.currentTimeMillis();
            }
            sBannerLoader = null;
            sBannerAd = null;
            sBannerAdId = null;
            sBannerView = null;
            sBannerContainer = null;
            sBannerLoading = false;
            sBannerVisible = false;
            sBannerPosition = BANNER_POSITION_BOTTOM;
            sBannerWuchu = false;
            sBannerGeneration++;
        }
        if (adObject != null) {
            try {
                adObject.destroy();
            } catch (Exception e) {
                Log.w(TAG, "Banner广告销毁失败", e);
            }
        }
        if (container != null) {
            // Children are removed before the container is detached from the content root.
            container.removeAllViews();
            removeViewFromParent(container);
        }
        if (!TextUtils.isEmpty(logMessage)) {
            Log.i(TAG, logMessage);
        }
    }

    /**
     * Saves the newest banner request while an overlay is up, replacing any request saved earlier,
     * and returns true so the caller skips loading.
     */
    private static boolean deferBannerForOverlay(AdStateRequest request) {
        if (request == null || TextUtils.isEmpty(request.adId)) {
            return false;
        }
        synchronized (sBannerLock) {
            if (!sBannerBlockedByOverlay) {
                return false;
            }
            sBannerSuppressedByOverlay = true;
            sBannerSuppressedAdId = request.adId;
            sBannerSuppressedPosition = request.position;
            sBannerSuppressedWuchu = request.wuchu;
        }
        Log.i(TAG, "插屏/原生广告展示中，延迟Banner广告请求");
        return true;
    }

    /**
     * Clears only the saved request; the overlay block stays, so new banner requests are still
     * deferred until the overlay ends.
     */
    private static void cancelBannerResumeForOverlay() {
        synchronized (sBannerLock) {
            sBannerSuppressedByOverlay = false;
            sBannerSuppressedAdId = null;
            sBannerSuppressedPosition = null;
            sBannerSuppressedWuchu = false;
        }
    }

    /**
     * Marks an overlay as up even when no banner exists, so banner requests arriving later are
     * deferred. An existing banner is saved only if nothing is saved yet, then hidden without
     * cooldown.
     */
    private static void suppressBannerForOverlay() {
        final boolean hasBanner;
        synchronized (sBannerLock) {
            sBannerBlockedByOverlay = true;
            // A banner counts if it has an id and is visible, loading, loaded or has a container.
            hasBanner = !TextUtils.isEmpty(sBannerAdId)
                    && (sBannerVisible || sBannerLoading || sBannerAd != null || sBannerContainer != null);
            if (hasBanner && !sBannerSuppressedByOverlay) {
                sBannerSuppressedAdId = sBannerAdId;
                sBannerSuppressedPosition = sBannerPosition;
                sBannerSuppressedWuchu = sBannerWuchu;
                sBannerSuppressedByOverlay = true;
            }
        }
        if (hasBanner) {
            hideBannerAd(false, "插屏/原生广告展示，临时隐藏Banner");
        }
    }

    /**
     * Clears the overlay block and saved data in one step, then, if a banner was saved, requests
     * it again on the UI thread; requestBannerAd still applies the banner cooldown.
     */
    private static void resumeBannerAfterOverlay() {
        final boolean shouldResume;
        final String adId;
        final String position;
        final boolean wuchu;
        synchronized (sBannerLock) {
            shouldResume = sBannerSuppressedByOverlay;
            adId = sBannerSuppressedAdId;
            position = sBannerSuppressedPosition;
            wuchu = sBannerSuppressedWuchu;
            sBannerBlockedByOverlay = false;
            sBannerSuppressedByOverlay = false;
            sBannerSuppressedAdId = null;
            sBannerSuppressedPosition = null;
            sBannerSuppressedWuchu = false;
        }
        if (!shouldResume) {
            return;
        }
        UnityPlayerActivity activity = UnityPlayerActivity.getCurrentActivity();
        if (activity == null || isActivityUnavailable(activity) || TextUtils.isEmpty(adId)) {
            return;
        }
        AdStateRequest request = new AdStateRequest();
        request.isShow = true;
        request.adId = adId;
        // Saved position may be null when the banner was saved from a deferred request; bottom is
        // used then.
        request.position = TextUtils.isEmpty(position) ? BANNER_POSITION_BOTTOM : position;
        request.wuchu = wuchu;
        activity.runOnUiThread(() -> requestBannerAd(activity, request));
    }

    /**
     * Makes the overlay visible if it still belongs to this id, then shows the template ad into
     * the card. Show errors and exceptions clear the overlay and fall back to the interstitial id
     * if one was set, otherwise bring the banner back.
     */
    private static void showNativeTemplateAd(UnityPlayerActivity activity, String adId, MMTemplateAd adObject) {
        if (activity == null || isActivityUnavailable(activity) || adObject == null) {
            // No fallback is tried here; the overlay is cleared and the banner resumed.
            clearNativeOverlay(false, "原生广告展示失败，状态已重置");
            resumeBannerAfterOverlay();
            return;
        }
        try {
            showNativeOverlayIfCurrent(adId);
            adObject.showAd(new MMTemplateAd.TemplateAdInteractionListener() {
                @Override
                public void onError(final MMAdError adError) {
                    String fallbackInterstitialAdId;
                    boolean wuchu;
                    synchronized (sNativeLock) {
                        if (!TextUtils.equals(adId, sNativeAdId)) {
                            return;
                        }
                        fallbackInterstitialAdId = sNativeFallbackInterstitialAdId;
                        wuchu = sNativeWuchu;
                    }
                    clearNativeOverlay(false, "原生广告展示失败：" + formatAdError(adError));
                    if (!TextUtils.isEmpty(fallbackInterstitialAdId)) {
                        requestInterstitialAd(activity, fallbackInterstitialAdId, null, wuchu);
                    } else {
                        resumeBannerAfterOverlay();
                    }
                }

                @Override
                public void onAdShow() {
                    synchronized (sNativeLock) {
                        if (!TextUtils.equals(adId, sNativeAdId)) {
                            return;
                        }
                        sNativeLoading = false;
                        sNativeShowing = true;
                    }
                    if (sNativeOverlay != null) {
                        sNativeOverlay.setVisibility(View.VISIBLE);
                        sNativeOverlay.bringToFront();
                    }
                    // A shown native ad makes the next flow call pick an interstitial.
                    markNextFlowUseNative(false);
                    Log.i(TAG, "原生广告已展示");
                    suppressBannerForOverlay();
                }

                @Override
                public void onAdClicked() {
                    Log.i(TAG, "原生广告已点击");
                }

                @Override
                public void onAdDismissed() {
                    // userClosed true: clearNativeOverlay starts the shared cooldown if the ad was
                    // shown and not wuchu.
                    clearNativeOverlay(true, "原生广告已关闭");
                    resumeBannerAfterOverlay();
                }
            });
        } catch (Exception e) {
            Log.w(TAG, "原生广告展示异常", e);
            String fallbackInterstitialAdId;
            boolean wuchu;
            // The fallback is read without an id check, unlike onError, because the exception
            // comes from this same call.
            synchronized (sNativeLock) {
                fallbackInterstitialAdId = sNativeFallbackInterstitialAdId;
                wuchu = sNativeWuchu;
            }
            clearNativeOverlay(false, "原生广告展示异常：" + e.getMessage());
            if (!TextUtils.isEmpty(fallbackInterstitialAdId)) {
                requestInterstitialAd(activity, fallbackInterstitialAdId, null, wuchu);
            } else {
                resumeBannerAfterOverlay();
            }
        }
    }

    /**
     * Only the overlay of the current native id is shown; a replaced request's overlay is left as
     * it is.
     */
    private static void showNativeOverlayIfCurrent(String adId) {
        final FrameLayout overlay;
        synchronized (sNativeLock) {
            if (!TextUtils.equals(adId, sNativeAdId)) {
                return;
            }
            overlay = sNativeOverlay;
        }
        if (overlay != null) {
            overlay.setVisibility(View.VISIBLE);
            overlay.bringToFront();
        }
    }

    /**
     * Ignores errors for ids no longer current; otherwise clears the overlay and tries the
     * interstitial fallback when the page is still usable.
     */
    private static void handleNativeLoadFailed(UnityPlayerActivity activity, String adId, MMAdError adError) {
        final String fallbackInterstitialAdId;
        final boolean wuchu;
        synchronized (sNativeLock) {
            if (!TextUtils.equals(adId, sNativeAdId)) {
                return;
            }
            fallbackInterstitialAdId = sNativeFallbackInterstitialAdId;
            wuchu = sNativeWuchu;
        }
        clearNativeOverlay(false, "原生广告加载失败：" + formatAdError(adError));
        if (!TextUtils.isEmpty(fallbackInterstitialAdId) && activity != null && !isActivityUnavailable(activity)) {
            requestInterstitialAd(activity, fallbackInterstitialAdId, null, wuchu);
        } else {
            resumeBannerAfterOverlay();
        }
    }

    /**
     * Tears down the native overlay and state. Cooldown is recorded only when the user closed an
     * ad that had been shown and was not wuchu; the close button before the ad shows records none.
     */
    private static void clearNativeOverlay(boolean userClosed, String logMessage) {
        final MMTemplateAd adObject;
        final FrameLayout overlay;
        final boolean recordCooldown;
        synchronized (sNativeLock) {
            adObject = sNativeTemplateAd;
            overlay = sNativeOverlay;
            // Decided under the lock before the flags are cleared below.
            recordCooldown = userClosed && sNativeShowing && !sNativeWuchu;
            sNativeTemplateLoader = null;
            sNativeTemplateAd = null;
            sNativeAdId = null;
            sNativeFallbackInterstitialAdId = null;
            sNativeOverlay = null;
            sNativeLoading = false;
            sNativeShowing = false;
            sNativeWuchu = false;
        }
        if (recordCooldown) {
            recordNativeInterstitialCloseTime();
        }
        if (adObject != null) {
            try {
                adObject.destroy();
            } catch (Exception e) {
                Log.w(TAG, "原生广告销毁失败", e);
            }
        }
        if (overlay != null) {
            overlay.removeAllViews();
            removeViewFromParent(overlay);
        }
        if (!TextUtils.isEmpty(logMessage)) {
            Log.i(TAG, logMessage);
        }
    }

    /**
     * Returns null when the content view is missing or not a FrameLayout; callers treat null as a
     * failed request.
     */
    private static FrameLayout getContentRoot(Activity activity) {
        View root = activity.findViewById(android.R.id.content);
        return root instanceof FrameLayout ? (FrameLayout) root : null;
    }

    /**
     * Wrap-content container, centered horizontally at the top or bottom, with 8 dp left, right
     * and top margins, no bottom margin and at least 50 dp tall.
     */
    private static FrameLayout createBannerContainer(Context context, String position) {
        FrameLayout container = new FrameLayout(context);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        layoutParams.gravity = TextUtils.equals(BANNER_POSITION_TOP, position)
                ? Gravity.CENTER_HORIZONTAL | Gravity.TOP
                : Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        int margin = dpToPx(context, 8);
        layoutParams.leftMargin = margin;
        layoutParams.rightMargin = margin;
        layoutParams.topMargin = margin;
        layoutParams.bottomMargin = 0;
        container.setLayoutParams(layoutParams);
        container.setMinimumHeight(dpToPx(context, 50));
        container.setClipToPadding(false);
        container.setBackgroundColor(Color.TRANSPARENT);
        return container;
    }

    private static FrameLayout createNativeOverlay(Context context) {
        FrameLayout overlay = new FrameLayout(context);
        overlay.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));
        // Full-screen dimmed backdrop; it stays invisible until the ad is shown.
        overlay.setBackgroundColor(0x66000000);
        overlay.setVisibility(View.INVISIBLE);
        return overlay;
    }

    /**
     * White ad slot at least 240 dp tall, into which the SDK renders the template.
     */
    private static FrameLayout createNativeAdContainer(Context context) {
        FrameLayout adContainer = new FrameLayout(context);
        adContainer.setBackgroundColor(Color.WHITE);
        adContainer.setMinimumHeight(dpToPx(context, 240));
        return adContainer;
    }

    /**
     * Example: root 1080 px wide at density 3 gives 360 dp; min(432, 360) - 32 - 24 = 304 dp. At
     * 1600 px and density 2, 800 dp is capped to 432, giving 376 dp. The root width is used when
     * laid out, otherwise the screen width.
     */
    private static int getNativeAdWidthDp(Activity activity) {
        FrameLayout contentRoot = getContentRoot(activity);
        float density = activity.getResources().getDisplayMetrics().density;
        int widthPx = contentRoot != null && contentRoot.getWidth() > 0
                ? contentRoot.getWidth()
                : activity.getResources().getDisplayMetrics().widthPixels;
        return Math.max(1, Math.min(NATIVE_PAGE_WIDTH_DP, (int) (widthPx / density)) - NATIVE_CARD_MARGIN_DP * 2 - NATIVE_CARD_PADDING_DP * 2);
    }

    /**
     * Builds a white rounded card holding a close row and the ad slot, sized to the ad width plus
     * padding on both sides and centered with the card margin on the left and right.
     */
    private static void attachNativeOverlay(FrameLayout overlay, FrameLayout adContainer, UnityPlayerActivity activity, int widthDp) {
        LinearLayout contentLayout = new LinearLayout(activity);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        int padding = dpToPx(activity, NATIVE_CARD_PADDING_DP);
        contentLayout.setPadding(padding, padding, padding, padding);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(dpToPx(activity, 12));
        contentLayout.setBackground(background);

        TextView closeButton = new TextView(activity);
        closeButton.setText("关闭");
        closeButton.setTextColor(Color.parseColor("#666666"));
        closeButton.setTextSize(14);
        closeButton.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        closeButton.setPadding(0, 0, 0, dpToPx(activity, 8));
        // Manual close counts as a user close, so it starts the cooldown only if the ad had been
        // shown.
        closeButton.setOnClickListener(view -> {
            clearNativeOverlay(true, "手动关闭原生广告");
            resumeBannerAfterOverlay();
        });
        LinearLayout.LayoutParams closeParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );

        LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        contentLayout.addView(closeButton, closeParams);
        contentLayout.addView(adContainer, contentParams);

        FrameLayout.LayoutParams cardParams = new FrameLayout.LayoutParams(
                dpToPx(activity, widthDp) + padding * 2,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        int margin = dpToPx(activity, NATIVE_CARD_MARGIN_DP);
        cardParams.leftMargin = margin;
        cardParams.rightMargin = margin;
        cardParams.gravity = Gravity.CENTER;
        overlay.addView(contentLayout, cardParams);
    }

    /**
     * Detaches a view from its ViewGroup parent; null views or parents that are not ViewGroups are
     * left alone.
     */
    private static void removeViewFromParent(View view) {
        if (view == null) {
            return;
        }
        ViewParent parent = view.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(view);
        }
    }

    /**
     * Rounded and never below 1 px; example: 8 dp at density 2.75 gives 22 px.
     */
    private static int dpToPx(Context context, int dp) {
        return Math.max(1, Math.round(dp * context.getResources().getDisplayMetrics().density));
    }

    /**
     * Example: errorCode 5, message "x", empty external code gives "code=5, msg=x"; a null error
     * gives a fixed unknown-error text.
     */
    private static String formatAdError(MMAdError adError) {
        if (adError == null) {
            return "未知错误";
        }
        StringBuilder builder = new StringBuilder();
        builder.append("code=").append(adError.errorCode);
        if (!TextUtils.isEmpty(adError.errorMessage)) {
            builder.append(", msg=").append(adError.errorMessage);
        }
        if (!TextUtils.isEmpty(adError.externalErrorCode)) {
            builder.append(", ext=").append(adError.externalErrorCode);
        }
        return builder.toString();
    }

    /**
     * Picks a duration from data, then vibrates once. Example: "250" gives 250 ms; "0", "-3" or
     * "abc" keep the default. API 26 and later use a one-shot VibrationEffect at default
     * amplitude, older systems the plain duration call.
     */
    private static String vibrate(String data, long defaultDurationMs, String actionName) {
        UnityPlayerActivity activity = getHostActivity();
        if (activity == null || isActivityUnavailable(activity)) {
            return SdkTool.buildResult(false, false, actionName + "失败：当前页面不可用");
        }

        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator == null) {
            Log.w(TAG, actionName + "失败：未获取到震动服务");
            return SdkTool.buildResult(false, false, actionName + "失败：设备不支持震动");
        }
        if (!vibrator.hasVibrator()) {
            Log.w(TAG, actionName + "失败：当前设备不支持震动");
            return SdkTool.buildResult(false, false, actionName + "失败：设备不支持震动");
        }

        long durationMs = defaultDurationMs;
        String decodedDurationMs = SdkTool.decodeParam(data);
        if (!TextUtils.isEmpty(decodedDurationMs)) {
            try {
                long parsedDurationMs = Long.parseLong(decodedDurationMs);
                if (parsedDurationMs > 0) {
                    durationMs = parsedDurationMs;
                } else {
                    Log.w(TAG, actionName + "时长无效，使用默认时长：" + decodedDurationMs);
                }
            } catch (NumberFormatException e) {
                // 时长参数异常时使用默认震动时长
                Log.w(TAG, actionName + "时长解析失败，使用默认时长：" + decodedDurationMs, e);
            }
        }

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(durationMs, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                vibrator.vibrate(durationMs);
            }
            Log.i(TAG, "已触发" + actionName + "，时长" + durationMs + "ms");
            return SdkTool.buildResult(true, false, "已触发" + actionName);
        } catch (Exception e) {
            Log.w(TAG, actionName + "失败", e);
            return SdkTool.buildResult(false, false, actionName + "失败：" + e.getMessage());
        }
    }

    /**
     * Banner requests default to Constant.BannerId.
     */
    private static AdStateRequest parseAdStateRequest(String data) {
        return parseAdStateRequest(data, Constant.BannerId);
    }

    /**
     * Starts from defaults: shown, bottom, the given id, wuchu and preloadOnly false. Empty data
     * or decoded text that does not start with "{" keeps all defaults; invalid JSON keeps whatever
     * was set before the error. No id is read from the JSON.
     */
    private static AdStateRequest parseAdStateRequest(String data, String defaultAdId) {
        AdStateRequest request = new AdStateRequest();
        request.isShow = true;
        request.position = BANNER_POSITION_BOTTOM;
        request.adId = defaultAdId;
        request.wuchu = false;
        request.preloadOnly = false;
        if (TextUtils.isEmpty(data)) {
            return request;
        }
        String decodedData = SdkTool.decodeParam(data);
        if (!decodedData.startsWith("{")) {
            return request;
        }
        try {
            JSONObject jsonObject = new JSONObject(decodedData);
            request.isShow = jsonObject.optBoolean("isShowBanner", true);
            request.position = normalizeBannerPosition(jsonObject.optString("bannerPosition"));
            request.wuchu = jsonObject.optBoolean("wuchu", false);
            // preloadOnly wins when present; otherwise isPreload is used, and false if neither key
            // exists.
            request.preloadOnly = jsonObject.optBoolean("preloadOnly", jsonObject.optBoolean("isPreload", false));
        } catch (JSONException e) {
            Log.w(TAG, "广告参数解析失败，使用默认参数", e);
        }
        return request;
    }

    /**
     * wuchu swaps the orientation-based default for Constant.RewardId; preloadOnly is copied
     * through.
     */
    private static RewardRequest parseRewardRequest(String data) {
        AdStateRequest adStateRequest = parseAdStateRequest(data, getDefaultRewardAdId());
        RewardRequest request = new RewardRequest();
        request.adId = adStateRequest.wuchu ? Constant.RewardId : adStateRequest.adId;
        request.preloadOnly = adStateRequest.preloadOnly;
        return request;
    }

    private static String resolveNativeAdId(String data) {
        return resolveNativeAdId(parseAdStateRequest(data, Constant.NativeId));
    }

    /**
     * An empty id or one equal to the interstitial id is replaced by the native default, so the
     * flow never asks for a native ad with the interstitial id.
     */
    private static String resolveNativeAdId(AdStateRequest nativeRequest) {
        String nativeAdId = nativeRequest == null ? Constant.NativeId : nativeRequest.adId;
        if (TextUtils.isEmpty(nativeAdId) || TextUtils.equals(nativeAdId, Constant.InterstitialtId)) {
            return Constant.NativeId;
        }
        return nativeAdId;
    }

    /**
     * wuchu requests skip the banner cooldown; others get a message while it runs, null otherwise.
     */
    private static String getBannerRequestBlockMessage(boolean wuchu) {
        if (wuchu) {
            return null;
        }
        synchronized (sBannerLock) {
            long remainingMs = getRemainingCooldownMs(sBannerLastCloseTimeMs);
            if (remainingMs <= 0) {
                return null;
            }
            return buildCloseCooldownMessage("横幅", remainingMs);
        }
    }

    /**
     * Interstitial and native share one cooldown, so closing either blocks both kinds.
     */
    private static String getInterstitialRequestBlockMessage(boolean wuchu) {
        if (wuchu) {
            return null;
        }
        return getNativeInterstitialRequestBlockMessage();
    }

    private static String getNativeRequestBlockMessage(boolean wuchu) {
        if (wuchu) {
            return null;
        }
        return getNativeInterstitialRequestBlockMessage();
    }

    private static String getNativeInterstitialRequestBlockMessage() {
        synchronized (sNativeInterstitialCooldownLock) {
            long remainingMs = getRemainingCooldownMs(sNativeInterstitialLastCloseTimeMs);
            if (remainingMs <= 0) {
                return null;
            }
            return buildCloseCooldownMessage("插屏/原生", remainingMs);
        }
    }

    private static void recordNativeInterstitialCloseTime() {
        synchronized (sNativeInterstitialCooldownLock) {
            sNativeInterstitialLastCloseTimeMs = System.currentTimeMillis();
        }
    }

    /**
     * Accepts a request and stores its time, or refuses it within the 1 s window. A negative gap,
     * such as after a clock change, counts as accepted.
     */
    private static String checkRewardRequestFastClick() {
        synchronized (sRewardLock) {
            long nowMs = System.currentTimeMillis();
            long elapsedMs = nowMs - sRewardLastRequestTimeMs;
            if (elapsedMs >= 0 && elapsedMs < REWARD_CLICK_GUARD_MS) {
                return "激励视频广告点击过快，请稍后再试";
            }
            sRewardLastRequestTimeMs = nowMs;
            return null;
        }
    }

    /**
     * Example: closed 12,400 ms ago gives 30,000 - 12,400 = 17,600 ms left; a zero or negative
     * close time means no cooldown.
     */
    private static long getRemainingCooldownMs(long closeTimeMs) {
        if (closeTimeMs <= 0) {
            return 0;
        }
        return Math.max(0, AD_CLOSE_COOLDOWN_MS - (System.currentTimeMillis() - closeTimeMs));
    }

    private static String buildCloseCooldownMessage(String adType, long remainingMs) {
        // Rounds up, so 17,600 ms reads as 18 s and 1 ms as 1 s.
        long remainingSeconds = (remainingMs + 999) / 1000;
        return adType + "广告关闭后30秒内不得再次请求，剩余" + remainingSeconds + "秒";
    }

    /**
     * Example: " TOP " becomes top; null, empty or "left" become bottom.
     */
    private static String normalizeBannerPosition(String position) {
        if (position == null || !BANNER_POSITION_TOP.equalsIgnoreCase(position.trim())) {
            return BANNER_POSITION_BOTTOM;
        }
        return BANNER_POSITION_TOP;
    }

    private static String getDefaultRewardAdId() {
        return getDefaultRewardAdId(UnityPlayerActivity.getCurrentActivity());
    }

    /**
     * Outside debug builds this is Constant.RewardId; in debug the id follows the orientation, and
     * a null activity counts as portrait.
     */
    private static String getDefaultRewardAdId(Activity activity) {
        if (!Constant.DEBUG) {
            return Constant.RewardId;
        }
        boolean isLandscape = activity != null
                && activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        return isLandscape
                ? "REWARD_AD_ID_LANDSCAPE_PLACEHOLDER"
                : "REWARD_AD_ID_PORTRAIT_PLACEHOLDER";
    }

    private static boolean shouldUseNewAdsFlow() {
        return true;
    }

    /**
     * Parsed form of the data string shared by banner, native and interstitial requests; adId
     * always holds the default given to parseAdStateRequest.
     */
    private static final class AdStateRequest {
        private boolean isShow;
        private String adId;
        private String position;
        private boolean wuchu;
        private boolean preloadOnly;
    }

    /**
     * Reward request after parseRewardRequest has applied the wuchu id choice.
     */
    private static final class RewardRequest {
        private String adId;
        private boolean preloadOnly;
    }
}

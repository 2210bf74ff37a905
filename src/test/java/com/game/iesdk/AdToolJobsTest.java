/*
 * Runs each of AdTool's jobs end to end on a launched activity: SDK start and reward preload, a
 * shown reward, refilling the pool without showing, the interstitial and native rotation, the
 * native card, the banner, vibration, and cleanup on destroy. Results come from what AdTool
 * returns, from the Unity messages and SdkTool log lines that ShadowLog captured, and from the
 * views on the page. Mockito construction mocks count or replace SDK objects; with
 * CALLS_REAL_METHODS each counted loader still runs its real code.
 */
package com.game.iesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.CALLS_REAL_METHODS;
import static org.mockito.Mockito.mockConstruction;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.withSettings;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Vibrator;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayerActivity;
import com.xiaomi.ad.mediation.fullscreeninterstitial.MMFullScreenInterstitialAd;
import com.xiaomi.ad.mediation.rewardvideoad.MMAdRewardVideo;
import com.xiaomi.ad.mediation.rewardvideoad.MMRewardVideoAd;

import java.time.Duration;

import org.junit.Test;
import org.mockito.MockedConstruction;

/** One test a job, each from the start as the game runs it. */
public class AdToolJobsTest extends AdToolTestBase {

    @Test
    public void startInitializesTheSdkAndPreloadsTwoRewardAds() {
        // The construction mock has to be open before launch so that it counts the loaders built
        // by the preload at init; a count of two means the pool was filled to two.
        try (MockedConstruction<MMAdRewardVideo> loads =
                     mockConstruction(MMAdRewardVideo.class, withSettings().defaultAnswer(CALLS_REAL_METHODS))) {
            launch();
            assertSame(activity, UnityPlayerActivity.getCurrentActivity());
            assertTrue(SdkTool.sAdsInitialized);
            assertEquals(2, loads.constructed().size());
            assertTrue(logged("激励视频预加载成功，缓存数量：2"));
        }
    }

    @Test
    public void rewardVideoTellsTheGameItsReward() {
        launch();
        // The returned JSON only says the request was started. The reward itself reaches the game
        // through UnitySendMessage once the main looper runs.
        assertTrue(AdTool.LoadRewardAds("").contains("\"success\":true"));
        idle();
        assertEquals(1, rewardResults().size());
        assertTrue(rewardResults().get(0).startsWith("{\"success\":true,\"isReward\":true"));
    }

    @Test
    public void preloadFillsTheEmptiedPoolWithoutShowing() {
        launch();
        try (MockedConstruction<MMAdRewardVideo> loads =
                     mockConstruction(MMAdRewardVideo.class, withSettings().defaultAnswer(CALLS_REAL_METHODS))) {
            // Destroying the host empties the reward pool. On that empty pool,
            // preloadInterstitialAd starts two reward loads here, and nothing is shown.
            AdTool.onHostActivityDestroy();
            AdTool.preloadInterstitialAd(activity, "");
            idle();
            assertEquals(2, loads.constructed().size());
            AdTool.onHostActivityDestroy();
            // With isPreload true the call only refills the pool: it makes two more loads, for
            // four in all, and no reward message reaches the game, as the check after the block
            // shows.
            assertTrue(AdTool.LoadRewardAds("{\"isPreload\":true}").contains("已发起激励视频预加载"));
            idle();
            assertEquals(4, loads.constructed().size());
        }
        assertTrue(rewardResults().isEmpty());
    }

    @Test
    public void interstitialAndNativeTakeTurnsAfterTheSharedCooldown() {
        launch();
        // The rotation starts on the interstitial, which here is shown and closed by the time the
        // looper idles, as the log check confirms.
        assertTrue(AdTool.LoadInterstitialAds("").contains("已发起轮播插屏广告请求"));
        idle();
        assertTrue(logged("插屏广告已关闭"));
        // That close started the cooldown that interstitial and native ads share, so the next
        // request is refused with 30 seconds left.
        assertTrue(AdTool.LoadInterstitialAds("").contains("剩余30秒"));
        // Advancing 31 seconds clears the 30-second cooldown. The turn has passed to native, whose
        // card shows a close button.
        advance(Duration.ofSeconds(31));
        assertTrue(AdTool.LoadInterstitialAds("").contains("已发起轮播原生广告请求"));
        idle();
        assertNotNull(findText("关闭"));
    }

    @Test
    public void nativeCardShowsAndClosesWithItsButton() {
        launch();
        assertTrue(AdTool.LoadNativeAds("").contains("\"success\":true"));
        idle();
        assertNotNull(findText("广告"));
        tap("关闭");
        assertNull(findText("关闭"));
        assertNull(findText("广告"));
    }

    @Test
    public void bannerShowsAtTheTopAndHides() {
        launch();
        AdTool.ShowBanner("{\"isShowBanner\":true,\"bannerPosition\":\"top\"}");
        idle();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) ((FrameLayout) bannerPlaceholder().getParent()).getLayoutParams();
        // Only the vertical bits are compared, since the container's gravity may also carry
        // horizontal bits.
        assertEquals(Gravity.TOP, params.gravity & Gravity.VERTICAL_GRAVITY_MASK);
        AdTool.ShowBanner("{\"isShowBanner\":false}");
        idle();
        // After the hide no banner view is shown, so the lookup gives null.
        assertNull(bannerPlaceholder());
    }

    @Test
    public void vibrationTakesTheGivenOrDefaultDuration() {
        launch();
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        // The argument is a duration in milliseconds given as text, and 1200 is used as it is.
        assertTrue(AdTool.LongVibrate("1200").contains("\"success\":true"));
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(1200, shadowOf(vibrator).getMilliseconds());
        // Text that is not a number falls back to the short default of 15 ms, and a null falls
        // back to the long default of 400 ms.
        AdTool.ShortVibrate("abc");
        assertEquals(15, shadowOf(vibrator).getMilliseconds());
        AdTool.LongVibrate(null);
        assertEquals(400, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void hostDestroyDropsCachedRewardAndInterstitialAds() {
        // The mocked reward and interstitial ads never play, so they stay cached until the host is
        // destroyed. That destroy must call destroy on both pooled reward ads and onDestroy on the
        // interstitial.
        try (MockedConstruction<MMRewardVideoAd> rewardAds = mockConstruction(MMRewardVideoAd.class);
             MockedConstruction<MMFullScreenInterstitialAd> interstitials = mockConstruction(MMFullScreenInterstitialAd.class)) {
            launch();
            AdTool.LoadInterstitialAds("");
            idle();
            // Destroying through the controller runs the activity's onDestroy, which reaches
            // AdTool.onHostActivityDestroy.
            controller.pause().stop().destroy();
            assertEquals(2, rewardAds.constructed().size());
            for (MMRewardVideoAd ad : rewardAds.constructed()) {
                verify(ad).destroy();
            }
            verify(interstitials.constructed().get(0)).onDestroy();
        }
    }
}

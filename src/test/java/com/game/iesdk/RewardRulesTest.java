/*
 * Checks the rules of the reward flow. A show within a second of the last one, or while an ad is
 * up, is refused, and the refusal is sent to the game. A close pays only after a valid reward and
 * reports once. With the pool empty, a failing load is retried before the failure reaches the
 * game. A pooled ad shows with no wait. The mocked reward ads record the listener AdTool sets, so
 * the test decides when an ad rewards and when it closes.
 */
package com.game.iesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mockConstruction;

import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.rewardvideoad.MMAdReward;
import com.xiaomi.ad.mediation.rewardvideoad.MMAdRewardVideo;
import com.xiaomi.ad.mediation.rewardvideoad.MMRewardVideoAd;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.mockito.MockedConstruction;

public class RewardRulesTest extends AdToolTestBase {
    /**
     * Filled by each mocked ad when AdTool sets its interaction listener, and the latest ad and
     * listener replace the earlier ones.
     */
    private final AtomicReference<MMRewardVideoAd> shownAd = new AtomicReference<>();
    private final AtomicReference<MMRewardVideoAd.RewardVideoAdInteractionListener> shownListener = new AtomicReference<>();

    /** Reward ads that play only as far as the test's own callbacks take them. */
    private MockedConstruction<MMRewardVideoAd> rewardAdsDrivenByTheTest() {
        return mockConstruction(MMRewardVideoAd.class, (ad, context) -> doAnswer(call -> {
            shownAd.set(ad);
            shownListener.set(call.getArgument(0));
            return null;
        }).when(ad).setInteractionListener(any()));
    }

    private static MockedConstruction<MMAdRewardVideo> rewardLoadsThatFail() {
        return mockConstruction(MMAdRewardVideo.class, (loader, context) -> doAnswer(call -> {
            MMAdRewardVideo.RewardVideoAdListener listener = call.getArgument(1);
            later(() -> listener.onRewardVideoAdLoadError(new MMAdError(-1, "", "no fill")));
            return null;
        }).when(loader).load(any(), any()));
    }

    @Test
    public void aShowRequestWithinOneSecondOrWhileShowingIsRefused() {
        try (MockedConstruction<MMRewardVideoAd> ads = rewardAdsDrivenByTheTest()) {
            launch();
            // The pool holds mocked ads that never close on their own, so the first ad stays on
            // screen.
            assertTrue(AdTool.LoadRewardAds("").contains("\"success\":true"));
            // A second call in the same instant is refused as too fast, and that refusal is also
            // sent to the game.
            assertTrue(AdTool.LoadRewardAds("").contains("点击过快"));
            advance(Duration.ofSeconds(2));
            // Two seconds later the fast-click window has passed, but the first ad is still
            // showing.
            assertTrue(AdTool.LoadRewardAds("").contains("当前已有广告在展示"));
            List<String> results = rewardResults();
            assertEquals(2, results.size());
            assertTrue(results.get(0).contains("点击过快"));
            assertTrue(results.get(1).contains("当前已有广告在展示"));
        }
    }

    @Test
    public void aCloseWithoutAValidRewardFailsOnce() {
        try (MockedConstruction<MMRewardVideoAd> ads = rewardAdsDrivenByTheTest()) {
            launch();
            AdTool.LoadRewardAds("");
            // Closing without a reward fails. A second close of the same ad sends nothing more.
            shownListener.get().onAdClosed(shownAd.get());
            shownListener.get().onAdClosed(shownAd.get());
            assertEquals(1, rewardResults().size());
            assertTrue(rewardResults().get(0).contains("\"success\":false,\"isReward\":false,\"message\":\"激励视频广告未完成"));

            advance(Duration.ofSeconds(2));
            AdTool.LoadRewardAds("");
            // A plain new MMAdReward does not pass AdTool's check, so the close reports that the
            // reward check failed.
            shownListener.get().onAdReward(shownAd.get(), new MMAdReward());
            shownListener.get().onAdClosed(shownAd.get());
            assertEquals(2, rewardResults().size());
            assertTrue(rewardResults().get(1).contains("激励视频奖励校验失败"));
        }
    }

    @Test
    public void withAnEmptyPoolAFailedLoadIsRetriedTwiceThenReported() {
        try (MockedConstruction<MMAdRewardVideo> loads = rewardLoadsThatFail()) {
            launch();
            // The preload at launch already made two failing loads and, with no show pending, told
            // the game nothing.
            assertEquals(2, loads.constructed().size());
            assertTrue(rewardResults().isEmpty());
            AdTool.LoadRewardAds("");
            idle();
            // This single request adds four loads to the preload's two before its failure is
            // reported once, with the SDK's code and message.
            assertEquals(2 + 2 + 2, loads.constructed().size());
            assertEquals(1, rewardResults().size());
            assertTrue(rewardResults().get(0).contains("激励视频广告加载失败：code=-1, msg=no fill"));
        }
    }

    @Test
    public void aPooledAdShowsAtOnceAndOneLoadRefillsThePool() {
        // Launch fills the pool with preloaded ads before the mock opens.
        launch();
        // Loads that never answer: the reward can only come from an ad already pooled.
        try (MockedConstruction<MMAdRewardVideo> loads = mockConstruction(MMAdRewardVideo.class)) {
            AdTool.LoadRewardAds("");
            idle();
            // The single load refills the pool after an ad is taken from it; the ad that was shown
            // came from the pool and rewarded at once.
            assertEquals(1, loads.constructed().size());
            assertEquals(1, rewardResults().size());
            assertTrue(rewardResults().get(0).startsWith("{\"success\":true"));
        }
    }
}

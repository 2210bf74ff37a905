/*
 * Checks the rotation of interstitial and native ads. Each request serves the type whose turn it
 * is and falls back once to the other type if that load fails. A native ad that shows passes the
 * turn to the interstitial. A user's close blocks both types for 30 seconds, and the refusal
 * states the time left in whole seconds, rounded up. wuchu requests neither wait for that cooldown
 * nor start it. Failing loads answer later on the main looper rather than inside load.
 */
package com.game.iesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mockConstruction;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.fullscreeninterstitial.MMAdFullScreenInterstitial;
import com.xiaomi.ad.mediation.template.MMAdTemplate;

import java.time.Duration;

import org.junit.Test;
import org.mockito.MockedConstruction;

public class InterstitialNativeRulesTest extends AdToolTestBase {
    private static final String WUCHU = "{\"wuchu\":true}";

    /**
     * Every interstitial loader built while this is open fails its load on a later looper turn
     * with code -1.
     */
    private static MockedConstruction<MMAdFullScreenInterstitial> interstitialLoadsThatFail() {
        return mockConstruction(MMAdFullScreenInterstitial.class, (loader, context) -> doAnswer(call -> {
            MMAdFullScreenInterstitial.FullScreenInterstitialAdListener listener = call.getArgument(1);
            // Argument 1 of load is the listener, and the error is posted so AdTool receives it
            // asynchronously.
            later(() -> listener.onFullScreenInterstitialAdLoadError(new MMAdError(-1, "", "no fill")));
            return null;
        }).when(loader).load(any(), any()));
    }

    private static MockedConstruction<MMAdTemplate> nativeLoadsThatFail() {
        return mockConstruction(MMAdTemplate.class, (loader, context) -> doAnswer(call -> {
            MMAdTemplate.TemplateAdListener listener = call.getArgument(1);
            later(() -> listener.onTemplateAdLoadError(new MMAdError(-1, "", "no fill")));
            return null;
        }).when(loader).load(any(), any()));
    }

    @Test
    public void aFailedInterstitialFallsBackToTheNativeCard() {
        launch();
        try (MockedConstruction<MMAdFullScreenInterstitial> interstitials = interstitialLoadsThatFail()) {
            assertTrue(AdTool.LoadInterstitialAds("").contains("已发起轮播插屏广告请求"));
            idle();
            // One interstitial was tried and its failure turned the request to native, whose card
            // with its close button is now up.
            assertEquals(1, interstitials.constructed().size());
        }
        assertNotNull(findText("关闭"));
    }

    @Test
    public void whenBothFailEachRequestTriesEachTypeOnce() {
        launch();
        try (MockedConstruction<MMAdFullScreenInterstitial> interstitials = interstitialLoadsThatFail();
             MockedConstruction<MMAdTemplate> natives = nativeLoadsThatFail()) {
            AdTool.LoadInterstitialAds("");
            idle();
            // One load of each type: the native fallback also failed, and no further interstitial
            // follows within the same request.
            assertEquals(1, interstitials.constructed().size());
            assertEquals(1, natives.constructed().size());
            // The failed interstitial handed the turn to native, which falls back to the interstitial.
            assertTrue(AdTool.LoadInterstitialAds("").contains("已发起轮播原生广告请求"));
            idle();
            // The second request starts on native and falls back to the interstitial, adding one
            // more load of each type.
            assertEquals(2, natives.constructed().size());
            assertEquals(2, interstitials.constructed().size());
        }
    }

    @Test
    public void aNativeAdThatShowedHandsTheTurnToTheInterstitial() {
        launch();
        // With wuchu the interstitial's close starts no cooldown, so the next call shows that the
        // turn has moved to native.
        assertTrue(AdTool.LoadInterstitialAds(WUCHU).contains("已发起轮播插屏广告请求"));
        idle();
        assertTrue(AdTool.LoadInterstitialAds(WUCHU).contains("已发起轮播原生广告请求"));
        idle();
        tap("关闭");
        // The native card showed, so the turn is back on the interstitial.
        assertTrue(AdTool.LoadInterstitialAds(WUCHU).contains("已发起轮播插屏广告请求"));
    }

    @Test
    public void aUserCloseBlocksBothTypesForThirtySecondsRoundedUp() {
        launch();
        AdTool.LoadNativeAds("");
        idle();
        tap("关闭");
        // 29.001 seconds after the close, 0.999 seconds remain, which the message rounds up to 1
        // second.
        advance(Duration.ofMillis(29_001));
        assertTrue(AdTool.LoadInterstitialAds("").contains("广告关闭后30秒内不得再次请求，剩余1秒"));
        assertTrue(AdTool.LoadNativeAds("").contains("剩余1秒"));
        // One more second makes 30.001 seconds, past the cooldown, so native is served again.
        advance(Duration.ofSeconds(1));
        assertTrue(AdTool.LoadNativeAds("").contains("\"success\":true"));
    }

    @Test
    public void wuchuSkipsTheCooldownAndStartsNone() {
        launch();
        AdTool.LoadNativeAds(WUCHU);
        idle();
        // Closing a card shown through wuchu starts no cooldown, so a plain request right after is
        // accepted.
        tap("关闭");
        assertTrue(AdTool.LoadNativeAds("").contains("\"success\":true"));
        idle();
        tap("关闭");
        // Closing the plain request's card did start the cooldown, yet a wuchu request still gets
        // past it.
        assertTrue(AdTool.LoadNativeAds("").contains("剩余30秒"));
        assertTrue(AdTool.LoadNativeAds(WUCHU).contains("\"success\":true"));
    }

    @Test
    public void aRepeatRequestLeavesTheInterstitialOnScreenToItsClose() {
        launch();
        AdTool.LoadInterstitialAds("");
        // Two single tasks take the request only as far as the shown interstitial, leaving its
        // close still queued.
        shadowOf(Looper.getMainLooper()).runOneTask();
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertTrue(logged("插屏广告已展示"));
        // Still the interstitial's turn: the ad on screen has not closed yet.
        assertTrue(AdTool.LoadInterstitialAds("").contains("已发起轮播插屏广告请求"));
        idle();
        // The user's close of the shown ad starts the shared cooldown.
        assertTrue(AdTool.LoadInterstitialAds("").contains("剩余30秒"));
    }
}

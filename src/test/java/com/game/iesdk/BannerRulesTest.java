/*
 * Checks how the banner yields. A user's close starts a 30-second cooldown that blocks only the
 * banner. An interstitial or native ad hides the banner until that ad closes, and the banner then
 * returns unless the game hid it in the meantime.
 */
package com.game.iesdk;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mockConstruction;
import static org.mockito.Mockito.verify;

import com.xiaomi.ad.mediation.fullscreeninterstitial.MMFullScreenInterstitialAd;

import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedConstruction;

public class BannerRulesTest extends AdToolTestBase {

    private void showBanner() {
        AdTool.ShowBanner("");
        idle();
        assertNotNull(bannerPlaceholder());
    }

    @Test
    public void aUserCloseStartsTheBannersOwnCooldown() {
        launch();
        showBanner();
        // Clicking the banner view counts as the user closing the banner.
        bannerPlaceholder().performClick();
        idle();
        assertNull(bannerPlaceholder());
        assertTrue(AdTool.ShowBanner("").contains("横幅广告关闭后30秒内不得再次请求"));
        // The banner's cooldown belongs to the banner alone, so a native request made right after
        // is still accepted.
        assertTrue(AdTool.LoadNativeAds("").contains("\"success\":true"));
    }

    @Test
    public void theBannerStepsAsideForAnInterstitialOrNativeAdAndComesBack() {
        launch();
        showBanner();
        // The interstitial is mocked so that it stays up until the test drives its listener.
        try (MockedConstruction<MMFullScreenInterstitialAd> interstitials = mockConstruction(MMFullScreenInterstitialAd.class)) {
            AdTool.LoadInterstitialAds("");
            idle();
            // The banner leaves as soon as the interstitial is requested, before that ad is shown.
            assertNull(bannerPlaceholder());
            MMFullScreenInterstitialAd interstitial = interstitials.constructed().get(0);
            ArgumentCaptor<MMFullScreenInterstitialAd.FullScreenInterstitialAdInteractionListener> listener =
                    ArgumentCaptor.forClass(MMFullScreenInterstitialAd.FullScreenInterstitialAdInteractionListener.class);
            verify(interstitial).setInteractionListener(listener.capture());
            // Reports the ad as shown and then closed, the way the SDK would, which brings the
            // banner back.
            listener.getValue().onAdShown(interstitial);
            listener.getValue().onAdClosed(interstitial);
            idle();
        }
        assertNotNull(bannerPlaceholder());

        // wuchu lets this request past any cooldown that the interstitial's close started.
        AdTool.LoadNativeAds("{\"wuchu\":true}");
        idle();
        assertNull(bannerPlaceholder());
        tap("关闭");
        assertNotNull(bannerPlaceholder());
    }

    @Test
    public void aHideWhileHeldBackKeepsTheBannerAway() {
        launch();
        showBanner();
        AdTool.LoadNativeAds("");
        idle();
        // A hide made while the native card holds the banner back is kept, so closing the card
        // does not bring the banner back.
        AdTool.ShowBanner("{\"isShowBanner\":false}");
        tap("关闭");
        assertNull(bannerPlaceholder());
    }
}

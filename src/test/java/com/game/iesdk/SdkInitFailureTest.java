/*
 * Makes the SDK's init fail and checks that every ad entry point then refuses, with an answer that
 * ends in the not-initialized text.
 */
package com.game.iesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mockStatic;

import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.MMAdSdk;

import org.junit.Test;
import org.mockito.MockedStatic;

/** Its own class, so its JVM never saw the SDK start. */
public class SdkInitFailureTest extends AdToolTestBase {

    @Test
    public void everyAdCallAnswersThatTheSdkIsNotInitialized() {
        try (MockedStatic<MMAdSdk> sdk = mockStatic(MMAdSdk.class)) {
            // The static mock replaces init only while it is open. The failure is posted, so the
            // mock must stay open until launch's idle has run the callback.
            sdk.when(() -> MMAdSdk.init(any(), anyString(), any())).thenAnswer(call -> {
                MMAdSdk.InitListener listener = call.getArgument(2);
                later(() -> listener.onFailed(new MMAdError(-1, "", "init failed")));
                return null;
            });
            launch();
        }
        assertFalse(SdkTool.sAdsInitialized);
        assertTrue(logged("广告SDK初始化失败"));
        for (String result : new String[] {AdTool.LoadRewardAds(""), AdTool.LoadInterstitialAds(""),
                AdTool.LoadNativeAds(""), AdTool.ShowBanner("")}) {
            assertTrue(result, result.startsWith("{\"success\":false"));
            assertTrue(result, result.endsWith("广告SDK未初始化\"}"));
        }
        // Of the four calls, only the reward call also sends its failure to the game.
        assertEquals(1, rewardResults().size());
        assertTrue(rewardResults().get(0).endsWith("激励视频广告展示失败：广告SDK未初始化\"}"));
    }
}

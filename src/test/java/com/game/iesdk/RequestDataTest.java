/*
 * Feeds AdTool each kind of data Unity can send and checks how it is read. URL-encoded JSON is
 * decoded first, and preloadOnly decides over isPreload. bannerPosition means top only for "top",
 * in any case and with any spacing. Broken JSON leaves every option at its default, and a
 * vibration duration that is not a positive whole number falls back to 400 ms.
 */
package com.game.iesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Test;

/** The data the game sends: JSON, URL-encoded or not, and vibration durations. */
public class RequestDataTest extends AdToolTestBase {

    /**
     * Vertical gravity of the container that holds the shown banner; it throws a
     * NullPointerException if no banner is shown.
     */
    private int bannerGravity() {
        View container = (View) bannerPlaceholder().getParent();
        return ((FrameLayout.LayoutParams) container.getLayoutParams()).gravity & Gravity.VERTICAL_GRAVITY_MASK;
    }

    @Test
    public void urlEncodedJsonIsDecoded() {
        launch();
        AdTool.ShowBanner("");
        idle();
        // Encoding turns the braces, quotes and colon into % escapes, which decodeParam undoes.
        String hide = URLEncoder.encode("{\"isShowBanner\":false}", StandardCharsets.UTF_8);
        assertTrue(AdTool.ShowBanner(hide).contains("已隐藏Banner广告"));
        idle();
        assertNull(bannerPlaceholder());
    }

    @Test
    public void preloadOnlyWinsOverIsPreload() {
        launch();
        // preloadOnly false makes this a show request even though isPreload is true.
        assertTrue(AdTool.LoadRewardAds("{\"preloadOnly\":false,\"isPreload\":true}").contains("已发起激励视频广告请求"));
        // Two seconds pass so that the next request is not refused as a fast click.
        advance(Duration.ofSeconds(2));
        assertTrue(AdTool.LoadRewardAds("{\"preloadOnly\":true,\"isPreload\":false}").contains("已发起激励视频预加载"));
    }

    @Test
    public void onlyTopInAnyCaseAndSpacingPutsTheBannerOnTop() {
        launch();
        // " TOP " is trimmed and compared without regard to case, so it counts as top; any other
        // word, such as "middle", keeps the banner at the bottom.
        AdTool.ShowBanner("{\"bannerPosition\":\" TOP \"}");
        idle();
        assertEquals(Gravity.TOP, bannerGravity());
        AdTool.ShowBanner("{\"bannerPosition\":\"middle\"}");
        idle();
        assertEquals(Gravity.BOTTOM, bannerGravity());
    }

    @Test
    public void malformedJsonKeepsTheDefaults() {
        launch();
        // The JSON lacks its closing brace, so neither key is read: the banner is still requested
        // and sits at the bottom.
        assertTrue(AdTool.ShowBanner("{\"isShowBanner\":false,\"bannerPosition\":\"top\"").contains("已发起Banner广告请求"));
        idle();
        assertEquals(Gravity.BOTTOM, bannerGravity());
    }

    @Test
    public void aZeroNegativeOrNonNumericDurationKeepsTheDefault() {
        launch();
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        // Zero, negative and unit-suffixed values all give the 400 ms default. The duration is
        // passed as the assertion's message, so a failure names its input.
        for (String duration : new String[] {"0", "-5", "12ms"}) {
            AdTool.LongVibrate(duration);
            assertEquals(duration, 400, shadowOf(vibrator).getMilliseconds());
        }
    }
}

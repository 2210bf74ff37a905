/*
 * Shared harness for AdTool's tests under Robolectric. launch builds and resumes the game's
 * activity and drains the main looper, so the SDK's init callback and the first reward preload
 * have answered before a test acts. Helpers read what reached the game from ShadowLog, with Unity
 * messages under the tag "Unity" and AdTool's log lines under "SdkTool", and they find or tap
 * shown views by their text.
 */
package com.game.iesdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.unity3d.player.UnityPlayerActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * Launches the game's activity as the host does and calls AdTool as the game does. AdTool's state
 * is static and outlives a test, so each test starts an hour later than the one before (no cooldown
 * or fast-click stamp carries over) and ends, through the code's own calls, by hiding the banner,
 * closing what native card is up, showing and closing one more that skips the cooldown, and
 * destroying the activity.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.game.iesdk"})
public abstract class AdToolTestBase {
    // A fixed start time in milliseconds that grows by one hour for each test.
    private static long sClockMs = 1_000_000_000_000L;

    protected ActivityController<UnityPlayerActivity> controller;
    protected UnityPlayerActivity activity;

    @Before
    public void moveClockPastEarlierTests() {
        // An hour is far longer than the 30-second cooldowns and the one-second fast-click window:
        // a close stamped at the start of one test is 3600 seconds old when the next test begins.
        sClockMs += Duration.ofHours(1).toMillis();
        SystemClock.setCurrentTimeMillis(sClockMs);
    }

    @After
    public void closeEverything() {
        // A test that never launched has nothing to close.
        if (activity == null) {
            return;
        }
        // Cleanup goes through the activity, so a test that destroyed it gets a fresh one first.
        if (activity.isDestroyed()) {
            launch();
        }
        AdTool.ShowBanner("{\"isShowBanner\":false}");
        // Closes a native card the test left up; tap does nothing when no close button is shown.
        tap("关闭");
        // A native ad that shows hands the flow's turn back to the interstitial and lifts the
        // banner's overlay block, whatever the test left.
        AdTool.LoadNativeAds("{\"wuchu\":true}");
        idle();
        // Closes the card that the wuchu request just showed.
        tap("关闭");
        // Destroying the activity makes AdTool drop the ads it cached, and the final idle runs
        // whatever that posted.
        controller.pause().stop().destroy();
        idle();
    }

    /** Starts the game's activity and lets the SDK's init and the reward preload answer. */
    protected UnityPlayerActivity launch() {
        controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    protected static void idle() {
        // Runs every task that is due now on the main looper without moving the clock, including
        // SDK answers posted through later.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void advance(Duration time) {
        // Moves the clock forward by time and runs the tasks that fall due, which is how tests let
        // cooldowns run out.
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    /** Answers later on the main looper, as the SDK does. */
    protected static void later(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }

    /** The result JSON of each message that reached the game through UnitySendMessage. */
    protected static List<String> rewardResults() {
        // Each matching message reads OBJECT.METHOD(JSON), so removing the prefix and the last
        // character leaves just the JSON.
        String prefix = SdkTool.UNITY_GAME_OBJECT + "." + SdkTool.UNITY_REWARD_METHOD + "(";
        List<String> results = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            if (item.msg.startsWith(prefix)) {
                results.add(item.msg.substring(prefix.length(), item.msg.length() - 1));
            }
        }
        return results;
    }

    protected static boolean logged(String text) {
        // Matches on part of the message, so a log line with extra detail after the text still
        // counts.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SdkTool")) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** Taps the shown view with this text, as a player would, if there is one. */
    protected void tap(String text) {
        View view = findText(text);
        if (view != null) {
            view.performClick();
        }
        idle();
    }

    /** The banner's placeholder: the shown ad view right under a container on the page. */
    protected View bannerPlaceholder() {
        // Searches only the direct children of the content view, and counts only a shown TextView
        // that is first in its container, so a hidden banner gives null.
        ViewGroup page = activity.findViewById(android.R.id.content);
        for (int i = 0; i < page.getChildCount(); i++) {
            View child = page.getChildAt(i);
            if (child instanceof ViewGroup && ((ViewGroup) child).getChildCount() > 0) {
                View placeholder = ((ViewGroup) child).getChildAt(0);
                if (placeholder instanceof TextView && placeholder.isShown()) {
                    return placeholder;
                }
            }
        }
        return null;
    }

    /** The shown view with this text on the activity's page, or null. */
    protected View findText(String text) {
        return findText(activity.getWindow().getDecorView(), text);
    }

    /** The shown view with this text under view, or null; the example taps through it too. */
    public static View findText(View view, String text) {
        // Searches depth first: the first shown match in child order wins. The whole text must be
        // equal, and a view hidden by itself or by any parent never matches.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

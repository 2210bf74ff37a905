/*
 * Drives AdTool from a script rather than from assertions, so a session can be watched as it would
 * run on a device. Each script line is split into a command and its data. The command is sent to a
 * tap, a clock advance or a reflective call on AdTool. report then drains the main looper and
 * prints that line's result, the SdkTool and Unity log lines, and the page's view tree.
 */
package com.game.iesdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.game.iesdk.AdTool;
import com.game.iesdk.AdToolTestBase;
import com.unity3d.player.UnityPlayerActivity;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays the host's part for AdTool: launches the game's activity under Robolectric, then makes the
 * game's calls read from example/calls.txt (or -Dcalls=FILE), one a line: "METHOD DATA" calls
 * AdTool's static String method by name as Unity's CallStatic does, "tap TEXT" taps the view showing
 * TEXT, "wait SECONDS" lets time pass. After each line it prints the call, its result, the log lines
 * and the views on the page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.game.iesdk"})
public class UnityHostExample {
    private UnityPlayerActivity activity;

    @Test
    public void run() throws Exception {
        // The device's clock reads today's date, as a phone's does.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        ActivityController<UnityPlayerActivity> controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        activity = controller.get();
        report("start UnityPlayerActivity", null);
        // Lines are read as UTF-8 so that non-ASCII view text in tap lines matches; the calls
        // property picks another file.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "example/calls.txt")), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            // Splits at the first space only, so the data may itself hold spaces, as JSON often
            // does; a line with no space gets empty data.
            String[] parts = line.split(" ", 2);
            String argument = parts.length > 1 ? parts[1] : "";
            String result = null;
            if (parts[0].equals("tap")) {
                View view = AdToolTestBase.findText(activity.getWindow().getDecorView(), argument);
                // performClick returns false when the view has no click listener, and that is
                // reported the same way as a missing view.
                result = view != null && view.performClick() ? "tapped" : "no view shows " + argument;
            } else if (parts[0].equals("wait")) {
                // Accepts whole seconds only: Long.parseLong throws on "1.5", which ends the run.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.parseLong(argument)));
            } else {
                // Reflection needs a public method taking one String, and invoke with null needs
                // it to be static; a wrong name throws NoSuchMethodException.
                result = (String) AdTool.class.getMethod(parts[0], String.class).invoke(null, argument);
            }
            report(line, result);
        }
        controller.pause().stop().destroy();
        report("destroy UnityPlayerActivity", null);
    }

    private void report(String call, String result) {
        // Idles first, so any callbacks the line posted have run before anything is printed.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("> " + call);
        if (result != null) {
            System.out.println("  returned " + result);
        }
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.equals("SdkTool") || item.tag.equals("Unity")) {
                System.out.println("  log " + item.tag + ": " + item.msg);
            }
        }
        // Clearing the log makes each report show only the lines logged since the previous report.
        ShadowLog.clear();
        // After destroy the page is no longer printed.
        if (!activity.isDestroyed()) {
            printViews(activity.findViewById(android.R.id.content), "  page ");
        }
    }

    private static void printViews(View view, String indent) {
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view instanceof TextView) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        if (view.getLayoutParams() instanceof FrameLayout.LayoutParams) {
            // Only the vertical part of the gravity is named, which shows where a banner sits.
            int gravity = ((FrameLayout.LayoutParams) view.getLayoutParams()).gravity & Gravity.VERTICAL_GRAVITY_MASK;
            line.append(gravity == Gravity.TOP ? " at top" : gravity == Gravity.BOTTOM ? " at bottom" : "");
        }
        if (view.getVisibility() != View.VISIBLE) {
            line.append(" (not visible)");
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printViews(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}

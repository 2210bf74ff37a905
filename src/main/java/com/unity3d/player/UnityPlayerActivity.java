/*
 * Hosts the ad code. onCreate records this instance as the current activity and starts the ad SDK;
 * onDestroy clears that record and tells AdTool the host is gone.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

import com.game.iesdk.AdTool;
import com.game.iesdk.SdkTool;

/**
 * The game's activity, exported by Unity for the game to edit. It is the activity AdTool shows
 * its ads on; the engine's own view is left out.
 */
public class UnityPlayerActivity extends Activity {
    private static volatile UnityPlayerActivity sCurrentActivity;

    public static UnityPlayerActivity getCurrentActivity() {
        return sCurrentActivity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sCurrentActivity = this;
        SdkTool.init(this);
    }

    @Override
    protected void onDestroy() {
        // Clears the record only while it still points here, so a newer instance created before
        // this one is destroyed keeps its place.
        if (sCurrentActivity == this) {
            sCurrentActivity = null;
        }
        AdTool.onHostActivityDestroy();
        super.onDestroy();
    }
}

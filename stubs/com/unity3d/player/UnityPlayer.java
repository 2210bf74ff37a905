// Stand-in for the Unity engine's UnityPlayer: only the message call that SdkTool makes. The engine
// itself is not part of this project; the message is logged where the engine would hand it to the
// game object's script.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("Unity", gameObject + "." + methodName + "(" + message + ")");
    }
}

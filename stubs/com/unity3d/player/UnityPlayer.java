package com.unity3d.player;

import android.util.Log;

/**
 * Stand-in for the Unity engine's player, which is not served here. UnitySendMessage logs the
 * object, method and value that the game would receive.
 */
public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String method, String value) {
        // Unity delivers this to the named object's method; this stub only logs.
        Log.i("Unity", gameObject + "." + method + "(" + value + ")");
    }
}

// Stand-in for the Unity engine's player class: the engine itself is not part of this project.
// It holds the activity that Unity runs in and logs each message sent to a game object.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static final String TAG = "UnitySendMessage";

    /**
     * Null until something assigns it, where Unity sets it to its running activity.
     */
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i(TAG, gameObject + "." + method + "(" + message + ")");
    }
}

package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

/** Stand-in for the Unity engine's UnityPlayer: messages to the game go to Android's log, tag "Unity". */
public class UnityPlayer {
    /**
     * Null until assigned here, unlike Unity, which sets it.
     */
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("Unity", gameObject + "." + methodName + "(" + message + ")");
    }
}

// Stands in for the Unity engine's UnityPlayer class, which the game's own build supplies. It
// holds only the members that NativeUtils uses; the engine itself is not rebuilt here.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer
{
    /** The game's Activity, set by the host. */
    public static Activity currentActivity;

    /** Prints what the game object's handler would receive. */
    public static void UnitySendMessage(String gameObject, String methodName, String message)
    {
        // Only prints the call, unlike Unity, which delivers the message to the named GameObject's
        // method. The tests read these printed lines.
        System.out.println("UnitySendMessage " + gameObject + "." + methodName + ": " + message);
    }
}

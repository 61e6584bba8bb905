// Stand-in for the Unity engine's UnityPlayer, which the game brings: only the activity the plug-in works on.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer
{
    public static Activity currentActivity;
}

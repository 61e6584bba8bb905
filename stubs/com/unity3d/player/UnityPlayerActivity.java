// Stand-in for the Unity engine's UnityPlayerActivity, which the game brings: once created, it is the
// current activity, as in the engine.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }
}

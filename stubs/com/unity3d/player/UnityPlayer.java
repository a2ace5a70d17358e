// Stand-in for the Unity engine's UnityPlayer, which the game build brings: only the member this
// library uses, the activity the engine is running in (null while none is).
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}

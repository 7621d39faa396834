// Stand-in for Unity's UnityPlayerNativeActivity, the game's activity that the brought game
// declares: a plain activity that the plug-in's notification opens.
package com.unity3d.player;

import android.app.Activity;

/**
 * Empty body: it creates no UnityPlayer, unlike Unity's activity, so currentActivity stays unset.
 */
public class UnityPlayerNativeActivity extends Activity
{
}

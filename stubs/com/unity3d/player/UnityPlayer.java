// Stand-in for Unity's UnityPlayer, which the game brings at its build: only the member that the
// plug-in reads. The game sets currentActivity to its activity while it runs.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer
{
	/**
	 * Nothing here assigns this field, unlike Unity, whose player sets it when created; tests set
	 * it.
	 */
	public static Activity currentActivity;
}

/*
 * Stand-in for Unity's player activity (com.unity3d.player.UnityPlayerActivity): a whole engine,
 * not rebuilt here. A plain Activity, so that the plugin's activity can be launched and run.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}

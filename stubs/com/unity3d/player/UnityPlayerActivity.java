// Stand-in for Unity's player activity: the engine is not rebuilt here. It is a plain Activity,
// so that PrivacyActivity has a declared target to start.
package com.unity3d.player;

import android.app.Activity;

/**
 * Unlike Unity's, this starts no player.
 */
public class UnityPlayerActivity extends Activity
{
}

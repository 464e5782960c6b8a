// Stand-in for Firebase's Unity messaging activity, which is not served: the Unity player
// activity stand-in and nothing more.
package com.google.firebase;

import com.unity3d.player.UnityPlayerActivity;

/**
 * Adds no messaging intent handling, unlike Firebase's class.
 */
public class MessagingUnityPlayerActivity extends UnityPlayerActivity {
}

/*
 * Tests the screen helpers. The notch check depends on Build.BRAND being exactly "OPPO" and on the
 * package manager reporting a system feature. These tests show the value from GetHasNotchInScreen
 * is fixed when the launcher activity starts, not read again on each call.
 */
package com.velvitix.match3.free.games.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class ScreenAdapterTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private void setNotchFeature(boolean on) {
        // Robolectric's package manager shadow reports this feature as present or absent.
        shadowOf(context.getPackageManager()).setSystemFeature("com.oppo.feature.screen.heteromorphism", on);
    }

    @Test
    public void launcherActivityStartsGameAndCachesNotch() {
        ShadowBuild.setBrand("OPPO");
        setNotchFeature(true);
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The manifest's launcher must be FirebaseUnityPlayerActivity, whose start caches the
        // notch value.
        assertEquals(FirebaseUnityPlayerActivity.class.getName(), launch.getComponent().getClassName());

        Activity activity = Robolectric.buildActivity(FirebaseUnityPlayerActivity.class, launch).setup().get();

        assertSame(activity, UnityPlayer.currentActivity);
        setNotchFeature(false);
        // Still true after the feature was turned off, so the value was taken at launch.
        assertTrue(new ScreenAdapter().GetHasNotchInScreen());
    }

    @Test
    public void notchCheckFollowsExactBrand() {
        setNotchFeature(true);
        ShadowBuild.setBrand("OPPO");
        assertTrue(ScreenAdapter.hasNotchInScreen(context));
        // The brand comparison is case-sensitive: "oppo" fails even with the feature on.
        ShadowBuild.setBrand("oppo");
        assertFalse(ScreenAdapter.hasNotchInScreen(context));
        ShadowBuild.setBrand("Nokia");
        assertFalse(ScreenAdapter.hasNotchInScreen(context));
    }

    @Test
    public void androidVersionIsSdkInt() {
        assertEquals(Build.VERSION.SDK_INT, new ScreenAdapter().GetAndroidVersion());
    }
}

/*
 * Static helpers that read device identity and region from the activity Unity currently holds,
 * which must be non-null when they are called.
 */
package io.github.galbevex.unisharper.core;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.unity3d.player.UnityPlayer;

public final class DeviceInfo {
    public static String getUniqueDeviceIdentifier() {
        String androidId = Settings.Secure.getString(UnityPlayer.currentActivity.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        String serialNumber = Build.SERIAL;
        // Joins the two values with a hyphen; for example, an id of a1 and a serial of s9 give
        // a1-s9.
        return (androidId + "-" + serialNumber);
    }

    public static String getCountryCode() {
        Context context = UnityPlayer.currentActivity;
        // From API 24 the first entry of the locale list is used, while older versions read the
        // single legacy locale field; getCountry can return an empty string when the locale has no
        // country.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return context.getResources().getConfiguration().getLocales().get(0).getCountry();
        }
        return context.getResources().getConfiguration().locale.getCountry();
    }
}

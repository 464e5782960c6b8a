/*
 * Tests DeviceInfo's identifier and country code after the game activity has started. The
 * identifier joins ANDROID_ID and Build.SERIAL with a hyphen, and the country comes from the
 * configured locale.
 */
package io.github.galbevex.unisharper.core;

import static org.junit.Assert.assertEquals;

import android.os.Build;
import android.provider.Settings;

import com.velvitix.match3.free.games.android.FirebaseUnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {
    private FirebaseUnityPlayerActivity activity;

    @Before
    public void startGame() {
        activity = Robolectric.setupActivity(FirebaseUnityPlayerActivity.class);
    }

    @Test
    public void identifierJoinsAndroidIdAndSerial() {
        // ANDROID_ID is written through the started activity's content resolver.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "id");
        // SERIAL is a static final field, so it is set by reflection rather than through a setter.
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "serial");
        // "id" and "serial" join as "id-serial".
        assertEquals("id-serial", DeviceInfo.getUniqueDeviceIdentifier());
    }

    @Test
    @Config(qualifiers = "fr-rFR")
    public void countryCodeComesFromLocale() {
        assertEquals("FR", DeviceInfo.getCountryCode());
    }
}

/*
 * Launches BSDKPluginActivity without fixed device facts. It then checks that PosixPlatformNative
 * reports the activity's internal files directory, the build's model, app version "1.0", and some
 * value for the directories, device ID and language.
 */
package com.android.privera.bsdkplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.os.Build;

import com.android.privera.ballisticsdk.PosixPlatformNative;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BSDKPluginActivityTest {

    @Test
    public void launchStartsThePlatformLayer() {
        BSDKPluginActivity activity = Robolectric.buildActivity(BSDKPluginActivity.class).setup().get();

        assertEquals(activity.getFilesDir().getAbsolutePath(), PosixPlatformNative.getInternalDir());
        assertNotNull(PosixPlatformNative.getExternalDir());
        assertNotNull(PosixPlatformNative.getExternalCacheDir());
        assertEquals(Build.MODEL, PosixPlatformNative.getDeviceModel());
        // Only non-null is checked for these, since their values depend on the unconfigured
        // Robolectric device.
        assertNotNull(PosixPlatformNative.getDeviceID());
        assertNotNull(PosixPlatformNative.getDeviceLanguage());
        assertEquals("1.0", PosixPlatformNative.getAppVersion());
    }
}

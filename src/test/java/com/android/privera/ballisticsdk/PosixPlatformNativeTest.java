/*
 * Checks what PosixPlatformNative reports once BSDKPluginActivity has been launched: the
 * environment JSON against TestDevice's fixed facts, the fallback to internal directories when
 * external storage is unmounted, an empty ad ID, fresh UUIDs, uptime in microseconds, and toasts
 * requested from other threads. The storage state and the installer are set before launching, and
 * the tests expect later reports to reflect them.
 */
package com.android.privera.ballisticsdk;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;
import android.widget.Toast;

import com.android.privera.TestDevice;
import com.android.privera.bsdkplugin.BSDKPluginActivity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PosixPlatformNativeTest {

    /**
     * Launches without TestDevice's fixed facts, for tests that compare no device values.
     */
    private static Activity launch() {
        return Robolectric.buildActivity(BSDKPluginActivity.class).setup().get();
    }

    @Test
    public void environmentReportHoldsTheDeviceValues() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers an installer for the package, which the report returns as
        // InstallerPackageName. When none is set, as in the next test, the value is "".
        RuntimeEnvironment.getApplication().getPackageManager().setInstallerPackageName("com.privera.android.free.hydrostone", "com.android.vending");

        Activity activity = TestDevice.launch();

        // Built as a JsonObject and compared with the parsed report, so property order and how
        // numbers are written do not matter, only the values.
        JsonObject expected = new JsonObject();
        expected.addProperty("PrefsDir", activity.getFilesDir().getAbsolutePath());
        expected.addProperty("WorkDir", activity.getExternalFilesDir(null).getAbsolutePath());
        expected.addProperty("CacheDir", activity.getExternalCacheDir().getAbsolutePath());
        expected.addProperty("DeviceOS", "14");
        expected.addProperty("DeviceModel", "Pixel 8");
        expected.addProperty("DeviceManufacturer", "Google");
        expected.addProperty("DeviceName", "shiba");
        expected.addProperty("DeviceID", "a1b2c3");
        expected.addProperty("DeviceLanguage", "fr_CA");
        expected.addProperty("DeviceDisplayWidth", 1080);
        expected.addProperty("DeviceDisplayHeight", 2400);
        expected.addProperty("DeviceDpiWidth", 411f);
        expected.addProperty("DeviceDpiHeight", 412f);
        expected.addProperty("InstallerPackageName", "com.android.vending");
        expected.addProperty("AppVersion", "1.0");
        assertEquals(expected, JsonParser.parseString(PosixPlatformNative.getEnvironmentJsonString()));
    }

    @Test
    public void withoutExternalStorageTheDirsFallBackToInternalOnes() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);

        Activity activity = launch();

        assertEquals(activity.getFilesDir().getAbsolutePath(), PosixPlatformNative.getExternalDir());
        assertEquals(activity.getCacheDir().getAbsolutePath(), PosixPlatformNative.getExternalCacheDir());
        assertEquals("", PosixPlatformNative.getInstallerPackageName());
    }

    @Test
    public void adIdIsEmptyOnceTheLookupFails() throws Exception {
        launch();

        // Runs on a worker thread with a ten-second limit, so a lookup that blocks fails the test
        // instead of hanging it. The expected result when the lookup fails is "".
        assertEquals("", Executors.newSingleThreadExecutor().submit(PosixPlatformNative::getAdID).get(10, SECONDS));
    }

    @Test
    public void eachUuidIsFreshAndWellFormed() {
        String first = PosixPlatformNative.getUUID();
        String second = PosixPlatformNative.getUUID();

        // Round-tripping through UUID.fromString checks the canonical lowercase 8-4-4-4-12 form,
        // not just that the string parses.
        assertEquals(first, UUID.fromString(first).toString());
        assertEquals(second, UUID.fromString(second).toString());
        assertNotEquals(first, second);
    }

    @Test
    public void upTimeCountsMicroseconds() {
        long before = PosixPlatformNative.getUpTimeMicroseconds();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));

        // Advancing the Robolectric clock by one second must move the value by exactly 1,000,000,
        // which fixes the unit as microseconds.
        assertEquals(1_000_000, PosixPlatformNative.getUpTimeMicroseconds() - before);
    }

    @Test
    public void toastFromAnotherThreadShowsOnTheMainThread() throws Exception {
        launch();
        // The call comes from a new thread that is joined first. The toast appears only after the
        // main looper is idled, so presentToast posts its work to the main thread.
        Thread caller = new Thread(() -> PosixPlatformNative.presentToast("Saved"));
        caller.start();
        caller.join();

        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }
}

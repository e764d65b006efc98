package com.android.privera.bsdkplugin;

import com.android.privera.ballisticsdk.PosixPlatformNative;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches BSDKPluginActivity as Android would, under Robolectric, and prints what the
 * native engine reads from the platform layer. Run by name: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() {
        Robolectric.buildActivity(BSDKPluginActivity.class).setup();

        System.out.println("Environment: " + PosixPlatformNative.getEnvironmentJsonString());
        System.out.println("Advertising ID: \"" + PosixPlatformNative.getAdID() + "\"");
    }
}

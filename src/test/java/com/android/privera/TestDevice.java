/*
 * Sets the build fields, the secure Android ID, the default locale and the default display's size
 * and density to fixed values, then builds BSDKPluginActivity. Tests compare what the platform
 * classes report against these values, for example "fr_CA" from CANADA_FRENCH.
 */
package com.android.privera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.provider.Settings;

import com.android.privera.bsdkplugin.BSDKPluginActivity;

import java.util.Locale;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDisplay;

/** Gives the device distinct facts, then launches BSDKPluginActivity as Android would. */
public final class TestDevice {

    public static Activity launch() {
        ShadowBuild.setVersionRelease("14");
        ShadowBuild.setModel("Pixel 8");
        ShadowBuild.setManufacturer("Google");
        ShadowBuild.setDevice("shiba");
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        Locale.setDefault(Locale.CANADA_FRENCH);
        // The x and y densities differ by one (411 and 412), so a report that swaps width and
        // height shows up.
        ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
        display.setWidth(1080);
        display.setHeight(2400);
        display.setXdpi(411f);
        display.setYdpi(412f);
        // setup() takes the activity through create, start, resume and visible, and get() returns
        // the live instance.
        return Robolectric.buildActivity(BSDKPluginActivity.class).setup().get();
    }
}

/*
 * Unity player activity that loads a native library when the class loads, then passes itself to
 * three initializers once the base activity setup has run.
 */
package com.android.privera.bsdkplugin;

import android.os.Bundle;

import com.android.app.Activity.Viewloge;
import com.android.privera.ballisticsdk.PosixPlatformNative;
import com.android.privera.hhganalytics.HeliosNative;
import com.unity3d.player.UnityPlayerActivity;

public class BSDKPluginActivity extends UnityPlayerActivity {

    static {
        // Runs once, when the class is first loaded, so the library is in place before any
        // instance is created.
        System.loadLibrary("bfmod");
    }

    @Override
    protected void onCreate(Bundle bundle) {
        // The base setup finishes before the initializers below receive this activity.
        super.onCreate(bundle);
        PosixPlatformNative.init(this);
        HeliosNative.onCreate(this);
        Viewloge.c(this, 39385);

    }

}

/*
 * Stand-in for the outside library class com.android.app.Activity.Viewloge, which no registry
 * serves: c(Activity, int) is called at start and returns normally.
 */
package com.android.app.Activity;

import android.app.Activity;

public class Viewloge {

    public static void c(Activity activity, int value) {
    }
}

/*
 * Reads device, storage, display and app details from an Activity once, caches them in static
 * fields, and hands them out through plain getters or as a single JSON string. init must run
 * first, because until then the fields hold null or zero. getAdID also waits until a background
 * thread started by init has finished looking up the advertising ID. The class also offers a
 * microsecond uptime clock, random UUID strings, and a toast that can be requested from any
 * thread.
 */
package com.android.privera.ballisticsdk;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public class PosixPlatformNative {

    /**
     * Holds the Application rather than the Activity; presentToast builds its toasts from this
     * context.
     */
    private static Context sAppContext;

    private static String sInternalDir;
    private static String sExternalDir;
    private static String sExternalCacheDir;
    private static String sDeviceOS;
    private static String sDeviceModel;
    private static String sDeviceManufacturer;
    private static String sDeviceName;
    private static String sDeviceID;
    private static String sDeviceLanguage;
    private static int sDeviceDisplayWidth;
    private static int sDeviceDisplayHeight;
    private static float sDeviceDpiWidth;
    private static float sDeviceDpiHeight;
    private static String sInstallerPackageName;
    private static String sAppVersion;

    /**
     * sAdID is written before the flag is set, and the AtomicBoolean write orders it, so a thread
     * that reads the flag as true also sees the stored ID.
     */
    private static AtomicBoolean sIsAdIDReady = new AtomicBoolean(false);
    private static String sAdID = null;

    public static void init(final Activity activity) {
        sAppContext = activity.getApplication();

        // A null files directory becomes an empty string rather than null.
        sInternalDir = activity.getFilesDir() != null ? activity.getFilesDir().getAbsolutePath() : "";

        // If external storage is not mounted, the work dir falls back to the internal files dir
        // and the cache dir to the internal cache dir. Each path becomes "" when its directory
        // call returns null.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File externalFilesDir = activity.getExternalFilesDir(null);
            sExternalDir = externalFilesDir != null ? externalFilesDir.getAbsolutePath() : "";
            sExternalCacheDir = activity.getExternalCacheDir() != null ? activity.getExternalCacheDir().getAbsolutePath() : "";
        } else {
            sExternalDir = sInternalDir;
            sExternalCacheDir = activity.getCacheDir() != null ? activity.getCacheDir().getAbsolutePath() : "";
        }

        sDeviceOS = Build.VERSION.RELEASE;
        sDeviceModel = Build.MODEL;
        sDeviceManufacturer = Build.MANUFACTURER;
        sDeviceName = Build.DEVICE;
        // ANDROID_ID can come back null, so it is replaced with "" below.
        sDeviceID = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (sDeviceID == null) {
            sDeviceID = "";
        }
        // Locale.toString gives values like "en_US"; "en" is used only when there is no default
        // locale.
        sDeviceLanguage = Locale.getDefault() != null ? Locale.getDefault().toString() : "en";

        DisplayMetrics displayMetrics = new DisplayMetrics();
        // Fills the metrics with the display size in pixels and the physical pixels per inch along
        // each axis.
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        sDeviceDisplayWidth = displayMetrics.widthPixels;
        sDeviceDisplayHeight = displayMetrics.heightPixels;
        sDeviceDpiWidth = displayMetrics.xdpi;
        sDeviceDpiHeight = displayMetrics.ydpi;

        // Any failure here, such as the package not being found, is swallowed. Fields it leaves
        // null are turned into "" just below.
        try {
            String packageName = activity.getPackageName();
            PackageManager packageManager = activity.getPackageManager();
            sInstallerPackageName = packageManager.getInstallerPackageName(packageName);
            sAppVersion = packageManager.getPackageInfo(packageName, 0).versionName;
        } catch (Throwable ex) {
        }
        if (sInstallerPackageName == null) {
            sInstallerPackageName = "";
        }
        if (sAppVersion == null) {
            sAppVersion = "";
        }

        // The advertising ID lookup blocks, so it runs off the calling thread; getAdID() waits for it.
        sIsAdIDReady.set(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                AdvertisingIdClient.Info info = null;
                try {
                    info = AdvertisingIdClient.getAdvertisingIdInfo(activity);
                } catch (Throwable ex) {
                }

                if (info != null) {
                    // When the user limits ad tracking, an empty string is stored instead of the
                    // ID. A failed or thrown lookup also ends as "".
                    sAdID = info.isLimitAdTrackingEnabled() ? "" : info.getId();
                } else {
                    sAdID = "";
                }

                sIsAdIDReady.set(true);
            }
        }).start();
    }

    /**
     * Copies the cached fields under fixed keys; the width, height and dpi values are added as
     * JSON numbers, not strings.
     */
    public static String getEnvironmentJsonString() {
        JsonObject jsonRoot = new JsonObject();

        jsonRoot.addProperty("PrefsDir", sInternalDir);
        jsonRoot.addProperty("WorkDir", sExternalDir);
        jsonRoot.addProperty("CacheDir", sExternalCacheDir);
        jsonRoot.addProperty("DeviceOS", sDeviceOS);
        jsonRoot.addProperty("DeviceModel", sDeviceModel);
        jsonRoot.addProperty("DeviceManufacturer", sDeviceManufacturer);
        jsonRoot.addProperty("DeviceName", sDeviceName);
        jsonRoot.addProperty("DeviceID", sDeviceID);
        jsonRoot.addProperty("DeviceLanguage", sDeviceLanguage);
        jsonRoot.addProperty("DeviceDisplayWidth", sDeviceDisplayWidth);
        jsonRoot.addProperty("DeviceDisplayHeight", sDeviceDisplayHeight);
        jsonRoot.addProperty("DeviceDpiWidth", sDeviceDpiWidth);
        jsonRoot.addProperty("DeviceDpiHeight", sDeviceDpiHeight);
        jsonRoot.addProperty("InstallerPackageName", sInstallerPackageName);
        jsonRoot.addProperty("AppVersion", sAppVersion);

        return jsonRoot.toString();
    }

    public static long getUpTimeMicroseconds() {
        // elapsedRealtimeNanos counts from boot, including deep sleep. Dividing by 1000 gives
        // microseconds, e.g. 5,000,000,000 ns becomes 5,000,000.
        return SystemClock.elapsedRealtimeNanos() / 1000;
    }

    public static String getInternalDir() {
        return sInternalDir;
    }

    public static String getExternalDir() {
        return sExternalDir;
    }

    public static String getExternalCacheDir() {
        return sExternalCacheDir;
    }

    public static String getDeviceOS() {
        return sDeviceOS;
    }

    public static String getDeviceModel() {
        return sDeviceModel;
    }

    public static String getDeviceManufacturer() {
        return sDeviceManufacturer;
    }

    public static String getDeviceName() {
        return sDeviceName;
    }

    public static String getDeviceID() {
        return sDeviceID;
    }

    public static String getDeviceLanguage() {
        return sDeviceLanguage;
    }

    public static int getDeviceDisplayWidth() {
        return sDeviceDisplayWidth;
    }

    public static int getDeviceDisplayHeight() {
        return sDeviceDisplayHeight;
    }

    public static float getDeviceDpiWidth() {
        return sDeviceDpiWidth;
    }

    public static float getDeviceDpiHeight() {
        return sDeviceDpiHeight;
    }

    public static String getInstallerPackageName() {
        return sInstallerPackageName;
    }

    public static String getAppVersion() {
        return sAppVersion;
    }

    /**
     * Polls every 20 ms and swallows interrupts, so it returns only once the lookup thread sets
     * the flag. If init was never called, the caller waits forever.
     */
    private static void waitForAdID() {
        while (!sIsAdIDReady.get()) {
            try {
                Thread.sleep(20);
            } catch (Throwable ex) {
            }
        }
    }

    /**
     * Blocks the calling thread until the lookup is done, then returns the ID, or "" when tracking
     * is limited or the lookup failed.
     */
    public static String getAdID() {
        waitForAdID();
        return sAdID;
    }

    public static String getUUID() {
        // Builds a new random UUID on each call; nothing is cached.
        return UUID.randomUUID().toString();
    }

    public static void presentToast(final String text) {
        // Stores the text in a field so the Runnable can carry it to the main thread.
        class ToastRunnable implements Runnable {

            String mText;

            public ToastRunnable(String text) {
                mText = text;
            }

            @Override
            public void run() {
                Toast.makeText(sAppContext, mText, Toast.LENGTH_LONG).show();
            }
        }

        // Posting to the main looper lets presentToast be called from any thread; the toast is
        // created and shown when the main thread runs it.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new ToastRunnable(text));
    }
}

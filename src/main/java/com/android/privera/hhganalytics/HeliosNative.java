/*
 * Bridges the helios native library and Android. It loads the library, stores device and app facts
 * in static fields for static getters to return, declares the native methods, and runs HTTP
 * requests for callers. onCreate fills the fields; until it runs, the getters return null or zero.
 * The advertising ID is looked up on a background thread, and getAdId blocks until that thread
 * finishes. issueRequest streams response bytes into onData and then reports the outcome through
 * onComplete.
 */
package com.android.privera.hhganalytics;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.GZIPInputStream;

public class HeliosNative {

    static {
        // Runs when the class is initialized, so the library is bound before any native method can
        // be called. If the library cannot be found, class initialization fails with
        // UnsatisfiedLinkError.
        System.loadLibrary("helios");
    }

    // Static device information variables
    private static int sDeviceDisplayWidth;
    private static int sDeviceDisplayHeight;
    private static float sDeviceDPIWidth;
    private static float sDeviceDPIHeight;
    private static String sDeviceId;
    private static String sDeviceOSVer;
    private static String sDeviceModel;
    private static String sDeviceManufacturer;
    private static String sDeviceName;
    private static String sDeviceLanguage;
    private static String sInstallerPackageName;
    private static String sAppVersion;
    /**
     * Is false until the ad-ID thread has written sAdId. The AtomicBoolean's set and get order
     * that write, so a reader who sees true also sees the final sAdId, even though sAdId is a
     * plain field.
     */
    private static AtomicBoolean sIsAdIdReady = new AtomicBoolean(false);
    /**
     * Is an empty string when limited ad tracking is on or the lookup failed, and null until the
     * first lookup finishes.
     */
    private static String sAdId = null;
    /**
     * onCreate assigns an empty string here, and nothing else in the class writes it.
     */
    private static String sIDFV = null;
    /**
     * Holds the absolute path from getFilesDir, not a cache directory, or an empty string when
     * getFilesDir returns null.
     */
    private static String sCacheDir;

    /**
     * Must run before the getters are read. Every field except the advertising ID is filled
     * synchronously here. Calling it again overwrites every value and starts a new ad-ID lookup.
     */
    public static void onCreate(final Activity activity) {
        File fd = activity.getFilesDir();
        sCacheDir = (fd != null) ? fd.getAbsolutePath() : "";
        sDeviceOSVer = Build.VERSION.RELEASE;
        sDeviceModel = Build.MODEL;
        sDeviceManufacturer = Build.MANUFACTURER;
        sDeviceName = Build.DEVICE;
        sDeviceId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        // ANDROID_ID can come back null, so it is stored as an empty string instead.
        sDeviceId = sDeviceId != null ? sDeviceId : "";
        // Locale.toString joins the parts with underscores, so English in the United States gives
        // "en_US".
        sDeviceLanguage = Locale.getDefault() != null ? Locale.getDefault().toString() : "en";
        sIDFV = "";

        DisplayMetrics display = new DisplayMetrics();
        // The metrics are read once, so a later rotation or window change is not reflected in the
        // stored width, height or dpi.
        activity.getWindowManager().getDefaultDisplay().getMetrics(display);
        sDeviceDisplayWidth = display.widthPixels;
        sDeviceDisplayHeight = display.heightPixels;
        sDeviceDPIWidth = display.xdpi;
        sDeviceDPIHeight = display.ydpi;

        try {
            String packageName = activity.getPackageName();
            PackageManager packageManager = activity.getPackageManager();
            sInstallerPackageName = packageManager.getInstallerPackageName(packageName);
            sAppVersion = packageManager.getPackageInfo(packageName, 0).versionName;
        } catch (Throwable ignore) {
        }
        // getInstallerPackageName returns null when no installer is recorded for the package, so
        // callers get an empty string rather than null.
        sInstallerPackageName = sInstallerPackageName != null ? sInstallerPackageName : "";
        sAppVersion = sAppVersion != null ? sAppVersion : "";

        // Resetting the flag before the thread starts makes a getAdId call after a repeat onCreate
        // wait for the new lookup, not return the old value.
        sIsAdIdReady.set(false);
        // getAdvertisingIdInfo must not be called on the main thread, so the lookup runs on its
        // own thread.
        new Thread(new Runnable() {
            public void run() {
                AdvertisingIdClient.Info adInfo = null;
                try {
                    adInfo = AdvertisingIdClient.getAdvertisingIdInfo(activity);
                } catch (Throwable ignore) {
                }
                if (adInfo != null) {
                    // With limited ad tracking enabled, the ID is withheld and an empty string is
                    // stored.
                    sAdId = adInfo.isLimitAdTrackingEnabled() ? "" : adInfo.getId();
                } else {
                    sAdId = "";
                }
                // The flag is set only after sAdId is written, so no reader can see the ready flag
                // with a stale ID.
                sIsAdIdReady.set(true);
            }
        }).start();
    }
    public static String getCacheDir() { return sCacheDir; }
    public static String getDeviceOSVer() {
        return sDeviceOSVer;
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
    public static String getDeviceId() {
        return sDeviceId;
    }
    public static String getDeviceLanguage() {
        return sDeviceLanguage;
    }
    public static int getDeviceDisplayWidth() { return sDeviceDisplayWidth; }
    public static int getDeviceDisplayHeight() { return sDeviceDisplayHeight; }
    public static float getDeviceDPIWidth() {
        return sDeviceDPIWidth;
    }
    public static float getDeviceDPIHeight() {
        return sDeviceDPIHeight;
    }
    public static String getInstallerPackageName() { return sInstallerPackageName; }
    public static String getAppVersion() { return sAppVersion; }
    /**
     * Polls every 20 ms with no timeout, and an interrupt is swallowed while polling continues.
     * Because the flag starts false, this returns only after the onCreate thread sets it.
     */
    private static void waitForAdId() {
        while (!sIsAdIdReady.get()) {
            try {
                Thread.sleep(20);
            } catch(Throwable ignore) {
            }
        }
    }
    /**
     * Blocks the calling thread until the ad-ID lookup ends, so a call before onCreate never
     * returns.
     */
    public static String getAdId() {
        waitForAdId();
        return sAdId;
    }
    public static String getIDFV() { return sIDFV; }
    /**
     * Makes a new random UUID on each call and does not store it, so two calls give different
     * values.
     */
    public static String getUUId() {
        return UUID.randomUUID().toString();
    }
    public static native boolean init(String gameId, String userId, String secretKey, int storeId, int devMode, double lat, double lon, int country, boolean uncaughtExceptionReporting, boolean disableAuthentication, boolean allowLogging);
    public static native void term();
    public static native void onPause();
    public static native void onResume();
    public static native void setUserId(String id);
    public static native void flushCache();
    public static native boolean errorOccurred();
    public static native boolean warningOccurred();
    public static native void recordEvent(long eventHandle);
    public static native long newEvent(String eventName, String sessionId, int flags);
    public static native void addEventIntParameter(long eventHandle, String paramName, int paramValue);
    public static native void addEventStringParameter(long eventHandle, String paramName, String paramValue);
    public static native long gameLaunch();
    public static native long gameClose();
    public static native long purchase(String cookie, int metadataHash);
    public static native long purchaseIap(String itemName, int metadataHash);
    public static native long progression(String eventLabel, String sessionId, int countryId, int levelAttempted, int levelReached, int attempts);
    public static native void addEventTransaction(long eventHandle, String transactionName, String transactionId, long price, long newBalance);
    public static native long collectEarnings(String pointName, int pointValue);
    public static native long uiClick(String buttonName, String uiName, int countryId);
    public static native long uiView(String uiName, int countryId);
    public static native long userLevelUp(long longTime, long timestamp, int level);
    public static native long ftueStep(String stepName);
    public static native long tutorialComplete(String name);
    public static native void addEventProgression(long eventHandle, String type, int worldId, int levelId, int stageId);
    public static native long advertisementStart(String name, String param);
    public static native long advertisementOpportunity(String name, String param, boolean value, String errorMessage);
    public static native long advertisementComplete(String name, String param);
    public static native long advertisementFailed(String name, String param, boolean removeFromCap);
    public static native long advertisementReward(String name, String param);
    public static native long campaignProgression(String param, int countryId, int value);
    public static native long missionStart(String param, int countryId);
    public static native long missionEnd(String param, int countryId);
    /**
     * issueRequest calls onData once for each chunk it reads; a false return stops the transfer.
     * It calls onComplete once at the end, except on that stop path.
     */
    public static native boolean onData(int requestId, byte[] data, int length);
    public static native void onComplete(int requestId, boolean error, int statusCode);
    public static native void addUserId(String userId, String country);

    /**
     * Runs synchronously on the caller's thread. Each header must look like "Name: value" with
     * exactly one character after the colon. For example, "Accept: text/plain" gives name "Accept"
     * and value "text/plain", and "A:b" gives value "". An entry with no colon, or one that starts
     * with a colon, is skipped. headers must not be null.
     */
    public static void issueRequest(final int requestId, final String strURL, final String type, final String[] headers, final byte[] data) {
        HttpURLConnection connection = null;
        OutputStream outputStream = null;
        InputStream inputStream = null;
        boolean error = false;
        int responseCode = 0;
        try {
            URL url = new URL(strURL);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            // 300000 ms means each of the two timeouts is five minutes.
            connection.setReadTimeout(300000);
            connection.setConnectTimeout(300000);
            connection.setUseCaches(false);
            for (String header: headers) {
                int index = header.indexOf(":");
                if (index > 0) {
                    connection.setRequestProperty(header.substring(0, index), header.substring(index + 2));
                }
            }
            // POST relies on setDoOutput to select the method. PUT sets the method explicitly and
            // needs setDoOutput too to write its body. Both require data to be non-null. Any
            // other type sends no body.
            if (type.equals("POST")) {
                connection.setDoOutput(true);
                outputStream = connection.getOutputStream();
                outputStream.write(data);
            } else if (type.equals("PUT")) {
                connection.setRequestMethod(type);
                connection.setDoOutput(true);
                outputStream = connection.getOutputStream();
                outputStream.write(data);
            }
            // If getOutputStream already opened the connection, this call has no further effect.
            connection.connect();
            responseCode = connection.getResponseCode();
            // Only GET follows a 301 or 302, by opening the Location URL. responseCode becomes the
            // new connection's status, and that is what onComplete receives.
            if (type.equals("GET") && ((responseCode == HttpURLConnection.HTTP_MOVED_PERM) || (responseCode == HttpURLConnection.HTTP_MOVED_TEMP))) {
                String newUrl = connection.getHeaderField("Location");
                connection.disconnect();
                // The redirected connection gets none of the original headers or timeouts, and
                // only one redirect is followed; a second 301 or 302 is read as the response.
                connection = (HttpURLConnection) new URL(newUrl).openConnection();
                responseCode = connection.getResponseCode();
            }
            if (responseCode >= 400) {
                // getErrorStream can return null, for example when there is no body. The read loop
                // is then skipped, and onComplete still gets the status.
                inputStream = connection.getErrorStream();
            } else {
                inputStream = connection.getInputStream();
            }
            String encoding = connection.getContentEncoding();
            // Only an exact Content-Encoding of "gzip" is unwrapped; any other encoding is passed
            // to onData as received.
            if (encoding != null && encoding.equals("gzip")) {
                inputStream = new GZIPInputStream(new BufferedInputStream(inputStream));
            }
            // The same array is filled again on each pass, so only the first read bytes of each
            // onData call are new.
            byte[] buffer = new byte[8192];
            while (inputStream != null) {
                int read = inputStream.read(buffer);
                // A return of -1 at end of stream, or 0, ends the loop normally.
                if (read <= 0) {
                    break;
                }
                if (!onData(requestId, buffer, read)) {
                    // Native side stopped the transfer: clean up without reporting completion
                    connection.disconnect();
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    if (outputStream != null) {
                        outputStream.close();
                    }
                    // Returns without calling onComplete. If a close here throws, the catch below
                    // sets error, cleanup still runs, and onComplete is called after all.
                    return;
                }
            }
        } catch (MalformedURLException e) {
            // A malformed URL is reported without the error flag set
            android.util.Log.e("HELIOS", "ERROR: Malformed URL:" + strURL + "\n" + (e.getMessage() != null ? e.getMessage() : "NULL EXCEPTION"));
            // error stays false and responseCode stays 0, so onComplete receives (false, 0).
            e.printStackTrace();
        } catch (SocketTimeoutException e) {
            error = true;
            responseCode = 703; // status code reported to native code on timeout
            android.util.Log.e("HELIOS", "ERROR: " + (e.getMessage() != null ? e.getMessage() : "NULL EXCEPTION"));
            e.printStackTrace();
        } catch (Exception e) {
            // This also catches a NullPointerException from null headers or from null data on POST
            // or PUT. responseCode keeps any status already read, so a failure while reading the
            // body reports that status with error set.
            error = true;
            android.util.Log.e("HELIOS", "ERROR: " + (e.getMessage() != null ? e.getMessage() : "NULL EXCEPTION"));
            e.printStackTrace();
        }
        // Runs on every path except the onData stop. A close failure here sets error even when the
        // request itself succeeded.
        try {
            if (connection != null) {
                connection.disconnect();
            }
            if (inputStream != null) {
                inputStream.close();
            }
            if (outputStream != null) {
                outputStream.close();
            }
        } catch (Exception e) {
            error = true;
            android.util.Log.e("HELIOS", "ERROR: " + (e.getMessage() != null ? e.getMessage() : "NULL EXCEPTION"));
            e.printStackTrace();
        }
        onComplete(requestId, error, responseCode);
    }
}

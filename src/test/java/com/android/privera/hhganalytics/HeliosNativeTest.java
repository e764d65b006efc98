/*
 * Checks the device facts HeliosNative reports after a launch through TestDevice. It also runs
 * HeliosNative's requests against a LoopbackServer and reads what the native callbacks received
 * through ShadowHeliosNative, keyed by request id. Unlike HTTPNativeTest, no test waits: the latch
 * counts are read right after issueRequest returns, so each request must run to completion inside
 * that call.
 */
package com.android.privera.hhganalytics;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;

import com.android.privera.LoopbackServer;
import com.android.privera.TestDevice;

import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.NativeRequest;
import stubs.ShadowHeliosNative;

@RunWith(RobolectricTestRunner.class)
public class HeliosNativeTest {

    private static final String[] NO_HEADERS = {};

    @Test
    public void launchFillsTheDeviceFacts() throws Exception {
        Activity activity = TestDevice.launch();

        // getCacheDir is expected to equal the internal files directory, not a cache directory.
        assertEquals(activity.getFilesDir().getAbsolutePath(), HeliosNative.getCacheDir());
        assertEquals("14", HeliosNative.getDeviceOSVer());
        assertEquals("Pixel 8", HeliosNative.getDeviceModel());
        assertEquals("Google", HeliosNative.getDeviceManufacturer());
        assertEquals("shiba", HeliosNative.getDeviceName());
        assertEquals("a1b2c3", HeliosNative.getDeviceId());
        assertEquals("fr_CA", HeliosNative.getDeviceLanguage());
        assertEquals(1080, HeliosNative.getDeviceDisplayWidth());
        assertEquals(2400, HeliosNative.getDeviceDisplayHeight());
        assertEquals(411f, HeliosNative.getDeviceDPIWidth(), 0f);
        assertEquals(412f, HeliosNative.getDeviceDPIHeight(), 0f);
        // No installer is registered in this test, so "" is expected. The IDFV is expected to be
        // empty as well.
        assertEquals("", HeliosNative.getInstallerPackageName());
        assertEquals("1.0", HeliosNative.getAppVersion());
        assertEquals("", HeliosNative.getIDFV());
        // Runs off the test thread with a ten-second limit, and expects "" as the ad ID.
        assertEquals("", Executors.newSingleThreadExecutor().submit(HeliosNative::getAdId).get(10, SECONDS));
        // Two calls must differ, so each call yields a new identifier.
        assertNotEquals(HeliosNative.getUUId(), HeliosNative.getUUId());
    }

    @Test
    public void requestsSendTheirBodiesAndCompleteBeforeReturning() throws Exception {
        try (LoopbackServer server = new LoopbackServer()) {
            HeliosNative.issueRequest(1, server.url() + "/events", "GET", new String[] {"X-Token: abc"}, null);
            NativeRequest get = ShadowHeliosNative.request(1);
            // A count of 0 right after the call is what shows the request completed before
            // issueRequest returned.
            assertEquals(0, get.completed.getCount());
            assertEquals("abc", server.requestHeaders.getFirst("X-Token"));
            assertEquals("hello", get.body.toString(UTF_8));
            assertFalse(get.failed);
            assertEquals(200, get.status);

            for (String type : new String[] {"POST", "PUT"}) {
                // Both requests reuse id 2, so the record's body collects both replies while
                // status is overwritten. Only the final status is checked, after the loop.
                HeliosNative.issueRequest(2, server.url() + "/events", type, NO_HEADERS, (type + " body").getBytes(UTF_8));
                assertEquals(type, server.method);
                assertEquals(type + " body", server.requestBodyText());
            }
            assertEquals(200, ShadowHeliosNative.request(2).status);
        }
    }

    @Test
    public void serverErrorDeliversItsBodyAndStatus() throws Exception {
        try (LoopbackServer server = new LoopbackServer()) {
            server.status = 500;
            server.reply = "broken";
            HeliosNative.issueRequest(3, server.url() + "/events", "GET", NO_HEADERS, null);

            NativeRequest received = ShadowHeliosNative.request(3);
            assertEquals("broken", received.body.toString(UTF_8));
            assertFalse(received.failed);
            assertEquals(500, received.status);
        }
    }

    @Test
    public void refusedDataStopsWithoutCompletion() throws Exception {
        try (LoopbackServer server = new LoopbackServer()) {
            // The record is fetched first so that refuseData is set before any data arrives. Once
            // issueRequest returns, stopped is at 0 and completed is still at 1.
            NativeRequest received = ShadowHeliosNative.request(4);
            received.refuseData = true;
            HeliosNative.issueRequest(4, server.url() + "/events", "GET", NO_HEADERS, null);

            assertEquals(0, received.stopped.getCount());
            assertEquals(1, received.completed.getCount());
        }
    }

    @Test
    public void malformedUrlCompletesWithoutError() {
        // No server is needed here: the URL has no scheme, and the request still completes with
        // status 0 and failed false.
        HeliosNative.issueRequest(5, "no-scheme/events", "GET", NO_HEADERS, null);

        NativeRequest received = ShadowHeliosNative.request(5);
        assertEquals(0, received.completed.getCount());
        assertFalse(received.failed);
        assertEquals(0, received.status);
    }
}

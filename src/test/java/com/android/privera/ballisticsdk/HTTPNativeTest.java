/*
 * Drives HTTPNative.issueRequest against a fresh LoopbackServer in each test and checks both sides
 * of each request. The server side is what the server recorded. The other side is what the native
 * callbacks, shadowed by ShadowHTTPNative, received for the request id. Each test waits up to ten
 * seconds on the request's completed latch before asserting. Request ids differ across tests
 * because ShadowHTTPNative keeps its records in a static map. The arguments after the method are
 * the body, the part start offsets, the part file names and "Key: value" header lines.
 */
package com.android.privera.ballisticsdk;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.privera.LoopbackServer;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.NativeRequest;
import stubs.ShadowHTTPNative;

@RunWith(RobolectricTestRunner.class)
public class HTTPNativeTest {

    private static final Integer[] NO_BOUNDARIES = {};
    private static final String[] NO_NAMES = {};
    private static final String[] NO_HEADERS = {};

    private LoopbackServer server;

    @Before
    public void startServer() throws Exception {
        server = new LoopbackServer();
    }

    @After
    public void stopServer() {
        server.close();
    }

    /**
     * Fetches or creates the record for req, and fails the test if onComplete has not run within
     * ten seconds.
     */
    private static NativeRequest completed(long req) throws InterruptedException {
        NativeRequest received = ShadowHTTPNative.request(req);
        assertTrue("onComplete was not called", received.completed.await(10, SECONDS));
        return received;
    }

    @Test
    public void getSendsHeadersAndDeliversHeadersBodyAndStatus() throws Exception {
        HTTPNative.issueRequest(1, server.url(), "items", "GET", null, NO_BOUNDARIES, NO_NAMES, new String[] {"X-Token: abc"});

        NativeRequest received = completed(1);
        assertEquals("GET", server.method);
        assertEquals("abc", server.requestHeaders.getFirst("X-Token"));
        // com.sun.net.httpserver writes header names as an initial capital followed by lowercase,
        // so X-Reply arrives as "X-reply". Counting the matches makes a duplicated line fail the
        // test.
        assertEquals(1, Collections.frequency(received.headers, "X-reply: one"));
        assertEquals("hello", received.body.toString(UTF_8));
        assertFalse(received.failed);
        assertEquals(200, received.status);
    }

    @Test
    public void postAndPutSendTheirBodies() throws Exception {
        HTTPNative.issueRequest(2, server.url(), "items", "POST", "raw body".getBytes(UTF_8), NO_BOUNDARIES, NO_NAMES, NO_HEADERS);
        assertEquals(200, completed(2).status);
        assertEquals("POST", server.method);
        assertEquals("raw body", server.requestBodyText());

        HTTPNative.issueRequest(3, server.url(), "items/1", "PUT", "put body".getBytes(UTF_8), NO_BOUNDARIES, NO_NAMES, NO_HEADERS);
        assertEquals(200, completed(3).status);
        assertEquals("PUT", server.method);
        assertEquals("put body", server.requestBodyText());
    }

    @Test
    public void multipartPostSendsEachPartUnderItsName() throws Exception {
        // The offsets {0, 3} split "abcdefg": the first part is bytes 0 to 2 ("abc"), and the
        // second runs from 3 to the end ("defg"). The file extension picks each part's content
        // type: .txt gives text/plain and .png gives image/png.
        HTTPNative.issueRequest(4, server.url(), "upload", "POST", "abcdefg".getBytes(UTF_8), new Integer[] {0, 3}, new String[] {"a.txt", "b.png"}, NO_HEADERS);

        assertEquals(200, completed(4).status);
        // The boundary is a fixed string, so the whole multipart body can be compared byte for
        // byte below.
        assertEquals("multipart/form-data; boundary=*H*O*T*H*E*A*D*", server.requestHeaders.getFirst("Content-Type"));
        String part = "--*H*O*T*H*E*A*D*\r\nContent-Disposition: form-data;name=\"file\";filename=\"%s\"\r\n"
                + "Content-Type: %s\r\nContent-Transfer-Encoding: binary\r\n\r\n%s\r\n";
        assertEquals(String.format(part, "a.txt", "text/plain", "abc") + String.format(part, "b.png", "image/png", "defg")
                + "--*H*O*T*H*E*A*D*--\r\n", server.requestBodyText());
    }

    @Test
    public void gzipResponseReachesTheEngineUnpacked() throws Exception {
        // The server compresses the reply, and the body is expected back as plain text, so
        // decompression must happen before onData.
        server.gzip = true;
        server.reply = "packed reply";
        HTTPNative.issueRequest(5, server.url(), "items", "GET", null, NO_BOUNDARIES, NO_NAMES, NO_HEADERS);

        assertEquals("packed reply", completed(5).body.toString(UTF_8));
    }

    @Test
    public void errorStatusDeliversTheErrorBody() throws Exception {
        server.status = 404;
        server.reply = "not here";
        HTTPNative.issueRequest(6, server.url(), "missing", "GET", null, NO_BOUNDARIES, NO_NAMES, NO_HEADERS);

        NativeRequest received = completed(6);
        assertEquals("not here", received.body.toString(UTF_8));
        // A 404 does not count as a failure: failed stays false, and the error body still arrives
        // through onData.
        assertFalse(received.failed);
        assertEquals(404, received.status);
    }

    @Test
    public void refusedDataStopsTheTransferWithoutCompletion() throws Exception {
        // The record is created before the request so that refuseData is already set at the first
        // onData. That call counts down stopped, and the half-second wait confirms that no
        // onComplete follows.
        NativeRequest received = ShadowHTTPNative.request(7);
        received.refuseData = true;
        HTTPNative.issueRequest(7, server.url(), "items", "GET", null, NO_BOUNDARIES, NO_NAMES, NO_HEADERS);

        assertTrue(received.stopped.await(10, SECONDS));
        assertFalse(received.completed.await(500, MILLISECONDS));
    }

    @Test
    public void malformedUrlAndRefusedConnectionAreReported() throws Exception {
        // A URL with no scheme still reaches onComplete, with failed false and status 0. A refused
        // connection sets failed instead.
        HTTPNative.issueRequest(8, "no-scheme", "items", "GET", null, NO_BOUNDARIES, NO_NAMES, NO_HEADERS);
        NativeRequest malformed = completed(8);
        assertFalse(malformed.failed);
        assertEquals(0, malformed.status);

        // After close, url() points at a port where nothing listens.
        server.close();
        HTTPNative.issueRequest(9, server.url(), "items", "GET", null, NO_BOUNDARIES, NO_NAMES, NO_HEADERS);
        assertTrue(completed(9).failed);
    }
}

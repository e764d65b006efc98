/*
 * Stand-in for the native engine library bfmod (not rebuilt here): a Robolectric shadow of the
 * native callbacks of HTTPNative, keeping what each request received.
 */
package stubs;

import com.android.privera.ballisticsdk.HTTPNative;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(HTTPNative.class)
public class ShadowHTTPNative {

    private static final Map<Long, NativeRequest> REQUESTS = new ConcurrentHashMap<>();

    public static NativeRequest request(long req) {
        return REQUESTS.computeIfAbsent(req, key -> new NativeRequest());
    }

    @Implementation
    protected static void onHeader(long req, byte[] data, int length) {
        request(req).headers.add(new String(data, 0, length, StandardCharsets.UTF_8));
    }

    @Implementation
    protected static boolean onData(long req, byte[] buffer, int length) {
        return request(req).onData(buffer, length);
    }

    @Implementation
    protected static void onComplete(long req, boolean failed, int responseCode) {
        request(req).onComplete(failed, responseCode);
    }
}

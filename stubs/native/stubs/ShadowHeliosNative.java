/*
 * Stand-in for the native analytics library helios (not rebuilt here): a Robolectric shadow of
 * the native callbacks of HeliosNative, keeping what each request received. Its other native
 * methods have no shadow and return 0, false or null.
 */
package stubs;

import com.android.privera.hhganalytics.HeliosNative;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(HeliosNative.class)
public class ShadowHeliosNative {

    private static final Map<Integer, NativeRequest> REQUESTS = new ConcurrentHashMap<>();

    public static NativeRequest request(int requestId) {
        return REQUESTS.computeIfAbsent(requestId, key -> new NativeRequest());
    }

    @Implementation
    protected static boolean onData(int requestId, byte[] data, int length) {
        return request(requestId).onData(data, length);
    }

    @Implementation
    protected static void onComplete(int requestId, boolean error, int statusCode) {
        request(requestId).onComplete(error, statusCode);
    }
}

/*
 * Part of the stand-ins for the native libraries bfmod and helios (not rebuilt here): what the
 * native side received for one request through the Java callbacks.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

public final class NativeRequest {

    /** Response headers, one "Key: v1, v2" line each. */
    public final List<String> headers = new CopyOnWriteArrayList<>();
    public final ByteArrayOutputStream body = new ByteArrayOutputStream();
    /** Counted down by onComplete. */
    public final CountDownLatch completed = new CountDownLatch(1);
    /** Counted down when onData answers false. */
    public final CountDownLatch stopped = new CountDownLatch(1);
    /** Set by a caller to make onData answer false, stopping the transfer. */
    public volatile boolean refuseData;
    public volatile boolean failed;
    public volatile int status = -1;

    boolean onData(byte[] buffer, int length) {
        if (refuseData) {
            stopped.countDown();
            return false;
        }
        body.write(buffer, 0, length);
        return true;
    }

    void onComplete(boolean failed, int status) {
        this.failed = failed;
        this.status = status;
        completed.countDown();
    }
}

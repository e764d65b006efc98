/*
 * Serves every path on a loopback port picked by the system and records the method, headers and
 * body of the latest request in the public fields. It replies with the current status and reply
 * text, gzip-compressed when gzip is set. Tests set status, reply and gzip before issuing a
 * request, then read the recorded fields once the request has completed. The fields are volatile
 * because the handler runs on the server's own thread.
 */
package com.android.privera;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

/** An HTTP server on 127.0.0.1 for the request tests: keeps the last request, answers with the set reply. */
public final class LoopbackServer implements AutoCloseable {

    public volatile String method;
    public volatile Headers requestHeaders;
    public volatile byte[] requestBody;
    public volatile int status = 200;
    public volatile String reply = "hello";
    public volatile boolean gzip;

    private final HttpServer server;

    public LoopbackServer() throws IOException {
        // Port 0 asks the system for a free port, and url() reads back the one it picked.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            method = exchange.getRequestMethod();
            requestHeaders = exchange.getRequestHeaders();
            // The upload is drained in full before replying, so requestBody holds the whole body,
            // for example every part of a multipart POST.
            requestBody = exchange.getRequestBody().readAllBytes();
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            if (gzip) {
                ByteArrayOutputStream packed = new ByteArrayOutputStream();
                try (GZIPOutputStream out = new GZIPOutputStream(packed)) {
                    out.write(body);
                }
                // The length passed to sendResponseHeaders must be that of the compressed bytes,
                // so body is replaced before the headers go out.
                body = packed.toByteArray();
                exchange.getResponseHeaders().add("Content-Encoding", "gzip");
            }
            // Gives the client a fixed extra header to pass on. HTTPNativeTest checks that it
            // arrives exactly once.
            exchange.getResponseHeaders().add("X-Reply", "one");
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Throws NullPointerException if no request has reached the server yet.
     */
    public String requestBodyText() {
        return new String(requestBody, StandardCharsets.UTF_8);
    }

    @Override
    public void close() {
        // A delay of 0 stops the server at once. HTTPNativeTest closes it early, then requests its
        // old url() to get a failed connection.
        server.stop(0);
    }
}

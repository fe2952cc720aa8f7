/*
 * Runs an HTTP server inside the test process on a free loopback port, so a test can give each
 * path a fixed response and get back the full URL to load. Every request first raises the shared
 * hits counter, then waits on gate if one is set, so a test can count background fetches and hold
 * a transfer half done.
 */
package com.free.videodownloader.browser;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/** A test's HTTP server on loopback: each path answers with its status, content type and body. */
public class LocalServer {
    private final HttpServer server;
    public final AtomicInteger hits = new AtomicInteger();
    /** When set, answers wait until it is counted down. */
    public volatile CountDownLatch gate;

    public LocalServer() throws IOException {
        // Port 0 lets the system pick a free port, and url reads the chosen one back from
        // getAddress.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.start();
    }

    public String serve(String path, int status, String type, byte[] body) {
        server.createContext(path, exchange -> {
            // Counted before the gate wait, so a test polling hits sees a request as soon as it
            // arrives, even while it is held.
            hits.incrementAndGet();
            try {
                if (gate != null) {
                    gate.await();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        return url(path);
    }

    public String url(String path) {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + path;
    }

    public void stop() {
        server.stop(0);
    }
}

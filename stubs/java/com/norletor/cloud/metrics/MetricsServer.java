// Stand-in for the cloud metrics server that ReportLog.send POSTs log entries to (the region provider's
// URL for service "metrics"). An HTTPS server on localhost (com.sun.net.httpserver) on a free port:
// a POST whose body is a JSON array is kept and answered 200; any other request is answered 400.
// Its key is the localhost certificate in stubs/localhost.p12, which surefire's JVM also trusts.
package com.norletor.cloud.metrics;

import android.util.Log;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class MetricsServer {

    private static final String TAG = "MetricsServer";

    private final HttpsServer server;
    private final ExecutorService executor;
    private final List<String> bodies = new CopyOnWriteArrayList<>();

    private MetricsServer(SSLContext sslContext) throws IOException {
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, TAG);
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        Log.d(TAG, "Listening on " + getUrl("/"));
    }

    /** Starts a server with the key of the JVM's trust store (see {@link #sslContext()}). */
    public static MetricsServer start() throws IOException, GeneralSecurityException {
        return new MetricsServer(sslContext());
    }

    /**
     * A TLS context whose key store is the JVM's trust store (the system properties
     * javax.net.ssl.trustStore, trustStorePassword and trustStoreType, which surefire sets to
     * stubs/localhost.p12), so that HttpsURLConnection trusts a server that uses it.
     */
    public static SSLContext sslContext() throws IOException, GeneralSecurityException {
        String path = System.getProperty("javax.net.ssl.trustStore");
        if (path == null) {
            throw new IllegalStateException("javax.net.ssl.trustStore is not set");
        }
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
        KeyStore keyStore = KeyStore.getInstance(
                System.getProperty("javax.net.ssl.trustStoreType", KeyStore.getDefaultType()));
        try (InputStream in = new FileInputStream(path)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers =
                KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers.getKeyManagers(), null, null);
        return sslContext;
    }

    private int getPort() {
        return server.getAddress().getPort();
    }

    /** https://localhost:<port><path>, e.g. getUrl("/metrics"). */
    public String getUrl(String path) {
        return "https://localhost:" + getPort() + (path.startsWith("/") ? path : "/" + path);
    }

    /** The kept bodies (each a JSON array), in the order received. */
    public List<String> getBodies() {
        return new ArrayList<>(bodies);
    }

    public void clearBodies() {
        bodies.clear();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
        Log.d(TAG, "Stopped");
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] raw;
            try (InputStream in = exchange.getRequestBody()) {
                raw = in.readAllBytes();
            }
            String body = new String(raw, StandardCharsets.UTF_8);
            String path = exchange.getRequestURI().getPath();
            if (!"POST".equals(exchange.getRequestMethod())) {
                Log.d(TAG, exchange.getRequestMethod() + " " + path + ": 400");
                respond(exchange, 400, "Only POST of a JSON array is accepted");
                return;
            }
            try {
                new JSONArray(body);
            } catch (JSONException e) {
                Log.d(TAG, "POST " + path + ": not a JSON array, 400");
                respond(exchange, 400, "Not a JSON array: " + e.getMessage());
                return;
            }
            bodies.add(body);
            Log.d(TAG, "POST " + path + ": kept " + raw.length + " bytes, 200");
            respond(exchange, 200, "OK");
        } finally {
            exchange.close();
        }
    }

    private static void respond(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

// Stand-in for the maker's download-link server, which ScreenSharingAppsProvider asks for the Mirror
// app's link: GET https://downloads.vendor.example/resources/smartmirror/<serial>. An HTTPS server on
// 127.0.0.1:443 (surefire's jdk.net.hosts.file maps the host name here) with MetricsServer's key:
// a serial that a run gave a link for is answered 200 {"status": "<link>"}; any other serial 400.
package com.norletor.cloud.downloads;

import android.util.Log;

import com.norletor.cloud.metrics.MetricsServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class DownloadLinkServer {

    private static final String TAG = "DownloadLinkServer";
    private static final String PATH = "/resources/smartmirror/";

    private final HttpsServer server;
    private final Map<String, String> links = new ConcurrentHashMap<>();

    private DownloadLinkServer() throws IOException, GeneralSecurityException {
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(MetricsServer.sslContext()));
        server.createContext(PATH, this::handle);
        server.start();
        Log.d(TAG, "Listening on 127.0.0.1:443");
    }

    public static DownloadLinkServer start() throws IOException, GeneralSecurityException {
        return new DownloadLinkServer();
    }

    /** Serves the link for the board with the given serial. */
    public void setLink(String serial, String link) {
        links.put(serial, link);
    }

    public void stop() {
        server.stop(0);
        Log.d(TAG, "Stopped");
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String link = links.get(path.substring(PATH.length()));
            if (link == null) {
                Log.d(TAG, path + ": 400");
                respond(exchange, 400, "Serial Number not found");
                return;
            }
            Log.d(TAG, path + ": " + link);
            respond(exchange, 200, "{\"status\": " + JSONObject.quote(link) + "}");
        } finally {
            exchange.close();
        }
    }

    private static void respond(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

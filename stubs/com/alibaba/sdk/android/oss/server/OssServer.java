// Our own helper, not part of the OSS SDK: a local OSS endpoint on 127.0.0.1 that stores PUT objects and serves them back by GET.
package com.alibaba.sdk.android.oss.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Path style {@code /bucket/key}, or virtual-host style {@code Host: bucket.127.0.0.1:PORT}; query strings (signatures) are ignored. */
public final class OssServer {
    private final HttpServer server;
    private final Map<String, byte[]> objects = new ConcurrentHashMap<>();

    private OssServer(HttpServer server) { this.server = server; }

    public static OssServer start() throws IOException {
        OssServer oss = new OssServer(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0));
        oss.server.createContext("/", oss::handle);
        oss.server.start();
        return oss;
    }

    public String endpoint() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    /** The stored bytes, or null if nothing was put there. */
    public byte[] get(String bucket, String key) { return objects.get(bucket + "/" + key); }

    public void stop() { server.stop(0); }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath(); // decoded, without the query
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            String name = host.endsWith(".127.0.0.1") ? host.substring(0, host.length() - 10) + path : path.substring(1);
            byte[] body = exchange.getRequestBody().readAllBytes();
            exchange.getResponseHeaders().set("x-oss-request-id", UUID.randomUUID().toString().replace("-", "").toUpperCase());
            if (!name.contains("/") || name.endsWith("/")) {
                exchange.sendResponseHeaders(400, -1);
            } else if ("PUT".equals(exchange.getRequestMethod())) {
                objects.put(name, body);
                exchange.getResponseHeaders().set("ETag", "\"" + md5Hex(body) + "\"");
                exchange.sendResponseHeaders(200, -1);
            } else if ("GET".equals(exchange.getRequestMethod())) {
                byte[] data = objects.get(name);
                if (data == null) {
                    // A missing key gets a bare 404 with no body, whereas OSS itself answers with
                    // an XML NoSuchKey error body.
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                exchange.getResponseHeaders().set("ETag", "\"" + md5Hex(data) + "\"");
                exchange.sendResponseHeaders(200, data.length == 0 ? -1 : data.length);
                try (OutputStream out = exchange.getResponseBody()) { out.write(data); }
            } else {
                // HEAD and DELETE also land here with 405, though OSS serves both on objects.
                exchange.sendResponseHeaders(405, -1);
            }
        }
    }

    private static String md5Hex(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) hex.append(String.format("%02X", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}

/*
 * Stand-in for the crash server (cosmos-compass-api.immomo.com) and the referee server
 * (referee.immomo.com), which can't be had here. The library reaches it through the JVM's http
 * proxy setting, so it answers requests for those two names and for its own address, and 502 for
 * any other host. Uploads are stored under DIR/uploads; launch, pages and applog params are
 * appended as one line each to DIR/<endpoint>.log.
 *
 * Run: java stubs/server/CrashServer.java PORT DIR
 */
package com.mm.rifle.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class CrashServer {
    static final String API_HOST = "cosmos-compass-api.immomo.com";
    static final String REFEREE_HOST = "referee.immomo.com";

    private final int port;
    private final File dir;
    private final HttpServer server;

    public CrashServer(int port, File dir) throws IOException {
        this.port = port;
        this.dir = dir;
        dir.mkdirs();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        CrashServer server = new CrashServer(Integer.parseInt(args[0]), new File(args[1]));
        server.start();
        System.out.println("stand-in crash server on 127.0.0.1:" + args[0] + ", writing to " + args[1]);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private boolean servesHost(String hostHeader) {
        if (hostHeader == null) {
            return false;
        }
        String host = hostHeader.contains(":") ? hostHeader.substring(0, hostHeader.lastIndexOf(':')) : hostHeader;
        if (API_HOST.equals(host) || REFEREE_HOST.equals(host)) {
            return true;
        }
        return ("127.0.0.1:" + port).equals(hostHeader) || ("localhost:" + port).equals(hostHeader);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (!servesHost(exchange.getRequestHeaders().getFirst("Host"))) {
                respond(exchange, 502, "{\"code\":502,\"em\":\"unknown host\"}");
                return;
            }
            String path = exchange.getRequestURI().getPath();
            switch (path) {
                case "/api/crash/upload":
                    respond(exchange, 200, "{\"code\":" + storeUpload(exchange.getRequestHeaders().getFirst("Content-Type"), body) + "}");
                    break;
                case "/api/crash/launch":
                case "/api/crash/pages":
                case "/api/crash/applog":
                    appendParams(path.substring(path.lastIndexOf('/') + 1), new String(body, StandardCharsets.UTF_8));
                    respond(exchange, 200, "{\"code\":10000}");
                    break;
                case "/api/referee/config":
                    String self = "127.0.0.1:" + port;
                    respond(exchange, 200, "{\"idc\":{\"" + API_HOST + "\":[{\"host\":\"" + self + "\"}]},"
                            + "\"" + REFEREE_HOST + "\":[\"" + self + "\"],"
                            + "\"ec\":0,\"em\":\"success\",\"referee_update_interval\":86400,\"version\":1}");
                    break;
                default:
                    respond(exchange, 404, "{\"code\":404,\"em\":\"no such path\"}");
            }
        } finally {
            exchange.close();
        }
    }

    /**
     * Stores the multipart "file" part under DIR/uploads: 10000, or 10005 when that file name was
     * stored before, or 10001 when no file part came.
     */
    private int storeUpload(String contentType, byte[] body) throws IOException {
        int boundaryAt = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (boundaryAt < 0) {
            return 10001;
        }
        String delimiter = "--" + contentType.substring(boundaryAt + "boundary=".length()).trim();
        // ISO-8859-1 keeps one char per byte, so the file part turns back into its exact bytes.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(delimiter)) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0 || !part.substring(0, headerEnd).contains("name=\"file\"")) {
                continue;
            }
            String headers = part.substring(0, headerEnd);
            int nameAt = headers.indexOf("filename=\"");
            if (nameAt < 0) {
                continue;
            }
            String fileName = new File(headers.substring(nameAt + 10, headers.indexOf('"', nameAt + 10))).getName();
            String content = part.substring(headerEnd + 4, part.lastIndexOf("\r\n"));
            File uploads = new File(dir, "uploads");
            uploads.mkdirs();
            File target = new File(uploads, fileName);
            if (target.exists()) {
                return 10005;
            }
            try (OutputStream out = new FileOutputStream(target)) {
                out.write(content.getBytes(StandardCharsets.ISO_8859_1));
            }
            return 10000;
        }
        return 10001;
    }

    /**
     * The form body is URL-encoded: split at each '&' and '=', then decoded as UTF-8.
     */
    private void appendParams(String endpoint, String body) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        StringBuilder line = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            line.append(line.length() == 0 ? "" : "\t").append(param.getKey()).append('=').append(param.getValue());
        }
        try (OutputStream out = new FileOutputStream(new File(dir, endpoint + ".log"), true)) {
            out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void respond(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}

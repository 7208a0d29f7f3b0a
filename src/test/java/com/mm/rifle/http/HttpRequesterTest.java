/*
 * Tests HttpRequester.execute directly. The cases are a multipart upload with form params against
 * the StandIn server, a 503 with no body from a local HttpServer, and a chain of two interceptors
 * in which the first rewrites the URL. Requests to the API host go through the JVM's http proxy
 * setting to StandIn, so no real network is used.
 */
package com.mm.rifle.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.mm.rifle.StandIn;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpRequesterTest {
    private static final String API = "http://cosmos-compass-api.immomo.com/api/crash/";

    @Rule
    public final StandIn standIn = new StandIn();


    @Test
    public void multipartFileAndFormParamsArriveIntact() throws Exception {
        // 3 KiB plus 5 bytes, each set to its index cast to byte, so values wrap through the full
        // byte range and the length is not a multiple of 1024.
        byte[] bytes = new byte[1024 * 3 + 5];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) i;
        }
        File file = new File(Files.createTempDirectory("upload").toFile(), "bytes.zip");
        Files.write(file.toPath(), bytes);
        Map<String, String> params = new LinkedHashMap<>();
        params.put("appId", "app-tag");

        Response upload = HttpRequester.execute(new Request.Builder().url(API + "upload")
                .file(file).fileKey("file").params(params).build());
        assertEquals(200, upload.getCode());
        assertEquals("{\"code\":10000}", upload.getBody());
        // StandIn stores an uploaded file under uploads by its file name; byte equality shows the
        // multipart body arrived unchanged.
        assertArrayEquals(bytes, Files.readAllBytes(new File(standIn.dir, "uploads/bytes.zip").toPath()));

        // The info value holds spaces, =, &, + and a non-ASCII character, all of which must
        // survive form encoding; the launch log line joins params as key=value separated by tabs.
        params.put("info", "{\"page\":\"a b\",\"n\":1,\"msg\":\"x=1&y+z \u00e9\"}");
        assertEquals(200, HttpRequester.execute(new Request.Builder().url(API + "launch").params(params).build()).getCode());
        assertEquals(Arrays.asList("appId=app-tag\tinfo={\"page\":\"a b\",\"n\":1,\"msg\":\"x=1&y+z \u00e9\"}"), standIn.lines("launch"));
    }

    @Test
    public void errorWithoutBodyComesBackWithItsCode() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // A length of -1 sends the headers with no body, so execute must still return the code
            // together with an empty body.
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        server.start();
        try {
            Response response = HttpRequester.execute(new Request.Builder()
                    .url("http://127.0.0.1:" + server.getAddress().getPort() + "/api/crash/launch").build());
            assertEquals(503, response.getCode());
            assertEquals("", response.getBody());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void interceptorsRunInOrderAndHandOnTheirRequestToTheNetwork() throws Exception {
        List<String> order = new ArrayList<>();
        Map<String, String> params = new LinkedHashMap<>();
        params.put("pages", "[]");
        // Interceptors run in the order they were added. The first swaps the URL for the pages
        // endpoint, so the second sees the new URL and the request is logged under pages, not
        // launch.
        Request request = new Request.Builder().url(API + "launch").params(params)
                .addInterceptor(chain -> {
                    order.add("first");
                    return chain.proceed(chain.request().newBuilder().url(API + "pages").build());
                })
                .addInterceptor(chain -> {
                    order.add("second " + chain.request().getUrlString());
                    return chain.proceed(chain.request());
                }).build();

        assertEquals(200, HttpRequester.execute(request).getCode());
        assertEquals(Arrays.asList("first", "second " + API + "pages"), order);
        assertEquals(0, standIn.lines("launch").size());
        assertEquals(1, standIn.lines("pages").size());
    }
}

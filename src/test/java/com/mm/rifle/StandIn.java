package com.mm.rifle;

import static org.junit.Assert.fail;

import com.mm.rifle.stub.CrashServer;

import org.junit.rules.ExternalResource;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The stand-in server on the port that the JVM's http proxy setting names, running for one test.
 */
public final class StandIn extends ExternalResource {
    /**
     * The http.proxyPort system property must be set. Without it, unboxing null throws when this
     * class loads.
     */
    public static final int PORT = Integer.getInteger("http.proxyPort");

    public File dir;
    private CrashServer server;
    private final List<String> seenUploads = new ArrayList<>();

    @Override
    protected void before() throws IOException {
        // A fresh folder for each test means logs and uploads from other tests are never seen.
        dir = Files.createTempDirectory("stand-in").toFile();
        server = new CrashServer(PORT, dir);
        server.start();
    }

    @Override
    protected void after() {
        server.stop();
    }

    /**
     * Each request to the endpoint logs one line. A missing log file means no requests.
     */
    public List<String> lines(String endpoint) throws IOException {
        File log = new File(dir, endpoint + ".log");
        return log.exists() ? Files.readAllLines(log.toPath(), StandardCharsets.UTF_8) : Collections.<String>emptyList();
    }

    /**
     * listFiles gives null until the first upload creates the folder.
     */
    public File[] uploads() {
        File[] files = new File(dir, "uploads").listFiles();
        return files == null ? new File[0] : files;
    }

    /**
     * The value of one param in a logged request line.
     */
    public static String param(String line, String key) {
        // Pairs are tab-separated as key=value, and only the leading "key=" is cut. For example,
        // "appId=app-tag\tinfo={...}" gives "{...}" for "info".
        for (String pair : line.split("\t")) {
            if (pair.startsWith(key + "=")) {
                return pair.substring(key.length() + 1);
            }
        }
        return null;
    }

    /**
     * Waits for the next uploaded record and returns its entries.
     */
    public Map<String, String> awaitNewRecord() throws Exception {
        // Each call expects exactly one more upload than this rule has returned so far. An upload
        // arriving any other way throws the count off.
        int count = seenUploads.size() + 1;
        await("record " + count, () -> uploads().length == count);
        for (File upload : uploads()) {
            // The files come in no fixed order, so the one new name is found by excluding those
            // already seen.
            if (!seenUploads.contains(upload.getName())) {
                seenUploads.add(upload.getName());
                return unzip(upload);
            }
        }
        throw new AssertionError("no new record");
    }

    public static void await(String what, Callable<Boolean> condition) throws Exception {
        // The wait gives up after 15 seconds and polls every 50 ms.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    /**
     * The entries of an uploaded zip, name to text.
     */
    public static Map<String, String> unzip(File zip) throws IOException {
        Map<String, String> entries = new LinkedHashMap<>();
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip.toPath()))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                // readAllBytes stops at the end of the current entry, not at the end of the zip.
                entries.put(entry.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return entries;
    }

    /**
     * Waits for the start of the next second, so that the next crash record gets a folder name of
     * its own.
     */
    public static void nextSecond() throws InterruptedException {
        // For example, at 12.345 s this sleeps 1000 - 345 + 20 = 675 ms and wakes at 13.020 s. The
        // 20 ms puts it safely past the boundary.
        Thread.sleep(1000 - System.currentTimeMillis() % 1000 + 20);
    }
}

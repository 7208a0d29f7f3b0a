/*
 * Runs the example end to end from a plain main method. A local CrashServer is started on the port
 * given by the http.proxyPort system property and writes into target/example-server. JUnit then
 * runs the nested Robolectric test, which boots ExampleApp, reports an exception, crashes a thread
 * and stops its activity. The server is stopped in a finally block even if the run throws. After
 * that, any failures are printed, followed by what the server stored, and the exit code is 0 only
 * when the run succeeded.
 */
package com.mm.rifle.example;

import android.app.Activity;

import com.mm.rifle.Rifle;
import com.mm.rifle.RifleUtils;
import com.mm.rifle.stub.CrashServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * Boots ExampleApp under Robolectric with the stand-in server on the proxy port, opens an
 * activity, reports an exception, crashes a thread, leaves the app, and prints what the server got.
 */
public class ExampleRunner {
    static final File SERVER_DIR = new File("target/example-server");

    public static void main(String[] args) throws Exception {
        // Clearing the folder first keeps files from an earlier run out of the counts that
        // waitForUploads checks and out of the printout.
        RifleUtils.deleteRecursively(SERVER_DIR);
        CrashServer server = new CrashServer(Integer.getInteger("http.proxyPort"), SERVER_DIR);
        server.start();
        Result result;
        try {
            result = new JUnitCore().run(Run.class);
        } finally {
            server.stop();
        }
        for (org.junit.runner.notification.Failure failure : result.getFailures()) {
            System.out.println("run failed: " + failure.getTrace());
        }
        printReceived();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(application = ExampleApp.class)
    public static class Run {
        @Test
        public void run() throws Exception {
            ShadowLog.stream = System.out;
            // setup() takes the activity through create, start and resume, so a page is showing
            // before anything is reported.
            ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();

            Rifle.reportException(new IllegalStateException("reported by the example"));
            // Waits for one file in the uploads folder before the thread crash is made.
            waitForUploads(1);
            // Records are kept in one folder per second.
            Thread.sleep(1000);

            Thread crasher = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Nothing catches this, so it goes to the thread's uncaught-exception
                    // handling; join then waits for the thread to end before the second upload is
                    // awaited.
                    throw new IllegalArgumentException("crash in the example");
                }
            }, "example-crasher");
            crasher.start();
            crasher.join();
            waitForUploads(2);

            // Pausing and stopping the only activity leaves the app. The loop then polls up to 100
            // times at 50 ms, about five seconds, for applog.log and ends quietly if it never
            // appears.
            activity.pause().stop();
            for (int i = 0; i < 100 && !new File(SERVER_DIR, "applog.log").exists(); i++) {
                Thread.sleep(50);
            }
        }
    }

    /**
     * Polls the uploads folder every 50 ms for up to 200 tries, about ten seconds, and returns
     * once it holds at least count files. On timeout it also returns without failing, so a slow
     * upload shows only as a shorter printout.
     */
    static void waitForUploads(int count) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            String[] uploads = new File(SERVER_DIR, "uploads").list();
            if (uploads != null && uploads.length >= count) {
                return;
            }
            Thread.sleep(50);
        }
    }

    static void printReceived() throws Exception {
        System.out.println();
        System.out.println("=== the stand-in server received (" + SERVER_DIR + ") ===");
        File[] uploads = new File(SERVER_DIR, "uploads").listFiles();
        // listFiles gives null when the folder does not exist, which is treated as no uploads.
        for (File upload : uploads == null ? new File[0] : uploads) {
            System.out.println("upload " + upload.getName() + ":");
            try (ZipInputStream in = new ZipInputStream(Files.newInputStream(upload.toPath()))) {
                for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                    String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                    // Only info.json entries are printed in full; every other entry shows just its
                    // name and length in chars.
                    System.out.println("  " + entry.getName() + " (" + text.length() + " chars)"
                            + (entry.getName().endsWith("info.json") ? ": " + text : ""));
                }
            }
        }
        // Each endpoint's log is printed line by line only if the server wrote it.
        for (String endpoint : new String[] {"launch", "pages", "applog"}) {
            File log = new File(SERVER_DIR, endpoint + ".log");
            if (log.exists()) {
                for (String line : Files.readAllLines(log.toPath(), StandardCharsets.UTF_8)) {
                    System.out.println(endpoint + ": " + line);
                }
            }
        }
    }
}

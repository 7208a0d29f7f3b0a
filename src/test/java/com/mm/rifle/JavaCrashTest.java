/*
 * Crashes a thread through Rifle.testJavaCrash and follows what happens next. The previous default
 * handler must still get the throwable, the crash callback must fire once, and exactly one zip
 * must reach the server through the StandIn rule. The zip's info.json, jvm.dmp and breadcrumb log
 * are then checked field by field.
 */
package com.mm.rifle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JavaCrashTest {
    @Rule
    public final StandIn standIn = new StandIn();


    @Test
    public void uncaughtExceptionIsRecordedUploadedAndHandedOn() throws Exception {
        List<Throwable> handedOn = new ArrayList<>();
        // Installed before init, so the test can see that the throwable is still handed on to it
        // after the library has recorded the crash.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.add(e));
        List<String> callbacks = new ArrayList<>();
        Application app = RuntimeEnvironment.getApplication();
        Rifle.init(app, "app-tag", false, new UserStrategy.Builder().enableNativeCollector(false)
                .crashCallback((type, stack) -> callbacks.add(type + " " + stack)).build(), app.getPackageName());
        StandIn.await("launch report", () -> standIn.lines("launch").size() == 1);
        RifleLog.i("Test", "before the crash");
        // A message with a newline, so the log check below can show it is written escaped on one
        // line.
        RifleLog.w("Test", "line one\nline two");

        long before = System.currentTimeMillis();
        Thread crasher = new Thread(Rifle::testJavaCrash, "crasher");
        crasher.start();
        crasher.join();

        assertEquals(1, handedOn.size());
        assertEquals("this crash is only for test", handedOn.get(0).getMessage());
        assertEquals(1, callbacks.size());
        assertTrue(callbacks.get(0), callbacks.get(0).startsWith("java java.lang.RuntimeException: this crash is only for test"));
        StandIn.await("upload", () -> standIn.uploads().length == 1);
        // Once the upload is in, the java/unknownProcess folder under the crash root must hold no
        // records.
        assertEquals(0, new File(RifleUtils.getCrashRootDir(), "java/unknownProcess").list().length);

        Map<String, String> record = StandIn.unzip(standIn.uploads()[0]);
        JSONObject info = new JSONObject(record.get("crash/info.json"));
        assertEquals(1, info.getInt("crashType"));
        assertEquals("crasher", info.getString("threadName"));
        assertTrue(info.getLong("crashTimeMillis") >= before);
        assertEquals("DO_NOT_EXIT_ACTIVITY", info.getString("completePageName"));
        for (String key : new String[] {"ramLeft", "diskLeft", "sdcardLeft", "isForeground", "appVersion", "model", "deviceId"}) {
            assertTrue(key, info.has(key));
        }
        assertEquals(app.getPackageName(), info.getString("packageName"));

        JSONArray threads = new JSONArray(record.get("crash/jvm.dmp"));
        JSONObject crashThread = threads.getJSONObject(0);
        assertEquals("crasher", crashThread.getString("threadName"));
        assertEquals(1, crashThread.getInt("isCrashThread"));
        assertEquals("java.lang.RuntimeException", crashThread.getString("crashName"));
        assertEquals("this crash is only for test", crashThread.getString("crashMessage"));
        assertTrue(crashThread.getString("crashLine").startsWith("com.mm.rifle.CrashDumper.triggerTestCrash"));
        // jvm.dmp lists the crash thread first and more threads after it, the next one with
        // isCrashThread 0.
        assertTrue(threads.length() > 1);
        assertEquals(0, threads.getJSONObject(1).getInt("isCrashThread"));

        String logs = record.get("crash/logs/log_1.txt");
        assertTrue(logs, logs.matches("(?s)0\\|\\d+\\|I\\|before the crash\n1\\|\\d+\\|W\\|line one\\\\nline two\n"));
    }
}

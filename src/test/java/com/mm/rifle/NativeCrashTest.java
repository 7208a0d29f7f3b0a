/*
 * Checks native crash capture end to end. Rifle is initialised with the Java collector off, a
 * library loader that records each requested name and reports failure, and a crash callback that
 * records type and stack. A thread named native-crasher then calls Rifle.testNativeCrash. The test
 * expects one callback, and one upload whose zip holds the dump, info.json and a per-thread JSON
 * list with that thread marked as the crash thread. It also expects no dump files or pending
 * native records to be left behind.
 */
package com.mm.rifle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
public class NativeCrashTest {
    @Rule
    public final StandIn standIn = new StandIn();


    @Test
    public void nativeCrashIsRecordedWithItsDumpAndUploaded() throws Exception {
        List<String> asked = new ArrayList<>();
        List<String> callbacks = new ArrayList<>();
        // The loader lambda adds the name and then yields false through the && false, so the load
        // is reported as failed while the test can still check that exactly one library was asked
        // for.
        Rifle.init(RuntimeEnvironment.getApplication(), "app-tag", false, new UserStrategy.Builder().enableJavaCollector(false)
                .libraryLoader(name -> asked.add(name) && false)
                .crashCallback((type, stack) -> callbacks.add(type + " " + stack)).build(), "other-process");
        assertEquals(1, asked.size());

        // Crashing on a thread with its own name lets the dump and the thread list be matched
        // against that name; join makes the callback list final before it is read.
        Thread crasher = new Thread(Rifle::testNativeCrash, "native-crasher");
        crasher.start();
        crasher.join();

        assertEquals("[native native crash]", callbacks.toString());
        StandIn.await("upload", () -> standIn.uploads().length == 1);
        Map<String, String> record = StandIn.unzip(standIn.uploads()[0]);
        assertTrue(record.get("crash/stack.dmp").contains("native-crasher"));
        assertEquals(2, new JSONObject(record.get("crash/info.json")).getInt("crashType"));
        JSONArray threads = new JSONArray(record.get("crash/jvm.dmp"));
        boolean marked = false;
        for (int i = 0; i < threads.length(); i++) {
            JSONObject thread = threads.getJSONObject(i);
            if (thread.getInt("isCrashThread") == 1) {
                assertEquals("native-crasher", thread.getString("threadName"));
                marked = true;
            }
        }
        assertTrue(marked);
        // A .dmp left in the root directory or a record left under native/unknownProcess would
        // mean the crash files were not cleared after the upload.
        for (String name : RifleUtils.getRootDir().list()) {
            assertTrue(name, !name.endsWith(".dmp"));
        }
        assertEquals(0, new File(RifleUtils.getCrashRootDir(), "native/unknownProcess").list().length);
    }
}

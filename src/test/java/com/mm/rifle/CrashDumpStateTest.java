/*
 * Tests CrashDumpState.handle with a minimal record, and CrashDumper.dumpJavaStack on hand-built
 * throwables. The first test expects the record's folder to be marked while its stack is dumped,
 * so an upload of it then fails. The mark must be gone afterwards, and a second record of the same
 * type in the same second must be refused with one error. The second test reads jvm.dmp back as
 * JSON and checks how causes, a frame filter and the 300-line cap shape the stack list.
 */
package com.mm.rifle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CrashDumpStateTest {

    /**
     * A record that only writes one file, and keeps the errors it is told of.
     */
    private static class TestRecord implements CrashRecord {
        /**
         * Filled in from the calls handle makes, so the test can see state from inside the dump.
         */
        final List<String> errors = new ArrayList<>();
        File folder;
        boolean dumpingWhileWritten;
        /**
         * Starts true so the later assertFalse fails if dumpStack is never called.
         */
        boolean uploadedWhileWritten = true;

        @Override
        public void dumpStack(File folder) {
            this.folder = folder;
            dumpingWhileWritten = CrashDumpState.getInstance().isDumping(folder.getAbsolutePath());
            // Uploading from inside dumpStack is expected to fail, since the folder is still
            // marked as being written.
            uploadedWhileWritten = CrashUploader.uploadCrashSync(folder);
        }

        @Override
        public void handleError(String error) {
            errors.add(error);
        }

        @Override
        public String getThreadName() {
            return "worker";
        }

        @Override
        public String getThreadId() {
            return "1";
        }

        @Override
        public int getType() {
            return 1;
        }

        @Override
        public void onBasicInfoCollect(CrashInfo info) {
        }

        @Override
        public CrashCallback getCrashCallback() {
            return null;
        }

        @Override
        public boolean shortUpload() {
            // false keeps handle from starting a FastUploader, so only the test touches the
            // folder.
            return false;
        }

        @Override
        public String getStack() {
            // handle reads the stack only when there is a callback, and getCrashCallback returns
            // null, so this is never used.
            return "";
        }
    }

    @Test
    public void folderBeingWrittenIsSkippedAndASecondRecordInTheSameSecondIsRefused() throws Exception {
        Rifle.init(RuntimeEnvironment.getApplication(), "app-tag", false, new UserStrategy.Builder()
                .enableJavaCollector(false).enableNativeCollector(false).build(), "other-process");
        TestRecord first = new TestRecord();
        TestRecord second = new TestRecord();
        // A throwaway record comes first, then nextSecond, so first and second are handled
        // together in a second the throwaway did not use.
        CrashDumpState.getInstance().handle(new TestRecord());
        StandIn.nextSecond();
        CrashDumpState.getInstance().handle(first);
        CrashDumpState.getInstance().handle(second);

        assertTrue(first.dumpingWhileWritten);
        assertFalse(first.uploadedWhileWritten);
        assertFalse(CrashDumpState.getInstance().isDumping(first.folder.getAbsolutePath()));
        assertTrue(new File(first.folder, "info.json").exists());
        assertEquals(0, first.errors.size());
        assertEquals(null, second.folder);
        assertEquals(1, second.errors.size());
    }

    private static StackTraceElement[] frames(String cls, int count) {
        StackTraceElement[] frames = new StackTraceElement[count];
        for (int i = 0; i < count; i++) {
            frames[i] = new StackTraceElement(cls, "m" + i, "F.java", i + 1);
        }
        return frames;
    }

    /**
     * Dumps into a fresh temp folder and returns the first thread object in jvm.dmp.
     */
    private static JSONObject dump(Throwable throwable, String filterPrefix) throws Exception {
        File dir = Files.createTempDirectory("jvm").toFile();
        CrashDumper.dumpJavaStack(dir, Thread.currentThread(), throwable, filterPrefix);
        return new JSONArray(new String(Files.readAllBytes(new File(dir, "jvm.dmp").toPath()), "UTF-8")).getJSONObject(0);
    }

    @Test
    public void javaStackFollowsTheCauseChainFiltersAndCutsAt300Lines() throws Exception {
        IllegalStateException root = new IllegalStateException("root");
        root.setStackTrace(frames("app.Inner", 2));
        RuntimeException outer = new RuntimeException("outer", root);
        outer.setStackTrace(frames("app.Outer", 3));

        JSONObject thread = dump(outer, null);
        JSONArray lines = thread.getJSONArray("stackList");
        // The 7 lines are 3 outer frames, the Caused by: line, the cause's name:message line and 2
        // inner frames. lineId counts from 1, so the last one is 7.
        assertEquals(7, lines.length());
        assertEquals("app.Outer.m0(F.java:1)", lines.getJSONObject(0).getString("line"));
        assertEquals("Caused by:", lines.getJSONObject(3).getString("line"));
        assertEquals("java.lang.IllegalStateException:root", lines.getJSONObject(4).getString("line"));
        assertEquals(7, lines.getJSONObject(6).getInt("lineId"));
        assertEquals("java.lang.IllegalStateException", thread.getString("crashName"));
        assertEquals("root", thread.getString("crashMessage"));
        // Name, message and crash line come from the deepest cause and its first frame.
        assertEquals("app.Inner.m0(F.java:1)", thread.getString("crashLine"));

        root.setStackTrace(new StackTraceElement[] {frames("app.Skip", 1)[0], frames("app.Inner", 1)[0]});
        // With the prefix app.Skip, the matching frame is dropped, leaving one line and making
        // app.Inner's frame the crash line.
        thread = dump(root, "app.Skip");
        assertEquals(1, thread.getJSONArray("stackList").length());
        assertEquals("app.Inner.m0(F.java:1)", thread.getString("crashLine"));

        RuntimeException deep = new RuntimeException("deep", root);
        deep.setStackTrace(frames("app.Deep", 400));
        lines = dump(deep, null).getJSONArray("stackList");
        // The 400 outer frames alone pass the cap. The list stops at 300 entries, and the last is
        // replaced by a marker line that keeps lineId 300.
        assertEquals(300, lines.length());
        assertEquals("too long be cutted!", lines.getJSONObject(299).getString("line"));
        assertEquals(300, lines.getJSONObject(299).getInt("lineId"));
    }
}

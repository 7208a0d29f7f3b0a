/*
 * Checks what init does with files left on disk when started in the app's own process with both
 * collectors off and enabled false. A Java record folder is expected to be zipped and uploaded, an
 * old zip under uploading to be uploaded as it is, and a .dmp in the root to be deleted. The test
 * then reads the app log for one entry per upload plus one other event, and expects the app's
 * logger to have received nothing.
 */
package com.mm.rifle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.mm.rifle.log.AppLogRecorder;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PendingUploadTest {
    @Rule
    public final StandIn standIn = new StandIn();


    @Test
    public void initUploadsLeftRecordsAndZipsDeletesStrayDumpsAndLogsUploads() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File root = new File(RifleUtils.getCrashDir(app));
        File record = new File(root, "crash/java/unknownProcess/2026-01-02_03_04_05");
        assertTrue(record.mkdirs());
        RifleUtils.writeStringToFile(new File(record, "info.json"), "{\"crashType\":1}");
        File oldZip = new File(root, "uploading/old.zip");
        assertTrue(oldZip.getParentFile().mkdirs());
        RifleUtils.writeStringToFile(oldZip, "zip left from before");
        // A .dmp lying directly in the root, outside any record folder, is expected to be deleted,
        // not uploaded.
        File strayDump = new File(root, "1700000000000.dmp");
        RifleUtils.writeStringToFile(strayDump, "dump");

        List<String> logged = new ArrayList<>();
        Rifle.setLogger(new RecordingLog(logged));
        Rifle.init(app, "app-tag", false, new UserStrategy.Builder()
                .enableJavaCollector(false).enableNativeCollector(false).build(), app.getPackageName());

        // Two uploads are expected: the old zip, and the new zip built from the record folder.
        StandIn.await("both uploads", () -> standIn.uploads().length == 2);
        StandIn.await("cleanup", () -> !record.exists() && !oldZip.exists() && !strayDump.exists());
        File zip = null;
        for (File upload : standIn.uploads()) {
            if (!upload.getName().equals("old.zip")) {
                zip = upload;
            }
        }
        // The new zip is named after the md5 of the record folder's absolute path, and holds the
        // folder's files under a crash/ prefix, here only info.json.
        assertEquals(RifleUtils.md5(record.getAbsolutePath()) + ".zip", zip.getName());
        assertEquals(Collections.singleton("crash/info.json"), StandIn.unzip(zip).keySet());

        // Flushing sends the buffered app log now, so all entries arrive in exactly one applog
        // request.
        AppLogRecorder.getInstance().flush();
        List<String> appLog = standIn.lines("applog");
        assertEquals(1, appLog.size());
        JSONArray logs = new JSONArray(StandIn.param(appLog.get(0), "logs"));
        // Every entry must carry the app tag; exactly two are marked uploaded, one per zip, and
        // exactly one has appLogType 3.
        int uploaded = 0;
        int events = 0;
        for (int i = 0; i < logs.length(); i++) {
            assertEquals("app-tag", logs.getJSONObject(i).getString("appId"));
            uploaded += logs.getJSONObject(i).optInt("uploaded") == 1 ? 1 : 0;
            events += logs.getJSONObject(i).getInt("appLogType") == 3 ? 1 : 0;
        }
        assertEquals(2, uploaded);
        assertEquals(1, events);
        // The process folder is expected to be empty once its record has been uploaded.
        assertFalse(new File(root, "crash/java/unknownProcess").list().length > 0);
        // Started with enabled false, the library logs nothing, not even to the app's logger.
        assertEquals(Collections.emptyList(), logged);
    }
}

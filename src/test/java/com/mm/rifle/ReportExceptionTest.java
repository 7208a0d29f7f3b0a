/*
 * Checks Rifle.reportException in a non-main process with native collection off and enabled true.
 * Calls made before init must leave no trace. Calls after it must produce an uploaded record whose
 * info.json carries the user id, user attributes and exception info, and whose jvm.dmp describes
 * the exception. A second report, built with RifleException.Builder, checks a blank user id and
 * the JS category. A final null report checks where the library's log line goes.
 */
package com.mm.rifle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.mm.rifle.exception.RifleException;
import com.mm.rifle.exception.RifleExceptionType;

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
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ReportExceptionTest {
    @Rule
    public final StandIn standIn = new StandIn();


    @Test
    public void reportedExceptionsCarryExceptionInfoAndUserIdentity() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<String> logged = new ArrayList<>();
        Rifle.setLogger(new RecordingLog(logged));
        // The user id, attribute and report made before init are expected to be dropped: no
        // exception folder exists after init, and the early attribute is absent from the
        // collector's crash info.
        Rifle.setUserId("too-early");
        Rifle.putUserKeyValue("early", "yes");
        Rifle.reportException(new IllegalStateException("before init"));

        Rifle.init(app, "app-tag", true, new UserStrategy.Builder().enableNativeCollector(false).build(), "other-process");
        assertFalse(new File(RifleUtils.getCrashRootDir(), "exception").exists());
        assertFalse(GlobalState.collector.getCrashInfo().getUserAttributes().has("early"));
        Rifle.setUserId("u-42");
        Rifle.putUserKeyValue("plan", "pro");
        Rifle.putUserKeyValue("n", 3);

        Rifle.reportException(new IllegalStateException("bad state"));
        Map<String, String> record = standIn.awaitNewRecord();
        JSONObject info = new JSONObject(record.get("crash/info.json"));
        assertEquals(3, info.getInt("rifleType"));
        assertEquals("u-42", info.getString("userId"));
        assertEquals("pro", info.getJSONObject("userAttributes").getString("plan"));
        assertEquals(3, info.getJSONObject("userAttributes").getInt("n"));
        // The category is compared with RifleExceptionType.JAVA.value() for a plain Throwable
        // here, and with JS.value() for the builder report below.
        assertEquals(RifleExceptionType.JAVA.value(), info.getJSONObject("exceptionInfo").getInt("category"));
        // jvm.dmp is a JSON array whose first element names the reported exception by class name
        // and message.
        JSONObject reported = new JSONArray(record.get("crash/jvm.dmp")).getJSONObject(0);
        assertEquals("java.lang.IllegalStateException", reported.getString("crashName"));
        assertEquals("bad state", reported.getString("crashMessage"));

        StandIn.nextSecond();
        // A user id made only of spaces is expected to come out as unknown in the record.
        Rifle.setUserId("  ");
        Rifle.reportException(new RifleException.Builder(RifleExceptionType.JS).name("TypeError")
                .reason("x is undefined").callStack(new String[] {"at f (app.js:1)", "at g (app.js:2)"}).build());
        record = standIn.awaitNewRecord();
        info = new JSONObject(record.get("crash/info.json"));
        assertEquals("unknown", info.getString("userId"));
        JSONObject exceptionInfo = info.getJSONObject("exceptionInfo");
        assertEquals(RifleExceptionType.JS.value(), exceptionInfo.getInt("category"));
        assertEquals("TypeError", exceptionInfo.getString("name"));
        assertEquals("x is undefined", exceptionInfo.getString("reason"));
        assertEquals("[\"at f (app.js:1)\",\"at g (app.js:2)\"]", exceptionInfo.getJSONArray("callStack").toString());
        // For a built RifleException, jvm.dmp is expected to include the test method's frame but
        // not Rifle.reportException's own frame.
        String jvm = record.get("crash/jvm.dmp");
        assertTrue(jvm.contains("ReportExceptionTest.reportedExceptionsCarryExceptionInfoAndUserIdentity"));
        assertFalse(jvm.contains("com.mm.rifle.Rifle.reportException"));

        // With enabled true, the library's lines reach the app's logger and not android.util.Log.
        Rifle.reportException((RifleException) null);
        // The expected line reads as the not-initialised refusal even though init has run, so a
        // null argument is turned away with that same text.
        assertTrue(logged.contains("I/Rifle: reportException error, rifle is not isInitialized"));
        assertEquals(0, ShadowLog.getLogsForTag("Rifle").size());
        // Only the two real reports were uploaded; the early report and the null report produced
        // nothing.
        assertEquals(2, standIn.uploads().length);
    }
}

/*
 * Checks the launch, upload-log and page reports across an app exit and return, reading what each
 * endpoint received through the StandIn rule. It expects one launch report at init, and an
 * upload-log entry marked uploaded once the only activity stops. A second launch report, without
 * crash fields, must come when an activity starts after 31 seconds of main-looper time. A return
 * after only 10 more seconds must not send a third.
 */
package com.mm.rifle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppStateTest {
    @Rule
    public final StandIn standIn = new StandIn();


    @Test
    public void exitSendsUploadLogAndReturnAfterThirtySecondsSendsLaunchAgain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Rifle.init(app, "app-tag", false, new UserStrategy.Builder().enableNativeCollector(false).build(), "other-process");
        StandIn.await("launch report", () -> standIn.lines("launch").size() == 1);
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        Rifle.reportException(new IllegalStateException("uploaded before exit"));
        // The page names follow the upload and its upload-log entry.
        StandIn.await("pages after the upload", () -> standIn.lines("pages").size() == 1);

        first.pause().stop();
        StandIn.await("upload log", () -> standIn.lines("applog").size() == 1);
        JSONArray logs = new JSONArray(StandIn.param(standIn.lines("applog").get(0), "logs"));
        assertEquals(1, logs.getJSONObject(0).getInt("uploaded"));

        // idleFor moves the main looper's clock on by 31 seconds and runs what became due, so the
        // return comes more than thirty seconds after leaving.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
        StandIn.await("second launch report", () -> standIn.lines("launch").size() == 2);
        JSONObject launch = new JSONObject(StandIn.param(standIn.lines("launch").get(1), "info"));
        // Fields from the earlier reported exception must not show up in the launch report's info.
        assertFalse(launch.has("exceptionInfo") || launch.has("crashType"));

        second.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Robolectric.buildActivity(Activity.class).setup();
        // Half a second of real time lets any background send arrive before the count is checked,
        // since an absence can't be awaited.
        Thread.sleep(500);
        assertEquals(2, standIn.lines("launch").size());
    }
}

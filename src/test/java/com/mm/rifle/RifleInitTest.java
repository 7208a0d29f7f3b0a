/*
 * Checks that the first Rifle.init installs a new default uncaught exception handler, stores the
 * context and app tag in GlobalState, and sends exactly one launch request. It also checks that a
 * second init with different arguments changes none of that. The launch request carries the app
 * tag as appId and an info param of JSON holding the package name and a platform field compared to
 * 1.
 */
package com.mm.rifle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RifleInitTest {
    @Rule
    public final StandIn standIn = new StandIn();


    @Test
    public void initInstallsCollectorSendsLaunchOnceAndIgnoresSecondCall() throws Exception {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Application app = RuntimeEnvironment.getApplication();

        Rifle.init(app, "app-tag", true, new UserStrategy.Builder().enableNativeCollector(false).build(), app.getPackageName());

        Thread.UncaughtExceptionHandler installed = Thread.getDefaultUncaughtExceptionHandler();
        assertNotSame(before, installed);
        assertSame(app, GlobalState.appContext);
        assertEquals("app-tag", GlobalState.appTag);
        StandIn.await("launch report", () -> standIn.lines("launch").size() == 1);
        String launch = standIn.lines("launch").get(0);
        assertEquals("app-tag", StandIn.param(launch, "appId"));
        JSONObject info = new JSONObject(StandIn.param(launch, "info"));
        assertEquals(app.getPackageName(), info.getString("packageName"));
        assertEquals(1, info.getInt("platform"));

        // A fresh Application, another tag, enabled false, a null strategy and another process
        // name all differ from the first call, so any of them taking effect would fail the asserts
        // below.
        Rifle.init(new Application(), "other-tag", false, null, "other");
        assertSame(installed, Thread.getDefaultUncaughtExceptionHandler());
        assertSame(app, GlobalState.appContext);
        assertEquals("app-tag", GlobalState.appTag);
        assertTrue(GlobalState.enabled);
        // The sleep gives a second launch request time to arrive before the test checks that there
        // is still only one.
        Thread.sleep(500);
        assertEquals(1, standIn.lines("launch").size());
    }
}

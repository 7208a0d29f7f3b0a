package com.mm.rifle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RifleInitTest {

    @Test
    public void initInstallsCollectorOnceAndKeepsApplicationContext() {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Application app = RuntimeEnvironment.getApplication();

        Rifle.init(app, "app-tag", true, new UserStrategy.Builder().enableNativeCollector(false).build());

        Thread.UncaughtExceptionHandler installed = Thread.getDefaultUncaughtExceptionHandler();
        assertNotSame(before, installed);
        assertTrue(GlobalState.initialized);
        assertSame(app, GlobalState.appContext);
        assertEquals("app-tag", GlobalState.appTag);

        Rifle.init(new Application(), "other-tag", false, null, "other");
        assertSame(installed, Thread.getDefaultUncaughtExceptionHandler());
        assertSame(app, GlobalState.appContext);
        assertEquals("app-tag", GlobalState.appTag);
        assertTrue(GlobalState.enabled);
    }
}

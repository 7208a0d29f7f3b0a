/*
 * Checks that a native crash is still reported when the app's library loader throws
 * UnsatisfiedLinkError. The loader must be asked exactly once, for rifles, and the crash callback
 * must still fire with the native type.
 */
package com.mm.rifle;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NativeLoaderFallbackTest {

    @Test
    public void systemLoaderLoadsTheLibraryWhenTheAppLoaderThrows() throws Exception {
        List<String> asked = new ArrayList<>();
        List<CrashType> callbacks = new ArrayList<>();
        Rifle.init(RuntimeEnvironment.getApplication(), "app-tag", false, new UserStrategy.Builder()
                .enableJavaCollector(false)
                .crashCallback((type, stack) -> callbacks.add(type))
                .libraryLoader(name -> {
                    asked.add(name);
                    throw new UnsatisfiedLinkError("no " + name + " here");
                }).build(), "other-process");

        // The crash is triggered on the test thread itself, and no upload is awaited; only the
        // loader request and the callback are checked.
        Rifle.testNativeCrash();

        assertEquals("[rifles]", asked.toString());
        assertEquals("[native]", callbacks.toString());
    }
}

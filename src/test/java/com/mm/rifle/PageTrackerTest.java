/*
 * Checks page tracking across Robolectric activity lifecycles. It covers which page names are sent
 * to the pages endpoint, which page name a reported exception's record carries, and the lifecycle
 * history written into that record's log. Page names are the class names of the activity and its
 * fragments unless pageNameProvider returns a name, as it does for NamedActivity. The helpers
 * reportAndAwaitRecord and sentPages read their results off the StandIn server, so each step waits
 * on the server before asserting.
 */
package com.mm.rifle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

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
public class PageTrackerTest {

    public static class PageFragment extends Fragment {
    }

    /**
     * onCreate adds PageFragment synchronously with commitNow, so the fragment exists when setup
     * returns and both class names are expected as pages.
     */
    public static class MainActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            getFragmentManager().beginTransaction().add(new PageFragment(), "page").commitNow();
        }
    }

    public static class NamedActivity extends Activity {
    }

    @Rule
    public final StandIn standIn = new StandIn();
    private Map<String, String> reportAndAwaitRecord() throws Exception {
        Rifle.reportException(new IllegalStateException("record"));
        return standIn.awaitNewRecord();
    }

    /**
     * Waits until the pages log holds at least line entries, then parses the pages param of that
     * 1-based line as a JSON array; sentPages(2) reads the second pages request sent.
     */
    private Set<String> sentPages(int line) throws Exception {
        StandIn.await("pages line " + line, () -> standIn.lines("pages").size() >= line);
        JSONArray pages = new JSONArray(StandIn.param(standIn.lines("pages").get(line - 1), "pages"));
        Set<String> names = new HashSet<>();
        for (int i = 0; i < pages.length(); i++) {
            names.add(pages.getString(i));
        }
        return names;
    }

    @Test
    public void pagesNamesAndHistoryFollowTheLifecycles() throws Exception {
        Rifle.init(RuntimeEnvironment.getApplication(), "app-tag", false, new UserStrategy.Builder()
                .enableNativeCollector(false).recordPageHistory(true)
                .pageNameProvider(activity -> activity instanceof NamedActivity ? "Named page" : null)
                .build(), "other-process");
        Set<String> mainPages = new HashSet<>(Arrays.asList(MainActivity.class.getName(), PageFragment.class.getName()));

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Pausing and stopping the only activity is expected to trigger the first pages send,
        // carrying both the activity and the fragment names.
        main.pause().stop();
        assertEquals(mainPages, sentPages(1));
        main.destroy();

        Robolectric.buildActivity(NamedActivity.class).setup();
        Map<String, String> record = reportAndAwaitRecord();
        assertEquals("Named page", new JSONObject(record.get("crash/info.json")).getString("completePageName"));
        assertEquals(new HashSet<>(Arrays.asList("Named page")), sentPages(2));
        String history = record.get("crash/logs/log_1.txt");
        for (String name : mainPages) {
            for (String step : new String[] {"Created", "Resumed", "Paused", "Destroyed"}) {
                // Each history line is expected as |I|, the class name, a number in parentheses,
                // two spaces and the step. The $ of a nested class name is escaped because the
                // name is placed inside a regex.
                assertTrue(name + " " + step, history.matches("(?s).*\\|I\\|" + name.replace("$", "\\$") + "\\(\\d+\\)  " + step + "\n.*"));
            }
        }
        assertTrue(history.contains("|I|AppExit\n"));

        // Moving to the next second gives the second report a record folder of its own, so
        // awaitNewRecord finds a new upload rather than timing out.
        StandIn.nextSecond();
        Robolectric.buildActivity(MainActivity.class).setup();
        record = reportAndAwaitRecord();
        assertEquals(MainActivity.class.getName(), new JSONObject(record.get("crash/info.json")).getString("completePageName"));
        assertEquals(mainPages, sentPages(3));
        // Three pages lines in total, one for each sentPages check, so no extra send happened
        // along the way.
        assertEquals(3, standIn.lines("pages").size());
    }
}

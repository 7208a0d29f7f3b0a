/*
 * Checks that breadcrumb lines are flushed to a numbered file on every hundredth line and that
 * only the five newest files stay. In each of seven rounds, 99 lines must not yet produce
 * log_N.txt even after 100 ms, and the hundredth line must. After seven files, log_1 and log_2
 * must be gone.
 */
package com.mm.rifle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BreadcrumbTest {

    @Test
    public void everyHundredLinesFlushAFileAndFiveFilesAreKept() throws Exception {
        Rifle.init(RuntimeEnvironment.getApplication(), "app-tag", false, new UserStrategy.Builder()
                .enableJavaCollector(false).enableNativeCollector(false).build(), "other-process");
        File logs = RifleUtils.getLogsDir();
        for (int file = 1; file <= 7; file++) {
            for (int line = 0; line < 99; line++) {
                RifleLog.e("Test", "line %d", line);
            }
            File flushed = new File(logs, "log_" + file + ".txt");
            Thread.sleep(100);
            assertEquals(false, flushed.exists());
            RifleLog.d("Test", "line 99");
            StandIn.await(flushed.getName(), () -> flushed.exists());
        }
        String[] names = logs.list();
        Arrays.sort(names);
        // Sorting by name gives numeric order here only because all the numbers are single digits.
        assertArrayEquals(new String[] {"log_3.txt", "log_4.txt", "log_5.txt", "log_6.txt", "log_7.txt"}, names);
    }
}

package com.mm.rifle;

import android.os.Build;

import java.io.File;

/**
 * Checks on the system the app runs on.
 */
public class SystemVersionUtils {
    private static final String[] SU_PATHS = {
            "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sd/xbin/su",
            "/system/bin/failsafe/su", "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su"
    };

    /**
     * True for a build signed with test keys, or when an su binary stands in a usual folder.
     */
    public static boolean isRooted() {
        String tags = Build.TAGS;
        if (tags != null && tags.contains("test-keys")) {
            return true;
        }
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}

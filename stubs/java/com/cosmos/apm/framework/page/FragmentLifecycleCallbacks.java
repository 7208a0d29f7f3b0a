/*
 * Stand-in for the APM framework's fragment lifecycle callbacks (com.cosmos.apm.framework.page),
 * which no registry serves. Every method does nothing; listeners override the ones they need.
 */
package com.cosmos.apm.framework.page;

import android.os.Bundle;

public class FragmentLifecycleCallbacks {
    public void onFragmentCreated(Object manager, Object fragment, Bundle savedInstanceState) {
    }

    public void onFragmentResumed(Object manager, Object fragment) {
    }

    public void onFragmentPaused(Object manager, Object fragment) {
    }

    public void onFragmentDestroyed(Object manager, Object fragment) {
    }
}

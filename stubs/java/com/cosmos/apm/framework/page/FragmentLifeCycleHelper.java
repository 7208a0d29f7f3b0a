/*
 * Stand-in for the APM framework's fragment lifecycle hook (com.cosmos.apm.framework.page), which
 * no registry serves. It hands the platform's fragment lifecycle callbacks of each created
 * activity on to the given callbacks.
 */
package com.cosmos.apm.framework.page;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;

@SuppressWarnings("deprecation")
public class FragmentLifeCycleHelper {

    public static void registerFragmentLifecycleCallbacks(final FragmentLifecycleCallbacks callbacks) {
        final FragmentManager.FragmentLifecycleCallbacks platformCallbacks = new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentCreated(FragmentManager fm, Fragment f, Bundle savedInstanceState) {
                callbacks.onFragmentCreated(fm, f, savedInstanceState);
            }

            @Override
            public void onFragmentResumed(FragmentManager fm, Fragment f) {
                callbacks.onFragmentResumed(fm, f);
            }

            @Override
            public void onFragmentPaused(FragmentManager fm, Fragment f) {
                callbacks.onFragmentPaused(fm, f);
            }

            @Override
            public void onFragmentDestroyed(FragmentManager fm, Fragment f) {
                callbacks.onFragmentDestroyed(fm, f);
            }
        };
        ActivityLifeCycleHelper.registerLifeCycleListener(new ActivityLifeCycleCallbackAdapter() {
            @Override
            public void beforeActivityCreate(Activity activity, Bundle instance) {
                activity.getFragmentManager().registerFragmentLifecycleCallbacks(platformCallbacks, true);
            }
        });
    }
}

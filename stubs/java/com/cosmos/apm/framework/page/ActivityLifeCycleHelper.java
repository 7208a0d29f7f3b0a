/*
 * Stand-in for the APM framework's activity lifecycle hook (com.cosmos.apm.framework.page), which
 * no registry serves. It registers the platform's ActivityLifecycleCallbacks on the running
 * Application; the pre and post callbacks map to the adapter's before and after methods.
 */
package com.cosmos.apm.framework.page;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class ActivityLifeCycleHelper {

    public static void registerLifeCycleListener(final ActivityLifeCycleCallbackAdapter adapter) {
        currentApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityPreCreated(Activity activity, Bundle savedInstanceState) {
                adapter.beforeActivityCreate(activity, savedInstanceState);
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityPostCreated(Activity activity, Bundle savedInstanceState) {
                adapter.afterActivityCreate(activity, savedInstanceState);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityPostStarted(Activity activity) {
                adapter.afterActivityStart(activity);
            }

            @Override
            public void onActivityPreResumed(Activity activity) {
                adapter.beforeActivityResume(activity);
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPostResumed(Activity activity) {
                adapter.afterActivityResume(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityPostPaused(Activity activity) {
                adapter.afterActivityPause(activity);
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivityPostStopped(Activity activity) {
                adapter.afterActivityStop(activity);
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }

            @Override
            public void onActivityPostDestroyed(Activity activity) {
                adapter.afterActivityDestroy(activity);
            }
        });
    }

    /**
     * The running Application, taken from the platform's ActivityThread.
     */
    private static Application currentApplication() {
        try {
            return (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            throw new IllegalStateException("no running application", e);
        }
    }
}

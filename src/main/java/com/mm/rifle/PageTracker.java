/*
 * Tracks the app's pages through activity and fragment lifecycle callbacks, registered once when
 * the singleton is built. It keeps the activity most recently being created or resumed and
 * collects the name of every page seen since the last takePageNames call. It also counts started
 * activities to tell listeners when the app enters or leaves the foreground. When the user
 * strategy asks for it, it logs each lifecycle step through RifleLog.
 */
package com.mm.rifle;

import android.app.Activity;
import android.os.Bundle;

import com.cosmos.apm.framework.page.ActivityLifeCycleCallbackAdapter;
import com.cosmos.apm.framework.page.ActivityLifeCycleHelper;
import com.cosmos.apm.framework.page.FragmentLifeCycleHelper;
import com.cosmos.apm.framework.page.FragmentLifecycleCallbacks;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class PageTracker {

    /**
     * Notified when the app comes to the foreground and when it goes to the background.
     */
    public interface AppStateListener{
        void onAppEnter();

        void onAppExit();
    }

    private static class SingletonHolder {
        /**
         * Built on the first getInstance call through lazy initialization of the holder class, so
         * the callbacks are registered then and not before.
         */
        static final PageTracker INSTANCE = new PageTracker();
    }

    public static PageTracker getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * first is the activity's hashCode and second its page name; both are null after that activity
     * is destroyed.
     */
    private ValuePair<Integer, String> currentPage;
    /**
     * Synchronized set shared by the lifecycle callbacks and takePageNames; duplicate names
     * collapse into one.
     */
    private Set<String> pageNames;
    private final boolean recordHistory;
    private Set<AppStateListener> appStateListeners;


    private PageTracker() {
        currentPage = new ValuePair<>();
        this.pageNames = Collections.synchronizedSet(new HashSet<String>());

        // Read only once here, so a user strategy set after the first getInstance call does not
        // change history logging.
        recordHistory = GlobalState.userStrategy != null && GlobalState.userStrategy.isRecordPageHistory();

        ActivityLifeCycleHelper.registerLifeCycleListener(new ActivityLifeCycleCallbackAdapter() {
            // Started minus stopped activities. Only the 0-to-1 and 1-to-0 transitions notify
            // listeners. Example: A starts (1, enter), B starts (2), A stops (1), B stops (0,
            // exit).
            private int activityCount;

            @Override
            public void beforeActivityCreate(Activity activity, Bundle instance) {
                super.beforeActivityCreate(activity, instance);

                String page = RifleUtils.getPageName(activity, false);
                // Set before creation and again before each resume, so the current page is the
                // activity most recently created or resumed.
                currentPage.set(activity.hashCode(), page);

                try {
                    // pageNames is used from several threads, so failures are caught and logged.
                    pageNames.add(page);
                } catch (Throwable e) {
                    RifleLogger.logThrowable(e);
                }
            }

            @Override
            public void afterActivityCreate(Activity activity, Bundle instance) {
                super.afterActivityCreate(activity, instance);

                if(recordHistory){
                    String page = RifleUtils.getPageName(activity, false);
                    RifleLog.i("Rifle", "%s(%d)  Created", page, activity.hashCode());
                }
            }

            @Override
            public void afterActivityStart(Activity activity) {
                super.afterActivityStart(activity);

                activityCount++;
                if(1 == activityCount){
                    // app into foregroud
                    if(recordHistory){
                        RifleLog.i("Rifle", "AppEnter");
                    }
                    if(appStateListeners != null){
                        for(AppStateListener listener:appStateListeners){
                            listener.onAppEnter();
                        }
                    }
                }
            }

            @Override
            public void afterActivityStop(Activity activity) {
                super.afterActivityStop(activity);

                activityCount--;
                if(0 == activityCount){
                    if(recordHistory){
                        RifleLog.i("Rifle", "AppExit");
                    }
                    if(appStateListeners != null){
                        for(AppStateListener listener:appStateListeners){
                            listener.onAppExit();
                        }
                    }
                }
            }

            @Override
            public void afterActivityPause(Activity activity) {
                super.afterActivityPause(activity);

                if(recordHistory){
                    String page = RifleUtils.getPageName(activity, false);
                    RifleLog.i("Rifle", "%s(%d)  Paused", page, activity.hashCode());
                }
            }

            @Override
            public void afterActivityDestroy(Activity activity) {
                super.afterActivityDestroy(activity);

                // first is an Integer compared with an int, and the null check keeps unboxing from
                // throwing. Only the activity that owns currentPage clears it.
                if (currentPage.first != null && currentPage.first == activity.hashCode()) {
                    currentPage.clear();
                }

                if(recordHistory){
                    String page = RifleUtils.getPageName(activity, false);
                    RifleLog.i("Rifle", "%s(%d)  Destroyed", page, activity.hashCode());
                }
            }

            @Override
            public void afterActivityResume(Activity activity) {
                super.afterActivityResume(activity);

                if(recordHistory){
                    String page = RifleUtils.getPageName(activity, false);
                    RifleLog.i("Rifle", "%s(%d)  Resumed", page, activity.hashCode());
                }
            }

            @Override
            public void beforeActivityResume(Activity activity) {
                super.beforeActivityResume(activity);

                String page = RifleUtils.getPageName(activity, false);
                currentPage.set(activity.hashCode(), page);
            }
        });

        FragmentLifeCycleHelper.registerFragmentLifecycleCallbacks(new FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentCreated(Object manager, Object f, Bundle savedInstanceState) {
                super.onFragmentCreated(manager, f, savedInstanceState);

                // Fragments arrive as Object; a null one is ignored.
                if (f == null) {
                    return;
                }

                // Fragments are recorded by class name, whereas activities go through
                // RifleUtils.getPageName.
                String name = f.getClass().getName();

                try {
                    pageNames.add(name);
                } catch (Throwable e) {
                    RifleLogger.logThrowable(e);
                }

                if(recordHistory){
                    RifleLog.i("Rifle", "%s(%d)  Created", name, f.hashCode());
                }
            }

            @Override
            public void onFragmentResumed(Object manager, Object f) {
                super.onFragmentResumed(manager, f);

                if(recordHistory){
                    if(f == null){
                        return;
                    }

                    String name = f.getClass().getName();

                    RifleLog.i("Rifle", "%s(%d)  Resumed", name, f.hashCode());
                }
            }

            @Override
            public void onFragmentPaused(Object manager, Object f) {
                super.onFragmentPaused(manager, f);

                if(recordHistory){
                    if(f == null){
                        return;
                    }

                    String name = f.getClass().getName();

                    RifleLog.i("Rifle", "%s(%d)  Paused", name, f.hashCode());
                }
            }

            @Override
            public void onFragmentDestroyed(Object manager, Object f) {
                super.onFragmentDestroyed(manager, f);

                if(recordHistory){
                    if(f == null){
                        return;
                    }

                    String name = f.getClass().getName();

                    RifleLog.i("Rifle", "%s(%d)  Destroyed", name, f.hashCode());
                }
            }
        });
    }

    public String getCurrentPage() {
        return currentPage.second;
    }

    /**
     * fetch all page names, array will be clear
     */
    public String[] takePageNames() {
        String[] array = null;
        try {
            // The copy and the clear both hold the set's own monitor, which synchronizedSet also
            // locks on, so no name added in between is lost.
            synchronized (pageNames) {
                array = pageNames.toArray(new String[0]);
                pageNames.clear();
            }
        } catch (Throwable e) {
            RifleLogger.logThrowable(e);
        }
        // Null if the copy failed; an empty array when no pages were seen.
        return array;
    }

    public void addAppStateListener(AppStateListener listener){
        if(listener == null){
            return;
        }

        // Created on the first add; a HashSet ignores a listener added twice.
        if(appStateListeners == null){
            appStateListeners = new HashSet<>();
        }

        appStateListeners.add(listener);
    }
}

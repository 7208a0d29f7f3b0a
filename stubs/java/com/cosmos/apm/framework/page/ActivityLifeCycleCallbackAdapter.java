/*
 * Stand-in for the APM framework's activity lifecycle adapter (com.cosmos.apm.framework.page),
 * which no registry serves. Every method does nothing; listeners override the ones they need.
 */
package com.cosmos.apm.framework.page;

import android.app.Activity;
import android.os.Bundle;

public class ActivityLifeCycleCallbackAdapter {
    public void beforeActivityCreate(Activity activity, Bundle instance) {
    }

    public void afterActivityCreate(Activity activity, Bundle instance) {
    }

    public void afterActivityStart(Activity activity) {
    }

    public void beforeActivityResume(Activity activity) {
    }

    public void afterActivityResume(Activity activity) {
    }

    public void afterActivityPause(Activity activity) {
    }

    public void afterActivityStop(Activity activity) {
    }

    public void afterActivityDestroy(Activity activity) {
    }
}

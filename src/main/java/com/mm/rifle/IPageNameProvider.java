/*
 * Supplies the page name to record for a given activity.
 */
package com.mm.rifle;

import android.app.Activity;

public interface IPageNameProvider {
    String getPageName(Activity activity);
}

/*
 * Stand-in for the app platform's device-id library (com.mm.mdata), which no registry serves.
 * It makes a random id once and keeps it in the app's SharedPreferences.
 */
package com.mm.mdata;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class MData {
    private static final String KEY_MMUID = "mmuid";

    public static synchronized String getMmuid(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("mdata", Context.MODE_PRIVATE);
        String mmuid = preferences.getString(KEY_MMUID, null);
        if (mmuid == null) {
            mmuid = UUID.randomUUID().toString().replace("-", "");
            preferences.edit().putString(KEY_MMUID, mmuid).apply();
        }
        return mmuid;
    }
}

/*
 * Reads and writes the referee's settings in a private SharedPreferences file named rifle_referee.
 * It stores the last update time, the refresh interval, a version number, and one host list per
 * address under a key starting with hosts_. Each save opens an editor and calls apply, which
 * updates memory at once and writes to disk in the background. Every call needs
 * GlobalState.appContext to be set.
 */
package com.mm.rifle.referee;

import android.content.Context;
import android.content.SharedPreferences;

import com.mm.rifle.GlobalState;
import com.mm.rifle.RifleLogger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Keeps the referee's config in the app's SharedPreferences.
 */
class RefereeStorage {
    private static final String KEY_LAST_UPDATE_TIME = "lastUpdateTime";
    private static final String KEY_REFRESH_INTERVAL = "refreshInterval";
    private static final String KEY_VERSION = "version";
    private static final String KEY_HOSTS_PREFIX = "hosts_";

    private static SharedPreferences preferences() {
        return GlobalState.appContext.getSharedPreferences("rifle_referee", Context.MODE_PRIVATE);
    }

    static long loadLastUpdateTime() {
        // Returns 0 when no update time was ever saved.
        return preferences().getLong(KEY_LAST_UPDATE_TIME, 0L);
    }

    static void saveLastUpdateTime(long time) {
        preferences().edit().putLong(KEY_LAST_UPDATE_TIME, time).apply();
    }

    static long loadRefreshInterval(long fallback) {
        return preferences().getLong(KEY_REFRESH_INTERVAL, fallback);
    }

    static void saveRefreshInterval(long interval) {
        preferences().edit().putLong(KEY_REFRESH_INTERVAL, interval).apply();
    }

    static void saveVersion(int version) {
        preferences().edit().putInt(KEY_VERSION, version).apply();
    }

    /**
     * The stored list in its stored order, or an empty list when none was stored.
     */
    static List<String> loadHosts(String address) {
        List<String> hosts = new ArrayList<>();
        // The key is the prefix plus the address, so address a is stored under hosts_a.
        String json = preferences().getString(KEY_HOSTS_PREFIX + address, null);
        if (json == null) {
            return hosts;
        }
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                hosts.add(array.getString(i));
            }
        } catch (JSONException e) {
            // A stored value that fails to parse is only logged, and whatever was read before the
            // failure is returned, usually an empty list.
            RifleLogger.logThrowable(e);
        }
        return hosts;
    }

    static void saveHosts(String address, List<String> hosts) {
        // Replaces the whole list for that address; an empty list is stored as [].
        preferences().edit().putString(KEY_HOSTS_PREFIX + address, new JSONArray(hosts).toString()).apply();
    }
}

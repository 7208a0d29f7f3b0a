package com.mm.rifle.referee;

/**
 * Starts the referee: the host lists are loaded, and fetched again when they are out of date.
 */
public class Referee {
    public static void init() {
        // Getting the instance is the whole start; the cache's construction does the loading.
        RefereeCache.getInstance();
    }
}

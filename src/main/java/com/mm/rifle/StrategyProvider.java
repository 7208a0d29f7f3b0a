/*
 * Supplies one shared default UserStrategy, built lazily under the class lock with crash
 * consumption off and both collectors on. It also supplies a filter that accepts every throwable.
 */
package com.mm.rifle;

import android.content.Context;

/**
 * 提供默认的user策略
 */
class StrategyProvider {
    private static UserStrategy strategy;

    static synchronized UserStrategy getStrategy(Context context) {
        if (strategy == null) {
            strategy = new UserStrategy.Builder()
                    .consumeCrash(false)
                    .enableJavaCollector(true)
                    .enableNativeCollector(true)
                    .build();
        }
        return strategy;
    }

    /**
     * 是否上传该错误
     */
    public static boolean shouldHandle(Throwable e) {
        return true;
    }



}

/*
 * Contract for one captured crash: it reports the failing thread, stack and type, writes its stack
 * into a crash directory, supplies its callback and upload mode, and receives the basic info
 * collected for it.
 */
package com.mm.rifle;

import java.io.File;

public interface CrashRecord {

    /**
     * 返回线程名称
     */
    String getThreadName();

    /**
     * 返回线程id
     */
    String getThreadId();

    /**
     * 将堆栈写入到目标文件
     */
    void dumpStack(File crashDir) throws CrashException;

    /**
     * 处理一些预处理情况
     */
    void handleError(String errorMsg);

    /**
     * 返回崩溃类型
     */
    int getType();

    /**
     * 基本信息采集回调
     */
    void onBasicInfoCollect(CrashInfo info);

    CrashCallback getCrashCallback();

    /**
     * 是否使用快速上传
     */
    boolean shortUpload();

    /**
     * 返回调用栈信息
     */
    String getStack();
}

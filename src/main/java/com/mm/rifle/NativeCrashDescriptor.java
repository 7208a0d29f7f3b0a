/*
 * Holds the dump file path, thread name, thread id and success flag of one native crash; toString
 * feeds the warning logged by handleNativeCrash.
 */
package com.mm.rifle;

class NativeCrashDescriptor
{
    private String dumpFilePath;
    private String threadName;
    private int threadId;
    /**
     * When false, the dump file's size is recorded before the crash is reported.
     */
    private boolean succeeded;

    String getDumpFilePath()
    {
        return this.dumpFilePath;
    }

    String getThreadName() {
        return this.threadName;
    }

    int getThreadId() {
        return this.threadId;
    }

    public boolean isSucceeded() {
        return this.succeeded;
    }

    @Override
    public String toString()
    {
        return "NativeCrashDescriptor{dumpFilePath='" + this.dumpFilePath + '\'' + ", threadName='" + this.threadName + '\'' + ", threadId=" + this.threadId + ", succeeded=" + this.succeeded + '}';
    }
}

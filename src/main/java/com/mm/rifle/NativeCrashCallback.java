/*
 * Receives the descriptor of a native crash; NativeCollector hands one to nativeInit.
 */
package com.mm.rifle;

interface NativeCrashCallback
{
    void onCrash(NativeCrashDescriptor descriptor);
}

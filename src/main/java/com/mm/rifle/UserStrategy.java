/*
 * Crash collector options, built only through Builder and read by Rifle.init and NativeCollector.
 * The private constructor copies every Builder field and there are no setters, so a built instance
 * keeps its values; later Builder calls affect only later builds.
 */
package com.mm.rifle;

public class UserStrategy
{
    /**
     * Returned by the native crash record's getCrashCallback.
     */
    private CrashCallback crashCallback;
    /**
     * Passed to nativeInit as its consumeCrash flag; false unless the Builder sets it.
     */
    private boolean consumeCrash;
    /**
     * Checked in Rifle.init, where true leads to NativeCollector.init.
     */
    private boolean enableNativeCollector;
    /**
     * Passed to nativeInit as printOtherThread.
     */
    private boolean nativePrintOtherThread;
    /**
     * Checked in Rifle.init, where true leads to CrashDumper.install().
     */
    private boolean enableJavaCollector;
    private String versionCode;
    private String versionName;
    private String channel;
    private boolean recordPageHistory;
    private boolean betaVersion;
    private IPageNameProvider pageNameProvider;
    /**
     * Tried before System.loadLibrary by NativeCollector's static block. It must be in the
     * strategy given to Rifle.init before NativeCollector is first used, or it is never consulted.
     */
    private LibraryLoader libraryLoader;

    private UserStrategy(Builder builder)
    {
        this.crashCallback = builder.crashCallback;
        this.consumeCrash = builder.consumeCrash;
        this.enableNativeCollector = builder.enableNativeCollector;
        this.enableJavaCollector = builder.enableJavaCollector;
        this.versionCode = builder.versionCode;
        this.versionName = builder.versionName;
        this.channel = builder.channel;
        this.libraryLoader = builder.libraryLoader;
        this.pageNameProvider = builder.pageNameProvider;
        this.nativePrintOtherThread = builder.nativePrintOtherThread;
        this.recordPageHistory = builder.recordPageHistory;
        this.betaVersion = builder.betaVersion;
    }

    public CrashCallback getCrashCallback() {
        return this.crashCallback;
    }

    public IPageNameProvider getPageNameProvider() {
        return this.pageNameProvider;
    }

    public boolean isConsumeCrash() {
        return this.consumeCrash;
    }

    public boolean isEnableNativeCollector() {
        return this.enableNativeCollector;
    }

    public boolean isEnableJavaCollector() {
        return this.enableJavaCollector;
    }

    public String getVersionCode() {
        return this.versionCode;
    }

    public String getVersionName() {
        return this.versionName;
    }

    public String getChannel() {
        return this.channel;
    }

    public boolean isRecordPageHistory() {
        return this.recordPageHistory;
    }

    public LibraryLoader getLibraryLoader() {
        return this.libraryLoader;
    }

    public boolean isNativePrintOtherThread() {
        return this.nativePrintOtherThread;
    }

    public boolean isBetaVersion() {
        return this.betaVersion;
    }

    public static final class Builder
    {
        private CrashCallback crashCallback;
        private boolean consumeCrash;
        /**
         * Defaults: the native and Java collectors, printing of other threads and page history are
         * on; consumeCrash and the beta flag are off; the callback, loader, provider and version
         * strings start null.
         */
        private boolean enableNativeCollector = true;

        private boolean nativePrintOtherThread = true;

        private boolean enableJavaCollector = true;

        private String versionCode;

        private String versionName;

        private String channel;

        private IPageNameProvider pageNameProvider;

        private boolean recordPageHistory = true;

        private boolean betaVersion;

        private LibraryLoader libraryLoader;

        public Builder crashCallback(CrashCallback crashCallback)
        {
            this.crashCallback = crashCallback;
            return this;
        }

        public Builder consumeCrash(boolean consumeCrash) {
            this.consumeCrash = consumeCrash;
            return this;
        }

        public Builder enableNativeCollector(boolean enableNativeCollector) {
            this.enableNativeCollector = enableNativeCollector;
            return this;
        }

        public Builder enableJavaCollector(boolean enableJavaCollector) {
            this.enableJavaCollector = enableJavaCollector;
            return this;
        }

        public Builder versionCode(String versionCode) {
            this.versionCode = versionCode;
            return this;
        }

        public Builder versionName(String versionName) {
            this.versionName = versionName;
            return this;
        }

        public Builder channel(String channel) {
            this.channel = channel;
            return this;
        }

        public Builder libraryLoader(LibraryLoader libraryLoader) {
            this.libraryLoader = libraryLoader;
            return this;
        }

        public Builder pageNameProvider(IPageNameProvider provider) {
            this.pageNameProvider = provider;
            return this;
        }

        public Builder nativePrintOtherThread(boolean nativePrintOtherThread) {
            this.nativePrintOtherThread = nativePrintOtherThread;
            return this;
        }

        public Builder recordPageHistory(boolean recordPageHistory) {
            this.recordPageHistory = recordPageHistory;
            return this;
        }

        public Builder isBetaVersion(boolean betaVersion) {
            this.betaVersion = betaVersion;
            return this;
        }

        /**
         * Each call makes a new strategy from the Builder's current values, so one Builder can
         * produce several differing strategies.
         */
        public UserStrategy build() {
            return new UserStrategy(this);
        }
    }
}

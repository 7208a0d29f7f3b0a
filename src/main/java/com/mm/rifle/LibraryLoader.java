package com.mm.rifle;

/**
 * Abstraction over how native libraries are loaded, so the loading strategy can be replaced.
 */
public interface LibraryLoader {
    /**
     * load a native library
     * 
     * @param libName
     *            library name
     * @return true if library is loaded, false if otherwise
     * @throws UnsatisfiedLinkError
     */
    boolean loadLibrary(String libName) throws UnsatisfiedLinkError;
}

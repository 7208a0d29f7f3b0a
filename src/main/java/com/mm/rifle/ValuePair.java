/*
 * Mutable pair whose public fields set assigns together and clear resets to null.
 */
package com.mm.rifle;

public class ValuePair<F, S> {
    public S second;
    public F first;

    public void set(F f, S s) {
        this.first = f;
        this.second = s;
    }

    public void clear() {
        this.first = null;
        this.second = null;
    }
}

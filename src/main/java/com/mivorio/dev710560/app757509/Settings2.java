/*
 * Keeps one Settings2, created when Holder is first initialized; the private constructor stops any
 * other instance.
 */
package com.mivorio.dev710560.app757509;

/**
 * Lazily created singleton
 */
public final class Settings2 {

    static final class Holder {
        public static final Settings2 instance = new Settings2();
    }

    private Settings2() {
    }

}

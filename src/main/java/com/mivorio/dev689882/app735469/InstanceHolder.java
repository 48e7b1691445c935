/*
 * Singleton on the holder idiom: the JVM builds the instance only when Holder is first accessed.
 */
package com.mivorio.dev689882.app735469;

/**
 * Lazily created singleton instance.
 */
public final class InstanceHolder {
    private InstanceHolder() {
    }

    static final class Holder {
        public final static InstanceHolder instance = new InstanceHolder();
    }

}

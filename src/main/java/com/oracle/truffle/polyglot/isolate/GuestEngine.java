/*
 * Pairs an Engine with a handle that can be set only once. setHandle rejects a second call,
 * getHandle rejects a read before the set, and 0 is the unset marker, so setting 0 leaves the
 * handle unset.
 */
package com.oracle.truffle.polyglot.isolate;

import org.graalvm.polyglot.Engine;

final class GuestEngine {

    private static final long UNSET_HANDLE = 0L;

    volatile Engine engine;
    private volatile long engineHandle = UNSET_HANDLE;

    GuestEngine(Engine engine) {
        this.engine = engine;
    }

    void setHandle(long engineHandle) {
        if (this.engineHandle != UNSET_HANDLE) {
            throw new IllegalStateException("Engine handle is already set");
        }
        this.engineHandle = engineHandle;
    }

    long getHandle() {
        long hdl = engineHandle;
        if (hdl == UNSET_HANDLE) {
            throw new IllegalStateException("Engine handle is not set");
        }
        return hdl;
    }
}

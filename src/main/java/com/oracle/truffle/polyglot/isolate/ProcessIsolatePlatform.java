/*
 * Thread hooks for guests in their own process: every thread counts as attached, attaching always
 * succeeds, and detaching does nothing.
 */
package com.oracle.truffle.polyglot.isolate;

final class ProcessIsolatePlatform implements PolyglotIsolateGuestSupport.Platform {

    @Override
    public boolean isCurrentThreadAttached() {
        return true;
    }

    @Override
    public boolean attachCurrentThread() {
        return true;
    }

    @Override
    public void detachCurrentThread(boolean detachFromHost) {
    }
}

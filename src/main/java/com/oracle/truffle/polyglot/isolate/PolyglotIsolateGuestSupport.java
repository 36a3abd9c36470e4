package com.oracle.truffle.polyglot.isolate;

final class PolyglotIsolateGuestSupport {

    private PolyglotIsolateGuestSupport() {
    }

    /**
     * How the guest attaches its threads to the isolate it runs in.
     */
    interface Platform {

        boolean isCurrentThreadAttached();

        boolean attachCurrentThread();

        void detachCurrentThread(boolean detachFromHost);
    }
}

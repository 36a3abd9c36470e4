/*
 * Turns an IsolateDeathException into a CancellationException that names the receiver and keeps
 * the death as its cause, so the caller sees a cancelled execution.
 */
package com.oracle.truffle.polyglot.isolate;

import java.util.concurrent.CancellationException;

import org.graalvm.nativebridge.IsolateDeathException;

final class IsolateDeathHandlerSupport {

    private IsolateDeathHandlerSupport() {
    }

    /**
     * Ends a call whose isolate has died as a cancelled execution.
     */
    static final class AsCancelledException {

        private AsCancelledException() {
        }

        static void handleIsolateDeath(Object receiver, IsolateDeathException isolateDeathException) {
            CancellationException cancelled = new CancellationException("Execution cancelled: the isolate of " + receiver + " has died.");
            // initCause is needed because CancellationException has no constructor that takes a
            // cause.
            cancelled.initCause(isolateDeathException);
            throw cancelled;
        }
    }
}

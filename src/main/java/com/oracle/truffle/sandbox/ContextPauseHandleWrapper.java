/*
 * Pairs a context with the future of its pause request, so a low-memory trigger can wait until the
 * context is paused and later resume it. Both steps are logged under the trigger's number.
 */
package com.oracle.truffle.sandbox;

import com.oracle.truffle.api.CompilerDirectives;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

final class ContextPauseHandleWrapper {

    private final SandboxInstrument instrument;
    private final SandboxContext context;
    private final Future<Void> pauseFuture;

    ContextPauseHandleWrapper(SandboxInstrument instrument, SandboxContext context, Future<Void> pauseFuture) {
        this.instrument = instrument;
        this.context = context;
        this.pauseFuture = pauseFuture;
    }

    void waitUntilPaused(long triggerNumber) {
        try {
            // Blocks until the pause has taken effect; the future carries no value.
            pauseFuture.get();
        } catch (ExecutionException | InterruptedException e) {
            // A failed or interrupted wait counts as an internal error and is not retried.
            throw CompilerDirectives.shouldNotReachHere(e);
        }
        SandboxInstrument.log(instrument, context, "[low-memory-trigger-%d] Execution paused for context.", triggerNumber);
    }

    void resume(long triggerNumber) {
        // The future from the pause request tells the context which pause to lift.
        context.getTruffleContext().resume(pauseFuture);
        SandboxInstrument.log(instrument, context, "[low-memory-trigger-%d] Execution resumed for context.", triggerNumber);
    }

    SandboxContext getContext() {
        return context;
    }
}

/*
 * Tests the sandbox heap limit on JavaScript contexts built by SandboxLimitsTest helpers. A script
 * that grows an array far past a small limit is stopped, and the same script within a large limit
 * returns its result. A low-memory trigger on a shared engine then pauses and resumes each
 * memory-limited context, after which the one over its limit is cancelled. Every failure may be
 * either an exhausted heap limit or the message that the limit can't be enforced.
 */
package com.oracle.truffle.sandbox;

import static com.oracle.truffle.sandbox.SandboxLimitsTest.assertStopped;
import static com.oracle.truffle.sandbox.SandboxLimitsTest.eval;
import static com.oracle.truffle.sandbox.SandboxLimitsTest.js;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;

import org.graalvm.polyglot.Context;
import org.graalvm.polyglot.Engine;
import org.graalvm.polyglot.PolyglotException;
import org.junit.jupiter.api.Test;

/**
 * On a runtime without the context heap-size computation, as the fallback runtime here, a heap
 * limit that has to be checked cancels the context instead of letting it grow unchecked.
 */
class SandboxHeapTest {

    /**
     * Each loop step pushes a 10000-element array, so a finished script returns the step count
     * given for %d.
     */
    private static final String GROW = "var a = []; for (var i = 0; i < %d; i++) a.push(new Array(10000).fill(i)); a.length";

    static void assertStoppedByHeapLimit(PolyglotException e) {
        // A resource-exhausted error must carry the heap limit message; any other error must say
        // the limit can't be enforced.
        assertTrue(e.isResourceExhausted() ? e.getMessage().startsWith("Maximum heap memory limit of") : e.getMessage().contains("can't be enforced"), e.getMessage());
    }

    @Test
    void arrayGrownPastTheLimitIsStopped() {
        // 100,000,000 steps of 10000 elements can't fit in 2MB, while 10 steps finish under 1GB
        // and return the length 10.
        assertStoppedByHeapLimit(assertStopped(js("sandbox.MaxHeapMemory", "2MB"), String.format(GROW, 100_000_000)));
        assertEquals("10", eval(js("sandbox.MaxHeapMemory", "1GB"), String.format(GROW, 10)));
    }

    @Test
    void lowMemoryTriggerPausesMeasuresAndResumesMemoryLimitedContexts() throws Exception {
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // The log handler captures engine log lines so the test can count pause and resume
        // messages.
        try (Engine engine = Engine.newBuilder("js").allowExperimentalOptions(true).logHandler(log).build()) {
            // A factor this small makes the next heap usage check of the host VM start a run.
            Context small = js("sandbox.MaxHeapMemory", "1MB", "sandbox.RetainedBytesCheckFactor", "0.001", "sandbox.AllocatedBytesCheckEnabled", "false").engine(engine).build();
            Context large = js("sandbox.MaxHeapMemory", "1GB", "sandbox.AllocatedBytesCheckEnabled", "false").engine(engine).build();
            // This context has no heap limit, so it is neither paused nor resumed.
            Context unlimited = js().engine(engine).build();
            // Only small grows an array; large and unlimited run a trivial script so all three
            // contexts exist before the trigger runs.
            small.eval("js", String.format(GROW, 100));
            large.eval("js", "1");
            unlimited.eval("js", "1");
            // Forces garbage collection for at most 100 tries of 50ms, about 5 seconds, until the
            // trigger logs a resume.
            for (int i = 0; i < 100 && !log.toString().contains("[low-memory-trigger-1] Execution resumed"); i++) {
                System.gc();
                Thread.sleep(50);
            }
            String lines = log.toString();
            // Splitting with limit -1 keeps trailing empty pieces, so the piece count minus 1
            // counts occurrences; 2 pauses and 2 resumes match the two limited contexts.
            assertEquals(2, lines.split("\\[low-memory-trigger-1\\] Execution paused for context\\.", -1).length - 1, lines);
            assertEquals(2, lines.split("\\[low-memory-trigger-1\\] Execution resumed for context\\.", -1).length - 1, lines);
            // After the run small is over its 1MB limit, so its next eval fails.
            assertStoppedByHeapLimit(assertThrows(PolyglotException.class, () -> small.eval("js", "1")));
            assertEquals(1, unlimited.eval("js", "1").asInt());
            // large may run or be stopped because the limit can't be enforced; either outcome is
            // accepted.
            try {
                assertEquals(1, large.eval("js", "1").asInt());
            } catch (PolyglotException e) {
                assertTrue(e.getMessage().contains("can't be enforced"), e.getMessage());
            }
        }
    }
}

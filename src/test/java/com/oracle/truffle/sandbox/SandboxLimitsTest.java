/*
 * Tests that sandbox limits set as options on a JavaScript context stop guest code that goes over
 * them with a resource-exhausted PolyglotException and let smaller code finish. They also cover
 * several related behaviours: resetLimits restarting the counts, internal sources counting only
 * when asked, entered threads, refused option values, the trace summary and limits a sandbox
 * policy allows. js gives a builder that keeps guest output in memory, and eval builds, runs and
 * closes one context per call. assertStopped and assertExhausted wrap eval to expect a stop,
 * retrying the one cancel race.
 */
package com.oracle.truffle.sandbox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;

import org.graalvm.polyglot.Context;
import org.graalvm.polyglot.PolyglotException;
import org.graalvm.polyglot.SandboxPolicy;
import org.graalvm.polyglot.Source;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class SandboxLimitsTest {

    /**
     * For f(9), f runs ten nested calls, f(9) down to f(0); with the script's own frame that
     * matches the 11 frames the trace test expects.
     */
    private static final String RECURSION = "function f(n) { return n == 0 ? 0 : 1 + f(n - 1); } f(%d)";

    static Context.Builder js(String... options) {
        Context.Builder builder = Context.newBuilder("js").allowExperimentalOptions(true).out(new ByteArrayOutputStream()).err(new ByteArrayOutputStream());
        // Options come as name and value pairs, so an odd count makes options[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < options.length; i += 2) {
            builder.option(options[i], options[i + 1]);
        }
        return builder;
    }

    static String eval(Context.Builder builder, String code) {
        // Each call builds a new context from the builder and closes it afterwards, so limits
        // start at zero every time and one builder can be evaluated again, as the retry loop does.
        try (Context context = builder.build()) {
            return context.eval("js", code).toString();
        }
    }

    /**
     * A cancel from another thread interrupts the guest thread, and a JavaScript loop that sees the
     * interrupt before the cancel arrives reports "Thread was interrupted." instead of the reason;
     * only that race is run again.
     */
    static PolyglotException assertStopped(Context.Builder builder, String code) {
        PolyglotException e;
        int tries = 0;
        do {
            e = assertThrows(PolyglotException.class, () -> eval(builder, code));
        } while (e.isCancelled() && e.getMessage().equals("Thread was interrupted.") && ++tries < 5);
        return e;
    }

    static void assertExhausted(Context.Builder builder, String code, String message) {
        PolyglotException e = assertStopped(builder, code);
        assertTrue(e.isResourceExhausted(), e.getMessage());
        assertTrue(e.getMessage().startsWith(message), e.getMessage());
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
                    "sandbox.MaxCPUTime|2s|while (true) {}|6 * 7|Maximum CPU time limit of 2000ms exceeded",
                    "sandbox.MaxStatements|100|for (var i = 0; i < 1000; i++) {}|for (var i = 0; i < 10; i++) {}; i|Maximum statement limit of 100 exceeded",
                    "sandbox.MaxStackFrames|50|" + "function f(n) { return n == 0 ? 0 : 1 + f(n - 1); } f(100)|function f(n) { return n == 0 ? 0 : 1 + f(n - 1); } f(10)|Maximum frame limit of 50 exceeded",
                    "sandbox.MaxOutputStreamSize|100B|for (var i = 0; i < 100; i++) console.log('hello')|console.log('hello'); 1|Maximum output stream size of 100B exceeded",
                    "sandbox.MaxErrorStreamSize|1KB|for (var i = 0; i < 1000; i++) console.error('hello')|console.error('hello'); 1|Maximum error stream size of 1024B exceeded",
    })
    void limitCancelsOverAndRunsUnder(String option, String value, String over, String under, String message) {
        // The over code must be cancelled with the given message; note that 1KB is reported as
        // 1024B.
        assertExhausted(js(option, value), over, message);
        // A new context with the same limit must run the smaller code without throwing, e.g. 10
        // loop iterations against a limit of 100 statements.
        eval(js(option, value), under);
    }

    @Test
    void resetLimitsStartsTheCountsAgain() {
        try (Context context = js("sandbox.MaxStatements", "100", "sandbox.MaxOutputStreamSize", "100B").build()) {
            for (int i = 0; i < 5; i++) {
                // Each run takes more than 20 statements and at least 40 bytes of output, so five
                // runs together would pass both 100 statements and 100B; only the reset before
                // each run keeps every run under.
                context.resetLimits();
                context.eval("js", "for (var i = 0; i < 20; i++) {}; console.log('" + "x".repeat(40) + "')");
            }
        }
        try (Context context = js("sandbox.MaxCPUTime", "1s").build()) {
            // Initializing first puts JavaScript start-up before the first reset rather than
            // inside the first run.
            context.initialize("js");
            for (int i = 0; i < 3; i++) {
                context.resetLimits();
                // Each run busy-waits 400ms, so three runs total 1200ms, above the 1s limit, while
                // one run alone stays under it.
                context.eval("js", "var t = Date.now(); while (Date.now() - t < 400) {}");
            }
        }
    }

    @Test
    void internalStatementsCountOnlyWhenIncluded() {
        Source internal = Source.newBuilder("js", "for (var i = 0; i < 10; i++) {} i", "internal.js").internal(true).buildLiteral();
        try (Context context = js("sandbox.MaxStatements", "5").build()) {
            // With the default setting the internal loop isn't counted against the limit of 5, and
            // the script returns 10.
            assertEquals(10, context.eval(internal).asInt());
        }
        // Including internal sources makes the same ten-iteration loop exceed the limit of 5.
        Context context = js("sandbox.MaxStatements", "5", "sandbox.MaxStatementsIncludeInternal", "true").build();
        PolyglotException e = assertThrows(PolyglotException.class, () -> context.eval(internal));
        assertTrue(e.isResourceExhausted(), e.getMessage());
    }

    @Test
    void threadsEnteredAtOnceAreLimited() throws Exception {
        Context context = Context.newBuilder().option("sandbox.MaxThreads", "1").build();
        CountDownLatch entered = new CountDownLatch(1);
        // The first thread holds the context entered and sleeps, so the context already has one
        // thread when the second enter runs.
        Thread first = new Thread(() -> {
            context.enter();
            entered.countDown();
            try {
                Thread.sleep(60_000);
            } catch (InterruptedException e) {
                // cancelled with the context
            }
        });
        first.start();
        // Waiting on the latch makes sure the first thread has entered before the second tries.
        entered.await();
        CompletableFuture<Void> second = CompletableFuture.runAsync(context::enter);
        // The future wraps the PolyglotException thrown by enter in an ExecutionException, whose
        // cause is checked.
        ExecutionException e = assertThrows(ExecutionException.class, second::get);
        PolyglotException cause = (PolyglotException) e.getCause();
        assertTrue(cause.isResourceExhausted() && cause.getMessage().startsWith("Maximum number of threads 1 exceeded"), cause.getMessage());
        first.join();
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
                    "sandbox.MaxCPUTime|0ms|[1, inf)ms|s|m|h|d",
                    "sandbox.MaxCPUTimeCheckInterval|2h|Maximum interval is 1h",
                    "sandbox.MaxHeapMemory|10TB|[1, inf)B|KB|MB|GB",
                    "sandbox.MaxStatements|0|[1, inf)",
                    "sandbox.RetainedBytesCheckFactor|-0.5|[0.0, inf)",
                    "sandbox.TraceLimits|maybe|true|false",
    })
    void invalidValueIsRefused(String option, String value, String usage) {
        // Options are validated when the context is built, so build itself throws.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> js(option, value).build());
        // Since '|' is also the CSV delimiter, usage holds only the text before the first '|' of
        // each row, e.g. "[1, inf)ms" for MaxCPUTime or "true" for TraceLimits.
        assertTrue(e.getMessage().contains(usage), e.getMessage());
    }

    @Test
    void traceLimitsLogsSummaryOnClose() {
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // The engine log goes to the byte array, and the summary is written there by the time eval
        // has closed the context.
        eval(js("sandbox.TraceLimits", "true").logHandler(log), "console.log('hi'); " + String.format(RECURSION, 9));
        String summary = log.toString();
        // The expected counts come from the script: 11 stack frames, one thread, and 3 bytes for
        // "hi" plus a newline.
        assertTrue(summary.contains("MaxStackFrames=11,") && summary.contains("MaxThreads=1,") && summary.contains("MaxOutputStreamSize=3B"), summary);
    }

    @Test
    void optionAboveItsSandboxPolicyIsRefused() {
        // MaxStatements is accepted under the CONSTRAINED policy.
        eval(js("sandbox.MaxStatements", "100").sandbox(SandboxPolicy.CONSTRAINED), "1");
        Context.Builder builder = js("sandbox.ReuseLowMemoryTriggerThreshold", "true").sandbox(SandboxPolicy.CONSTRAINED);
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, builder::build);
        // The refusal names the option that the policy doesn't allow.
        assertTrue(e.getMessage().contains("sandbox.ReuseLowMemoryTriggerThreshold"), e.getMessage());
    }
}

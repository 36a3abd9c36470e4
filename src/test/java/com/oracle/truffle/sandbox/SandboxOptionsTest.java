/*
 * Checks how sandbox options are taken by Context.Builder and listed by an Engine. A valid limit
 * still lets JavaScript evaluate, while an unknown option name, an unparsable time or an engine
 * option this VM doesn't support each fail at build with IllegalArgumentException. An engine
 * exposes the options through the instrument with id sandbox.
 */
package com.oracle.truffle.sandbox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.graalvm.polyglot.Context;
import org.graalvm.polyglot.Engine;
import org.junit.jupiter.api.Test;

class SandboxOptionsTest {

    @Test
    void contextWithSandboxOptionRunsJavaScript() {
        try (Context context = Context.newBuilder("js").option("sandbox.MaxStatements", "1000").build()) {
            assertEquals(42, context.eval("js", "6*7").asInt());
        }
    }

    @Test
    void unknownSandboxOptionIsRefused() {
        // The name carries the sandbox prefix, yet no such option exists, so building fails.
        assertThrows(IllegalArgumentException.class, () -> Context.newBuilder("js").option("sandbox.NoSuchLimit", "1").build());
    }

    @Test
    void invalidTimeIsRefusedWithUsage() {
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> Context.newBuilder("js").option("sandbox.MaxCPUTime", "abc").build());
        // The message includes the accepted range and units for time values.
        assertTrue(e.getMessage().contains("[1, inf)ms|s|m|h|d"), e.getMessage());
    }

    @Test
    void interpreterCallStackHeadRoomIsRefusedOutsideAnImage() {
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> Context.newBuilder("js").option("engine.InterpreterCallStackHeadRoom", "1MB").build());
        assertTrue(e.getMessage().contains("not supported on the current VM"), e.getMessage());
    }

    @Test
    void optionsAreListed() {
        try (Engine engine = Engine.create()) {
            // Options are looked up by full key on the instrument's descriptors, and the
            // descriptor's name is that same key.
            assertEquals("sandbox.MaxHeapMemory", engine.getInstruments().get("sandbox").getOptions().get("sandbox.MaxHeapMemory").getName());
        }
    }
}

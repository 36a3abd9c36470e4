/*
 * Tests native code loaded from the library named by the native.isolate.library system property:
 * the stack headroom check of StackPointerRetriever, and how PolyglotNativeIsolateHandler creates
 * and tears down an isolate for an isolation domain. The handler must reject configs whose
 * isolation domain option is missing or not an Integer. The tests reach low-level state by
 * reflection on getStackPointer and by Unsafe reading memory at the isolate address.
 */
package com.oracle.truffle.polyglot.isolate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.NoSuchElementException;

import org.graalvm.nativebridge.NativeIsolateConfig;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class NativeStandInTest {

    @BeforeAll
    static void loadLibrary() {
        // Runs once before any test so the native methods both classes reach can be linked.
        System.load(System.getProperty("native.isolate.library"));
    }

    @Test
    void fitsOnStackComparesHeadroomWithTheStackLeft() throws Exception {
        Method getStackPointer = StackPointerRetriever.class.getDeclaredMethod("getStackPointer");
        getStackPointer.setAccessible(true);
        // A stack limit 1MB below this frame leaves about 1MB of stack.
        long limit = (long) getStackPointer.invoke(null) - (1 << 20);
        // With about 1048576 bytes of headroom, 64 << 10 = 65536 bytes fits while 2 << 20 =
        // 2097152 bytes does not, so the check compares the requested size with the stack pointer
        // minus the limit.
        assertTrue(StackPointerRetriever.fitsOnStack(64 << 10, limit));
        assertFalse(StackPointerRetriever.fitsOnStack(2 << 20, limit));
    }

    @Test
    void handlerCreatesAndTearsDownIsolateOfTheDomain() throws Exception {
        PolyglotNativeIsolateHandler handler = new PolyglotNativeIsolateHandler();
        NativeIsolateConfig config = NativeIsolateConfig.newBuilder(Path.of("libpolyglotisolate.so")).nativeIsolateHandlerOption(PolyglotNativeIsolateHandler.ISOLATION_DOMAIN, 3).build();
        long isolate = handler.createIsolate(config);
        // A zero address would mean no isolate was created.
        assertNotEquals(0, isolate);
        Field unsafeField = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        // The stand-in keeps the isolation domain at the start of the isolate.
        assertEquals(3, ((sun.misc.Unsafe) unsafeField.get(null)).getInt(isolate));
        // The first teardown returns 0 for success; tearing down the same isolate again returns a
        // nonzero code instead of throwing.
        assertEquals(0, handler.tearDownIsolate(0, isolate));
        assertNotEquals(0, handler.tearDownIsolate(0, isolate));
    }

    @Test
    void configWithoutIntegerIsolationDomainFails() {
        PolyglotNativeIsolateHandler handler = new PolyglotNativeIsolateHandler();
        NativeIsolateConfig missing = NativeIsolateConfig.newBuilder(Path.of("libpolyglotisolate.so")).build();
        // A missing option throws NoSuchElementException and the string "3" throws
        // ClassCastException, so only an Integer domain is accepted.
        assertThrows(NoSuchElementException.class, () -> handler.createIsolate(missing));
        NativeIsolateConfig notInteger = NativeIsolateConfig.newBuilder(Path.of("libpolyglotisolate.so")).nativeIsolateHandlerOption(PolyglotNativeIsolateHandler.ISOLATION_DOMAIN, "3").build();
        assertThrows(ClassCastException.class, () -> handler.createIsolate(notInteger));
    }
}

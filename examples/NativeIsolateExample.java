package com.oracle.truffle.polyglot.isolate;

import java.nio.file.Path;

import org.graalvm.nativebridge.NativeIsolateConfig;

/**
 * Loads the native isolate library stand-in, asks StackPointerRetriever whether a small and an
 * impossible headroom fit on the stack, and creates and tears down an isolate through
 * PolyglotNativeIsolateHandler.
 */
public class NativeIsolateExample {

    public static void main(String[] args) {
        Path library = Path.of("target", "libpolyglotisolate.so").toAbsolutePath();
        System.load(library.toString());
        // The stack grows down from the stack pointer, so no stack reaches below address zero.
        System.out.println("64KB above address 0 fits on the stack: " + StackPointerRetriever.fitsOnStack(64 << 10, 0));
        System.out.println("Long.MAX_VALUE bytes fit on the stack: " + StackPointerRetriever.fitsOnStack(Long.MAX_VALUE, 0));
        PolyglotNativeIsolateHandler handler = new PolyglotNativeIsolateHandler();
        NativeIsolateConfig config = NativeIsolateConfig.newBuilder(library).nativeIsolateHandlerOption(PolyglotNativeIsolateHandler.ISOLATION_DOMAIN, 7).build();
        long isolate = handler.createIsolate(config);
        System.out.println("created isolate at 0x" + Long.toHexString(isolate) + " in isolation domain 7");
        System.out.println("tear down: " + handler.tearDownIsolate(0, isolate));
        System.out.println("tear down again: " + handler.tearDownIsolate(0, isolate));
    }
}

/*
 * Bridges isolate creation and teardown to native code. Creation reads the isolation domain option
 * from the config and passes it on, while teardown ignores the isolate address and passes only the
 * isolate thread address.
 */
package com.oracle.truffle.polyglot.isolate;

import org.graalvm.nativebridge.NativeIsolateConfig;
import org.graalvm.nativebridge.NativeIsolateHandler;

final class PolyglotNativeIsolateHandler implements NativeIsolateHandler {

    static final String ISOLATION_DOMAIN = "IsolationDomain";

    @Override
    public long createIsolate(NativeIsolateConfig config) {
        // The cast unboxes an Integer, so a null or non-Integer option value throws here.
        int isolationDomain = (int) config.getNativeIsolateHandlerOption(ISOLATION_DOMAIN);
        return createIsolate(isolationDomain);
    }

    @Override
    public int tearDownIsolate(long isolateAddress, long isolateThreadAddress) {
        return tearDownIsolate(isolateThreadAddress);
    }

    private static native long createIsolate(int isolationDomain) throws PolyglotIsolateCreateException;

    private static native int tearDownIsolate(long isolateThreadAddress);
}

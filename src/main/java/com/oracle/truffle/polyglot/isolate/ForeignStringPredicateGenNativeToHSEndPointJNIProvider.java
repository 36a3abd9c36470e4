/*
 * Gives JNIEntryPointProvider users the binary name, with its $ separator, of the nested
 * NativeToHSEndPoint class.
 */
package com.oracle.truffle.polyglot.isolate;

import org.graalvm.jniutils.JNIEntryPointProvider;

public final class ForeignStringPredicateGenNativeToHSEndPointJNIProvider implements JNIEntryPointProvider {
    @Override
    public final String getClassName() {
        return "com.oracle.truffle.polyglot.isolate.ForeignStringPredicateGen$NativeToHSEndPoint";
    }
}

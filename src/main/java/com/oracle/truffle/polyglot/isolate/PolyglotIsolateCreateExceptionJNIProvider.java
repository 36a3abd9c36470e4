/*
 * Gives the org.graalvm.jniutils JNI entry point lookup the fully qualified name of
 * PolyglotIsolateCreateException.
 */
package com.oracle.truffle.polyglot.isolate;

import org.graalvm.jniutils.JNIEntryPointProvider;

public final class PolyglotIsolateCreateExceptionJNIProvider implements JNIEntryPointProvider {

    @Override
    public final String getClassName() {
        return "com.oracle.truffle.polyglot.isolate.PolyglotIsolateCreateException";
    }
}

/*
 * Gives the org.graalvm.jniutils JNI entry point lookup the binary name of the nested
 * NativeGuestToHostDispatchEndPoint class, written with the dollar separator.
 */
package com.oracle.truffle.polyglot.isolate;

import org.graalvm.jniutils.JNIEntryPointProvider;

public final class NativeReflectionLibrarySupportNativeGuestToHostDispatchEndPointJNIProvider implements JNIEntryPointProvider {

    @Override
    public final String getClassName() {
        return "com.oracle.truffle.polyglot.isolate.NativeReflectionLibrarySupport$NativeGuestToHostDispatchEndPoint";
    }

}

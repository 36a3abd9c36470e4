/*
 * Gives this package its Accessor singleton and the exception support taken from it, and supplies
 * PolyglotIsolateSupportImpl, the isolate support for a build with no isolate library. Its boolean
 * queries answer false, its lookups answer null or an empty list, invokeCleaners does nothing, and
 * mergeHostStackTrace hands back the isolate exception unchanged. Operations that would need a
 * real isolate throw UnsupportedOperationException, so a caller should check isSupported before
 * building an isolated engine or asking for isolate GC, heap dumps or stack headroom.
 */
package com.oracle.truffle.polyglot.isolate;

import com.oracle.truffle.api.impl.Accessor;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.graalvm.polyglot.Engine;
import org.graalvm.polyglot.SandboxPolicy;
import org.graalvm.polyglot.impl.AbstractPolyglotImpl;
import org.graalvm.polyglot.io.FileSystem;
import org.graalvm.polyglot.io.MessageTransport;
import org.graalvm.polyglot.io.ProcessHandler;

final class PolyglotIsolateAccessor extends Accessor {

    /**
     * The private constructor makes this the only instance.
     */
    static final PolyglotIsolateAccessor ACCESSOR = new PolyglotIsolateAccessor();
    /**
     * Initialized after ACCESSOR because static fields are set in declaration order.
     */
    static final ExceptionSupport EXCEPTION = ACCESSOR.exceptionSupport();

    private PolyglotIsolateAccessor() {
    }

    /**
     * Answers for a build that has no isolate library: isolates are not supported, so the engine
     * builds no isolated engine and asks none of the isolate-only questions.
     */
    static final class PolyglotIsolateSupportImpl extends PolyglotIsolateSupport {

        @Override
        public boolean isSupported() {
            return false;
        }

        @Override
        public boolean isIsolateGuest() {
            return false;
        }

        @Override
        public boolean isIsolateHost() {
            return false;
        }

        @Override
        public boolean hasIsolateLibraryForLanguages(Set<String> languages) {
            return false;
        }

        @Override
        public Collection<Set<String>> getAvailableIsolatedLanguages() {
            // The empty list is immutable, so adding to it throws UnsupportedOperationException.
            return List.of();
        }

        @Override
        public Engine buildIsolatedEngine(AbstractPolyglotImpl polyglot, Engine localEngine, String[] permittedLanguages, String[] onlyLanguages, SandboxPolicy sandboxPolicy,
                        OutputStream out, OutputStream err, InputStream in, Map<String, String> options, Map<String, String> systemPropertiesOptions, boolean useSystemProperties,
                        boolean allowExperimentalOptions, boolean boundEngine, MessageTransport messageInterceptor, boolean registerInActiveEngines, boolean sharedEngine,
                        long isolateId, String isolateLibrary, String tmpDir) {
            // Throws instead of returning null, so no caller can carry on with a missing engine.
            throw unsupported();
        }

        @Override
        public AbstractPolyglotImpl.ThreadScope createThreadScope(AbstractPolyglotImpl polyglot) {
            // Returns null instead of a scope object, so a caller must handle null.
            return null;
        }

        @Override
        public boolean isInCurrentEngineHostCallback(Object engine) {
            return false;
        }

        @Override
        public boolean isDefaultProcessHandler(ProcessHandler processHandler) {
            return false;
        }

        @Override
        public boolean isInternalFileSystem(FileSystem fileSystem) {
            return false;
        }

        @Override
        public <T extends Throwable> T mergeHostStackTrace(Throwable hostException, T isolateException) {
            // There is no host side to merge with, so hostException is ignored and the isolate
            // exception is returned as it is.
            return isolateException;
        }

        @Override
        public Object getEmbedderExceptionStackTrace(Object engine, Throwable exception, boolean inHost) {
            return null;
        }

        @Override
        public Object getIsolate(Object engine) {
            return null;
        }

        /**
         * Has no work to do, because this support keeps no isolate state.
         */
        @Override
        public void invokeCleaners() {
        }

        @Override
        public void triggerIsolateGC(Object engine) {
            throw unsupported();
        }

        @Override
        public Path dumpIsolateHeap(Object engine, Path targetPath) {
            throw unsupported();
        }

        @Override
        public long getHostStackHeadRoom(Object engine) {
            throw unsupported();
        }

        /**
         * Returns the exception instead of throwing it, so callers write throw unsupported() and
         * the compiler sees their method end there; all four unsupported operations share this one
         * message.
         */
        private static UnsupportedOperationException unsupported() {
            return new UnsupportedOperationException("Polyglot isolates are not supported: this build has no isolate library.");
        }
    }
}

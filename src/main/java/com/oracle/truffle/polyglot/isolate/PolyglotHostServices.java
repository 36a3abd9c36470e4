/*
 * Declares the calls the isolate code makes on its host side: attaching and detaching polyglot
 * threads, reading the host stack-overflow limit, recognizing default process handlers and
 * internal file systems, checking engine callbacks, announcing thread starts and fetching a stack
 * trace.
 */
package com.oracle.truffle.polyglot.isolate;

import org.graalvm.polyglot.io.FileSystem;
import org.graalvm.polyglot.io.ProcessHandler;

interface PolyglotHostServices {
    void attachPolyglotThread(Object threadData, long stackLimit, boolean adoptThread, long threadId);

    void detachPolyglotThread(Object threadData, boolean wasAdopted);

    long retrieveHostStackOverflowLimit();

    boolean isDefaultProcessHandler(ProcessHandler processHandler);

    boolean isInternalFileSystem(FileSystem fileSystem);

    boolean isInCurrentEngineHostCallback(Object targetEngine);

    void notifyPolyglotThreadStart(Object carrierThread, long isolateId);

    Throwable getStackTrace();
}

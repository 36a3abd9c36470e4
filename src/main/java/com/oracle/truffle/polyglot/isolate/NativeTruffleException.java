/*
 * Wraps a NativeTruffleObject as a Truffle exception. Through the delegateTo export, every
 * InteropLibrary message not declared here is forwarded to reference, and the exception messages
 * are answered locally. When a host-side exception is supplied, host-object queries are answered
 * by it instead of by reference. Instances are made only through create.
 */
package com.oracle.truffle.polyglot.isolate;

import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.exception.AbstractTruffleException;
import com.oracle.truffle.api.interop.HeapIsolationException;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.library.ExportLibrary;
import com.oracle.truffle.api.library.ExportMessage;

@ExportLibrary(value = InteropLibrary.class, delegateTo = "reference")
final class NativeTruffleException extends AbstractTruffleException {

    private static final long serialVersionUID = 0L;

    final NativeTruffleObject reference;
    /**
     * May be null. When it is present, it takes precedence over reference for isHostObject and
     * asHostObject.
     */
    private final AbstractTruffleException hostException;

    private NativeTruffleException(NativeTruffleObject reference, AbstractTruffleException hostException)  {
        this.reference = reference;
        this.hostException = hostException;
    }

    @ExportMessage
    boolean isException() {
        return true;
    }

    @ExportMessage
    RuntimeException throwException() {
        // Throws itself rather than returning, so callers of the interop message receive this
        // exception.
        throw this;
    }

    @ExportMessage
    @CompilerDirectives.TruffleBoundary
    boolean isHostObject() {
        if (hostException != null) {
            return InteropLibrary.getUncached(hostException).isHostObject(hostException);
        } else {
            return InteropLibrary.getUncached(reference).isHostObject(reference);
        }
    }

    @ExportMessage
    @CompilerDirectives.TruffleBoundary
    Object asHostObject() throws UnsupportedMessageException, HeapIsolationException {
        if (hostException != null) {
            return InteropLibrary.getUncached(hostException).asHostObject(hostException);
        } else {
            return InteropLibrary.getUncached(reference).asHostObject(reference);
        }
    }

    /**
     * Takes the class lock. Passing a null hostException makes both host-object messages fall back
     * to the delegate.
     */
    static synchronized NativeTruffleException create(NativeTruffleObject delegate, AbstractTruffleException hostException) {
        return new NativeTruffleException(delegate, hostException);
    }
}

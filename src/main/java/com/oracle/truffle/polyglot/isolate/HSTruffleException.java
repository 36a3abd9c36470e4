/*
 * Truffle exception that wraps an HSTruffleObject and, through delegateTo, forwards to that object
 * every interop message it does not export itself. It reports itself as an exception and throws
 * itself when asked to. It always claims a stack trace, which it gets from the Truffle exception
 * accessor.
 */
package com.oracle.truffle.polyglot.isolate;

import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.exception.AbstractTruffleException;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.library.ExportLibrary;
import com.oracle.truffle.api.library.ExportMessage;

@SuppressWarnings("unused")
@ExportLibrary(value = InteropLibrary.class, delegateTo = "reference")
final class HSTruffleException extends AbstractTruffleException {

    private static final long serialVersionUID = 0L;

    final HSTruffleObject reference;

    private HSTruffleException(HSTruffleObject reference) {
        super();
        this.reference = reference;
    }

    @ExportMessage
    boolean isException() {
        return true;
    }

    @ExportMessage
    RuntimeException throwException() {
        throw this;
    }

    @ExportMessage
    public boolean hasExceptionStackTrace() {
        return true;
    }

    @ExportMessage
    @CompilerDirectives.TruffleBoundary
    public Object getExceptionStackTrace() {
        return PolyglotIsolateAccessor.EXCEPTION.getExceptionStackTrace(this, null);
    }

    /**
     * Static factory; because it is static synchronized, concurrent calls serialize on the class
     * monitor.
     */
    static synchronized HSTruffleException create(HSTruffleObject delegate) {
        return new HSTruffleException(delegate);
    }
}

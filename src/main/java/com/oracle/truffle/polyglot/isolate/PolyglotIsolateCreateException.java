package com.oracle.truffle.polyglot.isolate;

/**
 * Thrown by the native isolate library when an isolate can't be created.
 */
final class PolyglotIsolateCreateException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    PolyglotIsolateCreateException(String message) {
        super(message);
    }
}

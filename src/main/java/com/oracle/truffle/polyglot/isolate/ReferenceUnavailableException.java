/*
 * Unchecked failure for an id lookup that finds no guest or host object; the Kind picks the
 * wording of the message.
 */
package com.oracle.truffle.polyglot.isolate;

final class ReferenceUnavailableException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    enum Kind {
        GUEST("guest object"),
        HOST("host object");

        private final String displayName;

        Kind(String displayName) {
            this.displayName = displayName;
        }

        String getDisplayName() {
            return displayName;
        }
    }

    ReferenceUnavailableException(Kind kind, long objId) {
        // For example, Kind.HOST with id 42 gives "No receiver host object found for id 42".
        super("No receiver " + kind.getDisplayName() + " found for id " + objId);
    }

    ReferenceUnavailableException(String message) {
        super(message);
    }
}

/*
 * Builds a ForeignHostLanguageService for a peer: a process peer always gets a StartPoint, a
 * HotSpot peer gets one only while PolyglotIsolateGuestFeatureEnabled answers true, and any other
 * peer type gets IllegalArgumentException. The StartPoint keeps its peer fixed for life, and
 * setPeer always throws.
 */
package com.oracle.truffle.polyglot.isolate;

import java.util.function.BooleanSupplier;

import org.graalvm.nativebridge.HSPeer;
import org.graalvm.nativebridge.Peer;
import org.graalvm.nativebridge.ProcessPeer;

/**
 * Bridges ForeignHostLanguageService to the host, either in another process or in HotSpot.
 */
final class ForeignHostLanguageServiceGen {

    /**
     * Asked on each create call for an HSPeer, so its answer is read at the time of that call
     * rather than once.
     */
    private static final BooleanSupplier INCLUDE_NATIVE_TO_HOTSPOT = new PolyglotIsolateGuestFeatureEnabled();

    private ForeignHostLanguageServiceGen() {
    }

    static ForeignHostLanguageService create(Peer peer) {
        if (peer instanceof ProcessPeer) {
            return new StartPoint(peer);
        } else if (peer instanceof HSPeer) {
            if (ForeignHostLanguageServiceGen.INCLUDE_NATIVE_TO_HOTSPOT.getAsBoolean()) {
                return new StartPoint(peer);
            } else {
                throw new IllegalArgumentException(String.format("Invalid peer: `%s`, native to hotspot start points are disabled by the factory include attribute.", peer));
            }
        } else {
            throw new IllegalArgumentException(String.format("Unsupported peer type `%s`.", peer));
        }
    }

    private static final class StartPoint extends ForeignHostLanguageService {

        /**
         * Set once in the constructor and never changed, in line with setPeer always refusing.
         */
        private final Peer peer;

        StartPoint(Peer peer) {
            this.peer = peer;
        }

        @Override
        public Peer getPeer() {
            return peer;
        }

        @Override
        public void setPeer(Peer peer) {
            throw new UnsupportedOperationException("The definition class `ForeignHostLanguageService` does not support mutable peer. "
                    + "To enable it, annotate it with `@MutablePeer`.");
        }
    }
}

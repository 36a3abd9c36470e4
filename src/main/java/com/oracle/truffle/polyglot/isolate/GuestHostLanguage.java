/*
 * Truffle language in which each context registers the guest-to-host service. The service is
 * created from the peer once per language instance and is shared by all of its contexts. The
 * language allows access from any thread and accepts every context patch without changing the
 * context, which holds only a compilation-final internalOuterContext slot.
 */
package com.oracle.truffle.polyglot.isolate;

import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.TruffleLanguage;

import org.graalvm.nativebridge.Peer;

final class GuestHostLanguage extends TruffleLanguage<GuestHostLanguage.GuestHostLanguageContext> {

    private final ForeignHostLanguageService guestToHost;

    GuestHostLanguage(Peer peer) {
        this.guestToHost = ForeignHostLanguageServiceGen.create(peer);
    }

    @Override
    protected GuestHostLanguageContext createContext(Env env) {
        env.registerService(guestToHost);
        return new GuestHostLanguageContext();
    }

    @Override
    protected boolean isThreadAccessAllowed(Thread thread, boolean singleThreaded) {
        return true;
    }

    @Override
    protected boolean patchContext(GuestHostLanguageContext context, TruffleLanguage.Env newEnv) {
        return true;
    }

    static final class GuestHostLanguageContext {

        @CompilerDirectives.CompilationFinal
        Object internalOuterContext;
    }

}

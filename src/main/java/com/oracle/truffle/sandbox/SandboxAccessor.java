/*
 * Holds the sandbox's single accessor and runtime support. It answers runtime queries using
 * SandboxContext's AST-depth option and SandboxInstrument's headroom check.
 */
package com.oracle.truffle.sandbox;

import com.oracle.truffle.api.impl.Accessor;

import org.graalvm.options.OptionKey;

final class SandboxAccessor extends Accessor {

    static final SandboxAccessor ACCESSOR = new SandboxAccessor();
    /**
     * Depends on ACCESSOR already existing, so these two fields must stay in this order.
     */
    static final RuntimeSupport RUNTIME = ACCESSOR.runtimeSupport();

    static final class SandboxSupportImpl extends SandboxSupport {

        @Override
        public OptionKey<Integer> getMaxASTDepthOption() {
            return SandboxContext.MaxASTDepth;
        }

        @Override
        public boolean isInterpreterCallStackHeadRoomSupported() {
            return SandboxInstrument.isInterpreterCallStackHeadRoomSupported();
        }
    }

}

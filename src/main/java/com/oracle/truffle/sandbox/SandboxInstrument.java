package com.oracle.truffle.sandbox;

import com.oracle.truffle.api.TruffleLogger;
import com.oracle.truffle.api.instrumentation.TruffleInstrument;

import org.graalvm.nativeimage.ImageInfo;
import org.graalvm.options.OptionDescriptors;

/**
 * The {@code sandbox} instrument: enforces the sandbox context options.
 */
final class SandboxInstrument extends TruffleInstrument {

    static final String ID = "sandbox";

    private TruffleLogger logger;

    @Override
    protected void onCreate(Env env) {
        logger = env.getLogger("");
    }

    @Override
    protected OptionDescriptors getContextOptionDescriptors() {
        return new SandboxContextOptionDescriptors();
    }

    static void log(SandboxInstrument instrument, SandboxContext context, String message, Object... args) {
        instrument.logger.info(String.format(message, args));
    }

    /**
     * engine.InterpreterCallStackHeadRoom is honoured only in a native image.
     */
    static boolean isInterpreterCallStackHeadRoomSupported() {
        return ImageInfo.inImageCode();
    }
}

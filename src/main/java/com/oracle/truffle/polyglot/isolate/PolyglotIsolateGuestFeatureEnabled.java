package com.oracle.truffle.polyglot.isolate;

import java.util.function.BooleanSupplier;

import org.graalvm.nativeimage.ImageInfo;

/**
 * Includes the native-to-HotSpot start points only in a guest image.
 */
final class PolyglotIsolateGuestFeatureEnabled implements BooleanSupplier {

    @Override
    public boolean getAsBoolean() {
        return ImageInfo.inImageCode();
    }
}

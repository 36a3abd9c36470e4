package com.oracle.truffle.polyglot.isolate;

import org.graalvm.nativebridge.ForeignObject;

/**
 * A service of the process isolate factory, PolyglotIsolateForeignFactory.
 */
abstract class ForeignSourceSectionDispatch implements ForeignObject {
}

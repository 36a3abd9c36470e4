package com.oracle.truffle.polyglot.isolate;

import org.graalvm.nativebridge.ForeignObject;

/**
 * The host language's service in the guest; GuestHostLanguage registers it for each context.
 */
abstract class ForeignHostLanguageService implements ForeignObject {
}

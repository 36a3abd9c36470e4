package com.oracle.truffle.polyglot.isolate;

import java.util.function.Predicate;

import org.graalvm.nativebridge.ForeignObject;

/**
 * A string predicate of the other side of an isolate; ForeignStringPredicateGen bridges its calls.
 */
abstract class ForeignStringPredicate implements Predicate<String>, ForeignObject {
}

package com.oracle.truffle.polyglot.isolate;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a particular field or method as being exempt from reporting a particular FindBugs warning.
 */
@Retention(RetentionPolicy.CLASS)
@interface SuppressFBWarnings {
    /**
     * Names of the FindBugs warnings to suppress.
     */
    String[] value();

    /**
     * Must state why the suppression is acceptable.
     */
    String justification();
}

/*
 * Reports whether the current native stack still has the requested headroom left.
 */
package com.oracle.truffle.polyglot.isolate;

final class StackPointerRetriever {

    private StackPointerRetriever() {
    }

    private static native long getStackPointer();

    static boolean fitsOnStack(long stackSpaceHeadroom, long stackOverflowLimit) {
        long stackPointer = getStackPointer();
        // Stack grows downward: pointer 10000 minus limit 2000 leaves 8000, so a headroom of 8000
        // fits.
        return stackPointer - stackOverflowLimit >= stackSpaceHeadroom;
    }
}

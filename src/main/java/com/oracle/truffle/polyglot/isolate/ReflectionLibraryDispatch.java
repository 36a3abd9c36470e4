/*
 * Routes reflective method calls and reference releases for objects named by long ids.
 */
package com.oracle.truffle.polyglot.isolate;

interface ReflectionLibraryDispatch {

    void releaseReference(long objId);

    Object dispatch(long objId, int methodId, Object[] args) throws Exception;
}

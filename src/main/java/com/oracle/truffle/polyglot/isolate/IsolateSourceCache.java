package com.oracle.truffle.polyglot.isolate;

import java.util.Set;

/**
 * Caches Truffle {@link com.oracle.truffle.api.source.Source}s by handle.
 */
interface IsolateSourceCache {

    /**
     * Returns a handle the other side can use to refer to the object until release.
     */
    long translate(Object obj);

    /**
     * Throws if the handle is unknown or already released.
     */
    Object unhand(long handle);

    void release(long handle);

    Set<Object> getCachedSources();
}

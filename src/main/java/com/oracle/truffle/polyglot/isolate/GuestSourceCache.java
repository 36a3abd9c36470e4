/*
 * Hands out numeric handles for source objects and maps them back. translate issues a fresh handle
 * from a counter starting at 0, so the same source translated twice gets two handles. release
 * drops a mapping, and unhand fails for a handle that was released or never issued.
 */
package com.oracle.truffle.polyglot.isolate;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

final class GuestSourceCache implements IsolateSourceCache {

    private final AtomicInteger sourceSequencer;
    private final Map<Long, Object> sourceByHandle;

    GuestSourceCache() {
        sourceSequencer = new AtomicInteger();
        sourceByHandle = new ConcurrentHashMap<>();
    }

    @Override
    public long translate(Object source) {
        // The int counter is widened to long; after Integer.MAX_VALUE it wraps, so later handles
        // are negative.
        long handle = sourceSequencer.getAndIncrement();
        sourceByHandle.put(handle, source);
        return handle;
    }

    @Override
    public Object unhand(long handle) {
        Object source = sourceByHandle.get(handle);
        if (source == null) {
            throw new IllegalArgumentException("No source for handle 0x" + Long.toHexString(handle));
        }
        return source;
    }

    @Override
    public void release(long handle) {
        sourceByHandle.remove(handle);
    }

    @Override
    public Set<Object> getCachedSources() {
        throw new UnsupportedOperationException("Not supported");
    }
}

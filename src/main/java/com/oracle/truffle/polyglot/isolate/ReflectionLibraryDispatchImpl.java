/*
 * Holds this side's objects in a map under ids that are handed to the other side. It runs interop
 * messages, named by index, against those objects until their id is released.
 */
package com.oracle.truffle.polyglot.isolate;

import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.library.Message;
import com.oracle.truffle.api.library.ReflectionLibrary;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Keeps the objects of one side under ids, and runs the interop messages that the other side
 * sends to them.
 */
final class ReflectionLibraryDispatchImpl implements ReflectionLibraryDispatch {

    /**
     * The methodId passed to dispatch is an index into this list.
     */
    private static final List<Message> INTEROP_MESSAGES = LibraryFactory.resolve(InteropLibrary.class).getMessages();

    private final ReferenceUnavailableException.Kind kind;
    private final AtomicLong idSequencer = new AtomicLong();
    private final Map<Long, Object> objectById = new ConcurrentHashMap<>();

    ReflectionLibraryDispatchImpl(ReferenceUnavailableException.Kind kind) {
        this.kind = kind;
    }

    long register(Object object) {
        // Ids start at 1 and are never reused. Registering the same object twice gives two ids,
        // and each must be released separately.
        long objId = idSequencer.incrementAndGet();
        objectById.put(objId, object);
        return objId;
    }

    @Override
    public void releaseReference(long objId) {
        // Releasing an unknown or already released id does nothing.
        objectById.remove(objId);
    }

    @Override
    public Object dispatch(long objId, int methodId, Object[] args) throws Exception {
        Object receiver = objectById.get(objId);
        if (receiver == null) {
            // A released or never registered id is reported with this side's kind, rather than
            // being sent to a null receiver.
            throw new ReferenceUnavailableException(kind, objId);
        }
        // Uses the uncached reflection library, so the receiver's library is resolved on every
        // call. A methodId outside the list throws IndexOutOfBoundsException.
        return ReflectionLibrary.getFactory().getUncached(receiver).send(receiver, INTEROP_MESSAGES.get(methodId), args);
    }
}

/*
 * Tests wrappers that stand for an object reached through a numeric id: a reflection dispatch
 * registers a local dynamic object and hands out an id, and HSTruffleObject or NativeTruffleObject
 * forward interop messages through that dispatch to the object. It also checks what happens once
 * an id is released or was never registered. Exception wrappers answer exception messages
 * themselves but delegate member reads to the object behind the id. The last two tests cover the
 * handle bookkeeping of GuestSourceCache and GuestEngine.
 */
package com.oracle.truffle.polyglot.isolate;

import static com.oracle.truffle.api.object.DynamicObjectSnippetsTest.library;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.truffle.api.exception.AbstractTruffleException;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.library.Message;
import com.oracle.truffle.api.object.DynamicObjectSnippets.MyDynamicObjectSubclass;
import com.oracle.truffle.api.object.Shape;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class ForeignObjectsTest {

    /**
     * JUnit creates a new test instance per test by default, so ids registered in one test don't
     * carry into another; Kind.GUEST appears as "guest" in the unavailable-reference message
     * checked below.
     */
    private final ReflectionLibraryDispatchImpl dispatch = new ReflectionLibraryDispatchImpl(ReferenceUnavailableException.Kind.GUEST);

    Object foreign(boolean native_, Object object) {
        long id = dispatch.register(object);
        // The same registration backs either wrapper type, so each test can run both kinds against
        // one object.
        return native_ ? new NativeTruffleObject(dispatch, id) : new HSTruffleObject(dispatch, id);
    }

    /**
     * The four rows cover every combination of wrapper kind and cached or uncached library.
     */
    @ParameterizedTest
    @CsvSource({"false, true", "false, false", "true, true", "true, false"})
    void messagesReachTheObjectBehindTheId(boolean native_, boolean cached) throws Exception {
        MyDynamicObjectSubclass object = new MyDynamicObjectSubclass(Shape.newBuilder().build());
        Object foreign = foreign(native_, object);
        InteropLibrary interop = library(foreign, cached);
        interop.writeMember(foreign, "a", 42);
        assertEquals(42, interop.readMember(foreign, "a"));
        // Reading the original object directly shows the write reached it through the id.
        assertEquals(42, InteropLibrary.getUncached().readMember(object, "a"));
        assertTrue(interop.isMemberModifiable(foreign, "a"));
        interop.removeMember(foreign, "a");
        assertFalse(InteropLibrary.getUncached().isMemberReadable(object, "a"));
    }

    @Test
    void releasedOrUnknownIdIsUnavailable() {
        HSTruffleObject foreign = (HSTruffleObject) foreign(false, new MyDynamicObjectSubclass(Shape.newBuilder().build()));
        // After release the id no longer resolves, so any message, even hasMembers, fails with
        // ReferenceUnavailableException.
        dispatch.releaseReference(foreign.objId);
        ReferenceUnavailableException e = assertThrows(ReferenceUnavailableException.class, () -> InteropLibrary.getUncached().hasMembers(foreign));
        assertEquals("No receiver guest object found for id " + foreign.objId, e.getMessage());
        // An id that was never registered fails the same way when dispatched directly.
        assertThrows(ReferenceUnavailableException.class, () -> dispatch.dispatch(12345, 0, new Object[0]));
    }

    @Test
    void foreignExceptionsAnswerTheirOwnMessagesAndDelegateTheRest() throws Exception {
        MyDynamicObjectSubclass object = new MyDynamicObjectSubclass(Shape.newBuilder().build());
        // The message member is set on the object behind the id so the wrappers can be seen to
        // delegate member reads to it.
        InteropLibrary.getUncached().writeMember(object, "message", "boom");
        // The native exception is created with null as its captured host exception.
        Object[] exceptions = {HSTruffleException.create((HSTruffleObject) foreign(false, object)), NativeTruffleException.create((NativeTruffleObject) foreign(true, object), null)};
        for (Object exception : exceptions) {
            InteropLibrary interop = InteropLibrary.getUncached(exception);
            assertTrue(interop.isException(exception));
            // throwException must throw the wrapper itself, which assertSame checks.
            assertSame(exception, assertThrows(AbstractTruffleException.class, () -> interop.throwException(exception)));
            assertEquals("boom", interop.readMember(exception, "message"));
        }
        InteropLibrary interop = InteropLibrary.getUncached();
        // Only the HSTruffleException is checked for a stack trace, which interop presents as an
        // array.
        assertTrue(interop.hasExceptionStackTrace(exceptions[0]));
        assertTrue(interop.hasArrayElements(interop.getExceptionStackTrace(exceptions[0])));
    }

    @Test
    void nativeExceptionAsksHostObjectOfCapturedHostException() throws Exception {
        Object hostObject = new Object();
        Message isHostObject = Message.resolve(InteropLibrary.class, "isHostObject");
        Message asHostObject = Message.resolve(InteropLibrary.class, "asHostObject");
        // The host side of the captured exception answers as a host object.
        ReflectionLibraryDispatch hostSide = new ReflectionLibraryDispatch() {
            @Override
            public void releaseReference(long objId) {
            }

            @Override
            public Object dispatch(long objId, int methodId, Object[] args) {
                return methodId == isHostObject.getId() ? Boolean.TRUE : methodId == asHostObject.getId() ? hostObject : null;
            }
        };
        NativeTruffleObject reference = (NativeTruffleObject) foreign(true, new MyDynamicObjectSubclass(Shape.newBuilder().build()));
        // withHost carries an HSTruffleException whose object sits behind the dispatch above, so
        // the host-object messages are answered there; withoutHost has no captured exception and
        // is not a host object.
        NativeTruffleException withHost = NativeTruffleException.create(reference, HSTruffleException.create(new HSTruffleObject(hostSide, 1)));
        NativeTruffleException withoutHost = NativeTruffleException.create(reference, null);
        InteropLibrary interop = InteropLibrary.getUncached();
        assertTrue(interop.isHostObject(withHost));
        assertSame(hostObject, interop.asHostObject(withHost));
        assertFalse(interop.isHostObject(withoutHost));
    }

    @Test
    void guestSourceCacheTranslatesUnhandsAndReleases() {
        GuestSourceCache cache = new GuestSourceCache();
        Object source = new Object();
        // Translating the same source twice gives two distinct handles, so releasing the first
        // leaves the second valid.
        long first = cache.translate(source);
        long second = cache.translate(source);
        assertTrue(first != second);
        assertSame(source, cache.unhand(first));
        cache.release(first);
        assertThrows(IllegalArgumentException.class, () -> cache.unhand(first));
        assertSame(source, cache.unhand(second));
        // An unknown handle is reported in hexadecimal, as 0xff here.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> cache.unhand(0xff));
        assertEquals("No source for handle 0xff", e.getMessage());
    }

    @Test
    void guestEngineHandleIsSetOnce() {
        // getHandle fails until setHandle runs, and a second setHandle fails even with a different
        // value.
        GuestEngine engine = new GuestEngine(null);
        assertThrows(IllegalStateException.class, engine::getHandle);
        engine.setHandle(7);
        assertEquals(7, engine.getHandle());
        assertThrows(IllegalStateException.class, () -> engine.setHandle(8));
    }
}

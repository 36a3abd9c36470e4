/*
 * Both wrappers hold the same dispatch and id, so a member written through one can be read back
 * through the other and through the object itself. Each interop call on a wrapper reaches the
 * object only through the dispatch's lookup by id. The steps must run in this order: register,
 * wrap, access, and release only after the last access that should succeed.
 */
package com.oracle.truffle.polyglot.isolate;

import com.oracle.truffle.api.exception.AbstractTruffleException;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.object.DynamicObjectSnippets.MyDynamicObjectSubclass;
import com.oracle.truffle.api.object.Shape;

/**
 * Keeps an object under an id, reaches it through an HSTruffleObject and a NativeTruffleObject,
 * and throws and catches a foreign exception that stands for it.
 */
public class ForeignObjectExample {

    public static void main(String[] args) throws Exception {
        ReflectionLibraryDispatchImpl dispatch = new ReflectionLibraryDispatchImpl(ReferenceUnavailableException.Kind.HOST);
        MyDynamicObjectSubclass object = new MyDynamicObjectSubclass(Shape.newBuilder().build());
        // The returned id is all the wrappers keep of the object; neither holds a reference to it.
        long id = dispatch.register(object);
        HSTruffleObject hsObject = new HSTruffleObject(dispatch, id);
        NativeTruffleObject nativeObject = new NativeTruffleObject(dispatch, id);
        InteropLibrary interop = InteropLibrary.getUncached();

        interop.writeMember(hsObject, "greeting", "hello");
        System.out.println("written through HSTruffleObject, read through NativeTruffleObject: " + interop.readMember(nativeObject, "greeting"));
        interop.writeMember(nativeObject, "count", 3);
        System.out.println("object behind id " + id + " has count = " + interop.readMember(object, "count"));

        HSTruffleException exception = HSTruffleException.create(hsObject);
        try {
            // throwException is declared to return a RuntimeException so callers can put throw in
            // front of it and the compiler knows control does not continue past this line.
            throw interop.throwException(exception);
        } catch (AbstractTruffleException e) {
            System.out.println("caught foreign exception, isException = " + interop.isException(e) + ", its greeting = " + interop.readMember(e, "greeting"));
        }

        // Only ReferenceUnavailableException is caught below; any other exception from the read
        // leaves main through its throws clause.
        dispatch.releaseReference(id);
        try {
            interop.readMember(hsObject, "greeting");
        } catch (ReferenceUnavailableException e) {
            System.out.println("after release: " + e.getMessage());
        }
    }
}

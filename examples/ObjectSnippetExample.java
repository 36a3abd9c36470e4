/*
 * Every member call goes through one uncached InteropLibrary got for this object, which dispatches
 * to the messages the object exports. The key list comes back as a separate interop array, so it
 * gets its own library. The read after removeMember expects UnknownIdentifierException, which
 * readMember throws for an absent key.
 */
package com.oracle.truffle.api.object;

import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.UnknownIdentifierException;

/**
 * Writes, reads, lists and removes members of a MyDynamicObjectSubclass through InteropLibrary.
 */
public class ObjectSnippetExample {

    public static void main(String[] args) throws Exception {
        DynamicObjectSnippets.MyDynamicObjectSubclass object = new DynamicObjectSnippets.MyDynamicObjectSubclass(Shape.newBuilder().build());
        InteropLibrary interop = InteropLibrary.getUncached(object);
        interop.writeMember(object, "name", "sandbox");
        interop.writeMember(object, "size", 42);
        System.out.println("name = " + interop.readMember(object, "name"));
        System.out.println("size = " + interop.readMember(object, "size"));
        Object keys = interop.getMembers(object);
        InteropLibrary keysInterop = InteropLibrary.getUncached(keys);
        // The array size is asked again on each pass, and since it is a long the index is a long
        // too.
        for (long i = 0; i < keysInterop.getArraySize(keys); i++) {
            System.out.println("member " + keysInterop.readArrayElement(keys, i));
        }
        interop.removeMember(object, "name");
        try {
            interop.readMember(object, "name");
        } catch (UnknownIdentifierException e) {
            System.out.println("after remove: " + e.getMessage());
        }
    }
}

/*
 * Tests that interop messages on a dynamic object subclass treat its properties as members: they
 * are written, overwritten, read, listed, removed and then reported as unknown. Insertable and
 * modifiable must follow whether the member exists, whether it carries a read-only property flag,
 * and whether the shape is frozen. Each test runs twice, once with a cached library adopted by a
 * root node and once with the uncached library, so both dispatch paths meet the same expectations.
 */
package com.oracle.truffle.api.object;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.truffle.api.frame.VirtualFrame;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.UnknownIdentifierException;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.nodes.RootNode;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

public class DynamicObjectSnippetsTest {

    static DynamicObjectSnippets.MyDynamicObjectSubclass newObject(int shapeFlags) {
        // Shape flags go into the root shape, so a flag such as FROZEN applies from the object's
        // creation; 0 sets no flags.
        return new DynamicObjectSnippets.MyDynamicObjectSubclass(Shape.newBuilder().shapeFlags(shapeFlags).build());
    }

    /**
     * A cached library is adopted by a root node, as in an AST; an uncached one is used as it is.
     */
    public static InteropLibrary library(Object receiver, boolean cached) {
        if (!cached) {
            return InteropLibrary.getUncached(receiver);
        }
        InteropLibrary library = InteropLibrary.getFactory().create(receiver);
        // The anonymous root node exists only so insert can run in its instance initializer; it is
        // never executed, and the returned library stays adopted by it.
        new RootNode(null) {
            {
                insert(library);
            }

            @Override
            public Object execute(VirtualFrame frame) {
                return null;
            }
        };
        return library;
    }

    @ParameterizedTest
    @ValueSource(booleans = {true, false})
    void membersAreWrittenReadListedAndRemoved(boolean cached) throws Exception {
        DynamicObjectSnippets.MyDynamicObjectSubclass object = newObject(0);
        InteropLibrary interop = library(object, cached);
        assertTrue(interop.hasMembers(object));
        interop.writeMember(object, "a", 1);
        interop.writeMember(object, "b", "two");
        // Writing "a" again replaces its value without adding a second key, which the array size
        // of 2 below confirms.
        interop.writeMember(object, "a", 3);
        assertEquals(3, interop.readMember(object, "a"));
        assertEquals("two", interop.readMember(object, "b"));
        Object keys = interop.getMembers(object);
        InteropLibrary keysInterop = InteropLibrary.getUncached(keys);
        assertEquals(2, keysInterop.getArraySize(keys));
        // The test expects keys in first-insertion order, so rewriting "a" did not move it from
        // index 0.
        assertEquals("a", keysInterop.readArrayElement(keys, 0));
        assertTrue(interop.isMemberRemovable(object, "b"));
        interop.removeMember(object, "b");
        assertFalse(interop.isMemberReadable(object, "b"));
        // After removal, both reading and removing again report the name as unknown instead of
        // returning a default.
        assertThrows(UnknownIdentifierException.class, () -> interop.readMember(object, "b"));
        assertThrows(UnknownIdentifierException.class, () -> interop.removeMember(object, "b"));
    }

    @ParameterizedTest
    @ValueSource(booleans = {true, false})
    void modifiableAndInsertableFollowMembersAndFlags(boolean cached) throws Exception {
        DynamicObjectSnippets.MyDynamicObjectSubclass object = newObject(0);
        InteropLibrary interop = library(object, cached);
        // For an absent member insertable is true and modifiable false; after the write the two
        // answers swap.
        assertTrue(interop.isMemberInsertable(object, "a"));
        assertFalse(interop.isMemberModifiable(object, "a"));
        interop.writeMember(object, "a", 1);
        assertFalse(interop.isMemberInsertable(object, "a"));
        assertTrue(interop.isMemberModifiable(object, "a"));

        // The property is put with the READ_ONLY flag through the put node, not through interop,
        // so the checks below see a flagged member that no interop write created.
        DynamicObject.PutNode.getUncached().executeWithFlags(object, "fixed", 1, DynamicObjectSnippets.READ_ONLY);
        assertFalse(interop.isMemberModifiable(object, "fixed"));
        assertThrows(UnsupportedMessageException.class, () -> interop.writeMember(object, "fixed", 2));
        // The rejected write left the original value 1 in place.
        assertEquals(1, interop.readMember(object, "fixed"));

        // With the FROZEN shape flag even an absent member can't be inserted, and removing it
        // fails as unsupported rather than as an unknown identifier.
        DynamicObjectSnippets.MyDynamicObjectSubclass frozen = newObject(DynamicObjectSnippets.FROZEN);
        InteropLibrary frozenInterop = library(frozen, cached);
        assertFalse(frozenInterop.isMemberInsertable(frozen, "a"));
        assertThrows(UnsupportedMessageException.class, () -> frozenInterop.writeMember(frozen, "a", 1));
        assertThrows(UnsupportedMessageException.class, () -> frozenInterop.removeMember(frozen, "a"));
    }
}

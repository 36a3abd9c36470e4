/*
 * Implements the interop member protocol for a DynamicObject by handing each message to a
 * DynamicObject node: reads, presence checks, key listing, writes and removals. The shape flag
 * FROZEN and the property flag READ_ONLY share the value 1, but they are tested against different
 * flag words, so they do not clash. Key listing wraps the node's key array in KeysArray, which
 * answers the array messages. Writes depend on isMemberModifiable and isMemberInsertable, so
 * changing either one changes what writeMember accepts.
 */
package com.oracle.truffle.api.object;

import com.oracle.truffle.api.dsl.Cached;
import com.oracle.truffle.api.dsl.Cached.Shared;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.InvalidArrayIndexException;
import com.oracle.truffle.api.interop.TruffleObject;
import com.oracle.truffle.api.interop.UnknownIdentifierException;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.library.ExportLibrary;
import com.oracle.truffle.api.library.ExportMessage;

/**
 * A DynamicObject subclass that answers the interop member messages through the DynamicObject
 * nodes.
 */
public final class DynamicObjectSnippets {

    /**
     * Shape flag: the object takes no new members and lets none be written or removed.
     */
    static final int FROZEN = 1;
    /**
     * Property flag: the member can be read but not written.
     */
    static final int READ_ONLY = 1;

    /**
     * Only the nested types and constants are used, so no instance can be made.
     */
    private DynamicObjectSnippets() {
    }

    @ExportLibrary(InteropLibrary.class)
    public static final class MyDynamicObjectSubclass extends DynamicObject {

        public MyDynamicObjectSubclass(Shape shape) {
            super(shape);
        }

        @ExportMessage
        boolean hasMembers() {
            return true;
        }

        @ExportMessage
        Object readMember(String member, @Cached DynamicObject.GetNode getNode) throws UnknownIdentifierException {
            // The null default is how an absent key shows up; it becomes
            // UnknownIdentifierException below.
            Object value = getNode.execute(this, member, null);
            if (value == null) {
                throw UnknownIdentifierException.create(member);
            }
            return value;
        }

        /**
         * One method answers both messages, so any present key counts as readable and removable
         * alike.
         */
        @ExportMessage(name = "isMemberReadable")
        @ExportMessage(name = "isMemberRemovable")
        boolean isMemberReadable(String member, @Cached @Shared DynamicObject.ContainsKeyNode containsKeyNode) {
            return containsKeyNode.execute(this, member);
        }

        @ExportMessage
        Object getMembers(boolean includeInternal, @Cached DynamicObject.GetKeyArrayNode getKeyArrayNode) {
            return new KeysArray(getKeyArrayNode.execute(this));
        }

        @ExportMessage
        void writeMember(String member, Object value, @Cached @Shared DynamicObject.GetShapeFlagsNode getShapeFlagsNode,
                        @Cached @Shared DynamicObject.GetPropertyFlagsNode getPropertyFlagsNode, @Cached DynamicObject.PutNode putNode) throws UnsupportedMessageException {
            // A write goes ahead when the member exists and may change, or is absent and may be
            // added; both checks fail on a frozen shape. Example: an existing member with flags 1
            // fails the first check (READ_ONLY set) and the second (it exists), so
            // UnsupportedMessageException is thrown and nothing is put.
            if (!isMemberModifiable(member, getShapeFlagsNode, getPropertyFlagsNode) && !isMemberInsertable(member, getShapeFlagsNode, getPropertyFlagsNode)) {
                throw UnsupportedMessageException.create();
            }
            putNode.execute(this, member, value);
        }

        @ExportMessage
        boolean isMemberModifiable(String member, @Cached @Shared DynamicObject.GetShapeFlagsNode getShapeFlagsNode,
                        @Cached @Shared DynamicObject.GetPropertyFlagsNode getPropertyFlagsNode) {
            // -1 is the default for an absent key, so it separates absence from a present member
            // whose flags are 0; flags 1 gives 1 & 1 = 1, which makes the member not modifiable.
            int propertyFlags = getPropertyFlagsNode.execute(this, member, -1);
            return propertyFlags != -1 && (propertyFlags & READ_ONLY) == 0 && (getShapeFlagsNode.execute(this) & FROZEN) == 0;
        }

        @ExportMessage
        boolean isMemberInsertable(String member, @Cached @Shared DynamicObject.GetShapeFlagsNode getShapeFlagsNode,
                        @Cached @Shared DynamicObject.GetPropertyFlagsNode getPropertyFlagsNode) {
            // A key can be inserted only while it is absent, signalled by the -1 default, and the
            // shape is not frozen.
            return getPropertyFlagsNode.execute(this, member, -1) == -1 && (getShapeFlagsNode.execute(this) & FROZEN) == 0;
        }

        @ExportMessage
        void removeMember(String member, @Cached @Shared DynamicObject.GetShapeFlagsNode getShapeFlagsNode,
                        @Cached DynamicObject.RemoveKeyNode removeKeyNode) throws UnknownIdentifierException, UnsupportedMessageException {
            // The frozen check comes first, so a frozen object reports UnsupportedMessageException
            // even for a key it does not have.
            if ((getShapeFlagsNode.execute(this) & FROZEN) != 0) {
                throw UnsupportedMessageException.create();
            }
            // A false result means the key was absent, which is reported as
            // UnknownIdentifierException.
            if (!removeKeyNode.execute(this, member)) {
                throw UnknownIdentifierException.create(member);
            }
        }
    }

    /**
     * The member keys of an object, as an interop array.
     */
    @ExportLibrary(InteropLibrary.class)
    static final class KeysArray implements TruffleObject {

        /**
         * Stored as passed in, without a copy; the array messages index it directly.
         */
        final Object[] keys;

        KeysArray(Object[] keys) {
            this.keys = keys;
        }

        @ExportMessage
        boolean hasArrayElements() {
            return true;
        }

        @ExportMessage
        long getArraySize() {
            return keys.length;
        }

        @ExportMessage
        boolean isArrayElementReadable(long index) {
            // Only 0 to length - 1 pass: with two keys, indices 0 and 1 are readable while -1 and
            // 2 are not, so the int cast in readArrayElement never gets an index outside the
            // array.
            return index >= 0 && index < keys.length;
        }

        @ExportMessage
        Object readArrayElement(long index) throws InvalidArrayIndexException {
            if (!isArrayElementReadable(index)) {
                throw InvalidArrayIndexException.create(index);
            }
            return keys[(int) index];
        }
    }
}

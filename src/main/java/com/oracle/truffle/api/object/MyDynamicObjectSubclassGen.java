/*
 * Connects the interop protocol to DynamicObjectSnippets.MyDynamicObjectSubclass by registering an
 * export that builds InteropLibrary objects for receivers of exactly that class. Each member
 * message (read, write, remove, key listing and the readable, removable, modifiable and insertable
 * checks) is forwarded to a method of the receiver, together with the DynamicObject helper nodes
 * that method takes. The Cached variant keeps those helpers as adopted child nodes, creating them
 * on a message's first use and recording that use in a bit set. The Uncached variant passes the
 * helpers' uncached instances on every call. Registration happens in the static initializer of the
 * outer class.
 */
package com.oracle.truffle.api.object;

import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.HostCompilerDirectives;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.UnknownIdentifierException;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.interop.UnsupportedTypeException;
import com.oracle.truffle.api.library.DynamicDispatchLibrary;
import com.oracle.truffle.api.library.LibraryExport;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.nodes.UnadoptableNode;

import java.lang.invoke.VarHandle;
import java.util.Objects;

/**
 * Holder type: its static initializer registers the export, and its nested classes carry all the
 * behavior.
 */
@GeneratedBy(DynamicObjectSnippets.MyDynamicObjectSubclass.class)
final class MyDynamicObjectSubclassGen {

    /**
     * Resolved once and read only inside the two accepts assertions, through its uncached
     * instance, to check that an accepted receiver does not also use dynamic dispatch.
     */
    private static final LibraryFactory<DynamicDispatchLibrary> DYNAMIC_DISPATCH_LIBRARY_ = LibraryFactory.resolve(DynamicDispatchLibrary.class);

    /**
     * Private and empty, so the holder is never instantiated and only its static members are used.
     */
    private MyDynamicObjectSubclassGen() {
    }

    static {
        // Runs on class initialization and ties the receiver class to one InteropLibraryExports
        // instance, whose createCached and createUncached then build the library objects for
        // individual receivers.
        LibraryExport.register(DynamicObjectSnippets.MyDynamicObjectSubclass.class, new InteropLibraryExports());
    }

    /**
     * Factory for the InteropLibrary of MyDynamicObjectSubclass receivers; it only builds Cached
     * or Uncached objects, each pinned to the runtime class of the receiver it was created for.
     */
    @GeneratedBy(DynamicObjectSnippets.MyDynamicObjectSubclass.class)
    static class InteropLibraryExports extends LibraryExport<InteropLibrary> {
        /**
         * Private, so the only instance is the one made in the static initializer.
         */
        private InteropLibraryExports() {
            super(InteropLibrary.class, DynamicObjectSnippets.MyDynamicObjectSubclass.class, false, false, 0);
        }

        @Override
        protected InteropLibrary createUncached(Object receiver) {
            // The assertion guards the downcast in the Uncached constructor; with assertions off,
            // a receiver of the wrong type fails there with ClassCastException instead.
            assert receiver instanceof DynamicObjectSnippets.MyDynamicObjectSubclass;
            InteropLibraryExports.Uncached uncached = new InteropLibraryExports.Uncached(receiver);
            return uncached;
        }

        @Override
        protected InteropLibrary createCached(Object receiver) {
            // Same guard for the cast in the Cached constructor.
            assert receiver instanceof DynamicObjectSnippets.MyDynamicObjectSubclass;
            return new InteropLibraryExports.Cached(receiver);
        }

        /**
         * Node-based library for one exact receiver class. Each specialized message has two steps:
         * a fast path that reads the CompilationFinal stateBits and the needed child nodes and
         * calls the receiver directly, and a slow path, entered after invalidating compiled code,
         * that creates or reuses the nodes, publishes them and sets the message's bit. Bit layout:
         * 0x1 readMember, 0x2 isMemberReadable and isMemberRemovable, 0x4 getMembers, 0x8
         * writeMember, 0x10 isMemberModifiable, 0x20 isMemberInsertable, 0x40 removeMember.
         */
        @GeneratedBy(DynamicObjectSnippets.MyDynamicObjectSubclass.class)
        static class Cached extends InteropLibrary {

            /**
             * Exact runtime class of the first receiver; accepts and castExact compare against it,
             * so an instance of a further subclass does not match.
             */
            private final Class<? extends DynamicObjectSnippets.MyDynamicObjectSubclass> receiverClass;
            // one bit per specialization whose cached nodes have been initialized
            @CompilerDirectives.CompilationFinal private int stateBits;
            /**
             * Shared by isMemberReadable and isMemberRemovable: whichever specializes first
             * creates it, and the other reuses it rather than inserting a second node.
             */
            @Node.Child private DynamicObject.ContainsKeyNode containsKeyNode;
            /**
             * Shared by writeMember, isMemberModifiable, isMemberInsertable and removeMember; the
             * first of them to specialize creates it and the rest reuse it.
             */
            @Node.Child private DynamicObject.GetShapeFlagsNode getShapeFlagsNode;
            /**
             * Shared by writeMember, isMemberModifiable and isMemberInsertable, and created once
             * in the same way.
             */
            @Node.Child private DynamicObject.GetPropertyFlagsNode getPropertyFlagsNode;
            /**
             * This field and the next three each serve one message and stay null until that
             * message's slow path stores them: readMember (0x1), getMembers (0x4), writeMember
             * (0x8) and removeMember (0x40).
             */
            @Node.Child private DynamicObject.GetNode readMemberGetNode;
            @Node.Child private DynamicObject.GetKeyArrayNode getMembersGetKeyArrayNode;
            @Node.Child private DynamicObject.PutNode writeMemberPutNode;
            @Node.Child private DynamicObject.RemoveKeyNode removeMemberRemoveKeyNode;

            protected Cached(Object receiver) {
                // The cast is used only to read the class; the receiver itself is not kept, so
                // this object accepts every receiver of that exact class.
                DynamicObjectSnippets.MyDynamicObjectSubclass castReceiver = (DynamicObjectSnippets.MyDynamicObjectSubclass)receiver;
                this.receiverClass = castReceiver.getClass();
            }

            @Override
            public boolean accepts(Object receiver) {
                // The right side runs only when the classes match; the uncached dynamic dispatch
                // for such a receiver must then return null, because a non-null class would
                // conflict with this direct export.
                assert receiver.getClass() != receiverClass || MyDynamicObjectSubclassGen.DYNAMIC_DISPATCH_LIBRARY_.getUncached().dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                // Exact match only, unlike instanceof: an instance of a subclass of receiverClass
                // returns false.
                return CompilerDirectives.isExact(receiver, receiverClass);
            }

            @Override
            @HostCompilerDirectives.InliningRoot
            public Object readMember(Object receiver, String member) throws UnsupportedMessageException, UnknownIdentifierException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                assert assertAdopted();
                // Unlike a plain cast, castExact also tells the compiler the exact class, which
                // accepts has already confirmed.
                DynamicObjectSnippets.MyDynamicObjectSubclass castReceiver = CompilerDirectives.castExact(receiver, receiverClass);
                // stateBits is read once into a local, so the bit test uses one consistent value.
                int state = stateBits;
                // The fast path needs both bit 0x1 and a non-null node. The bit is stored after
                // the node field with no fence between the two stores, so another thread may see
                // the bit first; the null check then sends it to the slow path instead of passing
                // null to the receiver.
                if ((state & 0x1) != 0) {
                    DynamicObject.GetNode getNode = this.readMemberGetNode;
                    if (getNode != null) {
                        return castReceiver.readMember(member, getNode);
                    }
                }
                // Reaching this line means the message is not yet specialized; compiled code built
                // with the old stateBits is invalidated, so the next compilation reads the new bit
                // as a constant.
                CompilerDirectives.transferToInterpreterAndInvalidate();
                return this.readMemberNode_AndSpecialize(castReceiver, member);
            }

            private Object readMemberNode_AndSpecialize(DynamicObjectSnippets.MyDynamicObjectSubclass castReceiver, String member) throws UnknownIdentifierException {
                int state = stateBits;
                // insert adopts the new node as a child of this library node, making it part of
                // the same tree.
                DynamicObject.GetNode getNode = this.insert(DynamicObject.GetNode.create());
                // Null is refused because the fast path reads a null field as not yet specialized.
                Objects.requireNonNull(getNode, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                // The fence orders the node's construction stores before the field store, so a
                // thread reading the field without locking sees a fully built node.
                VarHandle.storeStoreFence();
                this.readMemberGetNode = getNode;
                // The bit is set only after the node is stored, so if node creation throws, the
                // message stays unspecialized and the next call retries.
                state = state | 0x1;
                stateBits = state;
                return castReceiver.readMember(member, getNode);
            }

            @Override
            @HostCompilerDirectives.InliningRoot
            public boolean isMemberReadable(Object receiver, String member) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                assert assertAdopted();
                DynamicObjectSnippets.MyDynamicObjectSubclass castReceiver = CompilerDirectives.castExact(receiver, receiverClass);
                // Bit 0x2 is shared with isMemberRemovable, so once either one has specialized,
                // the other also takes this fast path without a slow trip.
                int state = stateBits;
                if ((state & 0x2) != 0) {
                    DynamicObject.ContainsKeyNode containsKeyNode = this.containsKeyNode;
                    if (containsKeyNode != null) {
                        return castReceiver.isMemberReadable(member, containsKeyNode);
                    }
                }
                CompilerDirectives.transferToInterpreterAndInvalidate();
                return this.isMemberReadableNode_AndSpecialize(castReceiver, member);
            }

            /**
             * Slow path for bit 0x2, called from both isMemberReadable and isMemberRemovable; both
             * get the receiver's isMemberReadable result.
             */
            private boolean isMemberReadableNode_AndSpecialize(DynamicObjectSnippets.MyDynamicObjectSubclass castReceiver, String member) {
                int state = stateBits;
                DynamicObject.ContainsKeyNode containsKeyNode;
                // Reuses a node already stored by the other caller of bit 0x2, so the tree never
                // holds two contains-key children.
                DynamicObject.ContainsKeyNode containsKeyNodeShared = this.containsKeyNode;
                if (containsKeyNodeShared != null) {
                    containsKeyNode = containsKeyNodeShared;
                } else {
                    containsKeyNode = this.insert(DynamicObject.ContainsKeyNode.create());
                    // A shared node may not be null, since the other messages read a null field as
                    // meaning the node has not been created yet.
                    if (containsKeyNode == null) {
                        throw new IllegalStateException("A specialization returned a default value for a cached initializer. Default values are not supported for shared cached initializers because the default value is reserved for the uninitialized state.");
                    }
                }
                // The store happens only when the field was empty; when a node was reused, the
                // fence and store are skipped because the field already holds it.
                if (this.containsKeyNode == null) {
                    VarHandle.storeStoreFence();
                    this.containsKeyNode = containsKeyNode;
                }
                // Because both callers share bit 0x2, this one assignment switches both of them to
                // their fast paths.
                state = state | 0x2;
                stateBits = state;
                return castReceiver.isMemberReadable(member, containsKeyNode);
            }

            @Override
            @HostCompilerDirectives.InliningRoot
            public boolean isMemberRemovable(Object receiver, String member) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                assert assertAdopted();
                DynamicObjectSnippets.MyDynamicObjectSubclass castReceiver = CompilerDirectives.castExact(receiver, receiverClass);
                int state = stateBits;
                // Uses the receiver's isMemberReadable together with bit 0x2 and containsKeyNode,
                // the same route as isMemberReadable above, including the same slow path.
                if ((state & 0x2) != 0) {
                    DynamicObject.ContainsKeyNode containsKeyNode = this.containsKeyNode;
                    if (containsKeyNode != null) {
                        return castReceiver.isMemberReadable(member, containsKeyNode);
                    }
                }
                CompilerDirectives.transferToInterpreterAndInvalidate();
                return this.isMemberReadableNode_AndSpecialize(castReceiver, member);
            }

            @Override
            public boolean hasMembers(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                assert assertAdopted();
                // Needs no helper node, so this message has no state bit and no slow path.
                return CompilerDirectives.castExact(receiver, receiverClass).hasMembers();
            }

            @Override
            @HostCompilerDirectives.InliningRoot
            public Object getMembers(Object receiver, boolean includeInternal) throws UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                assert assertAdopted();
                DynamicObjectSnippets.MyDynamicObjectSubclass castReceiver = CompilerDirectives.castExact(receiver, receiverClass);
                int state = stateBits;
                // Same pattern with bit 0x4 and the key-array node; includeInternal is passed to
                // the receiver unchanged.
                if ((state & 0x4) != 0) {
                    DynamicObject.GetKeyArrayNode getKeyArrayNode = this.getMembersGetKeyArrayNode;
                    if (getKeyArrayNode != null) {
                        return castReceiver.getMembers(includeInternal, getKeyArrayNode);
                    }
                }
                CompilerDirectives.transferToInterpreterAndInvalidate();
                return this.getMembersNode_AndSpecialize(castReceiver, includeInternal);
            }

            private Object getMembersNode_AndSpecialize(DynamicObjectSnippets.MyDynamicObjectSubclass castReceiver, boolean includeInternal) {
                int state = stateBits;
                // The key-array node belongs to this message alone, so it is always newly inserted
                // here rather than looked up.
                DynamicObject.GetKeyArrayNode getKeyArrayNode = this.insert(DynamicObject.GetKeyArrayNode.create());
                Objects.requireNonNull(getKeyArrayNode, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.getMembersGetKeyArrayNode = getKeyArrayNode;
                state = state | 0x4;
                stateBits = state;
                return castReceiver.getMembers(includeInternal, getKeyArrayNode);
            }

            @Override
            @HostCompilerDirectives.InliningRoot
            public void writeMember(Object receiver, String member, Object value) throws UnsupportedMessageException, UnknownIdentifierException, UnsupportedTypeException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                assert assertAdopted();
                DynamicObjectSnippets.MyDynamicObjectSubclass castReceiver = CompilerDirectives.castExact(receiver, receiverClass);
                int state = stateBits;
                // The fast path needs bit 0x8 and all three nodes; the two flag nodes may have
                // been stored by other messages, but only this message stores writeMemberPutNode.
                if ((state & 0x8) != 0) {
                    DynamicObject.GetShapeFlagsNode getShapeFlagsNode = this.getShapeFlagsNode;
                    if (getShapeFlagsNode != null) {
                        DynamicObject.GetPropertyFlagsNode getPropertyFlagsNode = this.getPropertyFlagsNode;
                        if (getPropertyFlagsNode != null) {
                            DynamicObject.PutNode putNode = this.writeMemberPutNode;
                            if (putNode != null) {
                                // The return right after the write keeps control from reaching the
                                // invalidation below.
                                castReceiver.writeMember(member, value, getShapeFlagsNode, getPropertyFlagsNode, putNode);
                                return;
                            }
                        }
                    }
                }
                CompilerDirectives.transferToInterpreterAndInvalidate();
                this.writeMemberNode_AndSpecialize(castReceiver, member, value);
            }

            /**
             * Example: if isMemberInsertable ran first (stateBits 0x20, both flag nodes stored), a
             * first writeMember lands here, reuses those two nodes, inserts only a put node and
             * leaves stateBits at 0x20 | 0x8 = 0x28.
             */
            private void writeMemberNode_AndSpecialize(DynamicObjectSnippets.MyDynamicObjectSubclass castReceiver, String member, Object value) throws UnknownIdentifierException, UnsupportedMessageException {
                int state = stateBits;
                DynamicObject.GetShapeFlagsNode getShapeFlagsNode;
                // The shape-flags node is reused if another message stored it, and is otherwise
                // created and inserted.
                DynamicObject.GetShapeFlagsNode getShapeFlagsNodeShared = this.getShapeFlagsNode;
                if (getShapeFlagsNodeShared != null) {
                    getShapeFlagsNode = getShapeFlagsNodeShared;
                } else {
                    getShapeFlagsNode = this.insert(DynamicObject.GetShapeFlagsNode.create());
                    if (getShapeFlagsNode == null) {
                        throw new IllegalStateException("A specialization returned a default value for a cached initializer. Default values are not supported for shared cached initializers because the default value is reserved for the uninitialized state.");
                    }
                }
                if (this.getShapeFlagsNode == null) {
                    VarHandle.storeStoreFence();
                    this.getShapeFlagsNode = getShapeFlagsNode;
                }
                DynamicObject.GetPropertyFlagsNode getPropertyFlagsNode;
                // The same reuse-or-create step for the property-flags node.
                DynamicObject.GetPropertyFlagsNode getPropertyFlagsNodeShared = this.getPropertyFlagsNode;
                if (getPropertyFlagsNodeShared != null) {
                    getPropertyFlagsNode = getPropertyFlagsNodeShared;
                } else {
                    getPropertyFlagsNode = this.insert(DynamicObject.GetPropertyFlagsNode.create());
                    if (getPropertyFlagsNode == null) {
                        throw new IllegalStateException("A specialization returned a default value for a cached initializer. Default values are not supported for shared cached initializers because the default value is reserved for the uninitialized state.");
                    }
                }
                if (this.getPropertyFlagsNode == null) {
                    VarHandle.storeStoreFence();
                    this.getPropertyFlagsNode = getPropertyFlagsNode;
                }
                // The put node is private to writeMember and is created here each time this slow
                // path runs.
                DynamicObject.PutNode putNode = this.insert(DynamicObject.PutNode.create());
                Objects.requireNonNull(putNode, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.writeMemberPutNode = putNode;
                state = state | 0x8;
                stateBits = state;
                // The bit is already set when the receiver runs, so if this first write throws,
                // the nodes stay cached and later calls take the fast path.
                castReceiver.writeMember(member, value, getShapeFlagsNode, getPropertyFlagsNode, putNode);
            }

            @Override
            @HostCompilerDirectives.InliningRoot
            public boolean isMemberModifiable(Object receiver, String member) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                assert assertAdopted();
                DynamicObjectSnippets.MyDynamicObjectSubclass castReceiver = CompilerDirectives.castExact(receiver, receiverClass);
                int state = stateBits;
                // Bit 0x10 with the two shared flag nodes. Nodes stored earlier by writeMember or
                // isMemberInsertable do not set this bit, so the first call here still takes one
                // slow trip.
                if ((state & 0x10) != 0) {
                    DynamicObject.GetShapeFlagsNode getShapeFlagsNode = this.getShapeFlagsNode;
                    if (getShapeFlagsNode != null) {
                        DynamicObject.GetPropertyFlagsNode getPropertyFlagsNode = this.getPropertyFlagsNode;
                        if (getPropertyFlagsNode != null) {
                            return castReceiver.isMemberModifiable(member, getShapeFlagsNode, getPropertyFlagsNode);
                        }
                    }
                }
                CompilerDirectives.transferToInterpreterAndInvalidate();
                return this.isMemberModifiableNode_AndSpecialize(castReceiver, member);
            }

            /**
             * Example: after writeMember alone (stateBits 0x8), a first isMemberModifiable finds
             * bit 0x10 clear and comes here. It finds both flag nodes already stored, inserts
             * nothing and leaves stateBits at 0x8 | 0x10 = 0x18.
             */
            private boolean isMemberModifiableNode_AndSpecialize(DynamicObjectSnippets.MyDynamicObjectSubclass castReceiver, String member) {
                int state = stateBits;
                DynamicObject.GetShapeFlagsNode getShapeFlagsNode;
                DynamicObject.GetShapeFlagsNode getShapeFlagsNodeShared = this.getShapeFlagsNode;
                if (getShapeFlagsNodeShared != null) {
                    getShapeFlagsNode = getShapeFlagsNodeShared;
                } else {
                    getShapeFlagsNode = this.insert(DynamicObject.GetShapeFlagsNode.create());
                    if (getShapeFlagsNode == null) {
                        throw new IllegalStateException("A specialization returned a default value for a cached initializer. Default values are not supported for shared cached initializers because the default value is reserved for the uninitialized state.");
                    }
                }
                if (this.getShapeFlagsNode == null) {
                    VarHandle.storeStoreFence();
                    this.getShapeFlagsNode = getShapeFlagsNode;
                }
                DynamicObject.GetPropertyFlagsNode getPropertyFlagsNode;
                DynamicObject.GetPropertyFlagsNode getPropertyFlagsNodeShared = this.getPropertyFlagsNode;
                if (getPropertyFlagsNodeShared != null) {
                    getPropertyFlagsNode = getPropertyFlagsNodeShared;
                } else {
                    getPropertyFlagsNode = this.insert(DynamicObject.GetPropertyFlagsNode.create());
                    if (getPropertyFlagsNode == null) {
                        throw new IllegalStateException("A specialization returned a default value for a cached initializer. Default values are not supported for shared cached initializers because the default value is reserved for the uninitialized state.");
                    }
                }
                if (this.getPropertyFlagsNode == null) {
                    VarHandle.storeStoreFence();
                    this.getPropertyFlagsNode = getPropertyFlagsNode;
                }
                state = state | 0x10;
                stateBits = state;
                return castReceiver.isMemberModifiable(member, getShapeFlagsNode, getPropertyFlagsNode);
            }

            @Override
            @HostCompilerDirectives.InliningRoot
            public boolean isMemberInsertable(Object receiver, String member) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                assert assertAdopted();
                DynamicObjectSnippets.MyDynamicObjectSubclass castReceiver = CompilerDirectives.castExact(receiver, receiverClass);
                int state = stateBits;
                // Same checks as isMemberModifiable, but with bit 0x20, so specializing one of the
                // two does not switch the other to its fast path.
                if ((state & 0x20) != 0) {
                    DynamicObject.GetShapeFlagsNode getShapeFlagsNode = this.getShapeFlagsNode;
                    if (getShapeFlagsNode != null) {
                        DynamicObject.GetPropertyFlagsNode getPropertyFlagsNode = this.getPropertyFlagsNode;
                        if (getPropertyFlagsNode != null) {
                            return castReceiver.isMemberInsertable(member, getShapeFlagsNode, getPropertyFlagsNode);
                        }
                    }
                }
                CompilerDirectives.transferToInterpreterAndInvalidate();
                return this.isMemberInsertableNode_AndSpecialize(castReceiver, member);
            }

            /**
             * Matches the modifiable slow path except for bit 0x20 and the receiver method called;
             * for example, stateBits 0x18 becomes 0x38.
             */
            private boolean isMemberInsertableNode_AndSpecialize(DynamicObjectSnippets.MyDynamicObjectSubclass castReceiver, String member) {
                int state = stateBits;
                DynamicObject.GetShapeFlagsNode getShapeFlagsNode;
                DynamicObject.GetShapeFlagsNode getShapeFlagsNodeShared = this.getShapeFlagsNode;
                if (getShapeFlagsNodeShared != null) {
                    getShapeFlagsNode = getShapeFlagsNodeShared;
                } else {
                    getShapeFlagsNode = this.insert(DynamicObject.GetShapeFlagsNode.create());
                    if (getShapeFlagsNode == null) {
                        throw new IllegalStateException("A specialization returned a default value for a cached initializer. Default values are not supported for shared cached initializers because the default value is reserved for the uninitialized state.");
                    }
                }
                if (this.getShapeFlagsNode == null) {
                    VarHandle.storeStoreFence();
                    this.getShapeFlagsNode = getShapeFlagsNode;
                }
                DynamicObject.GetPropertyFlagsNode getPropertyFlagsNode;
                DynamicObject.GetPropertyFlagsNode getPropertyFlagsNodeShared = this.getPropertyFlagsNode;
                if (getPropertyFlagsNodeShared != null) {
                    getPropertyFlagsNode = getPropertyFlagsNodeShared;
                } else {
                    getPropertyFlagsNode = this.insert(DynamicObject.GetPropertyFlagsNode.create());
                    if (getPropertyFlagsNode == null) {
                        throw new IllegalStateException("A specialization returned a default value for a cached initializer. Default values are not supported for shared cached initializers because the default value is reserved for the uninitialized state.");
                    }
                }
                if (this.getPropertyFlagsNode == null) {
                    VarHandle.storeStoreFence();
                    this.getPropertyFlagsNode = getPropertyFlagsNode;
                }
                state = state | 0x20;
                stateBits = state;
                return castReceiver.isMemberInsertable(member, getShapeFlagsNode, getPropertyFlagsNode);
            }

            @Override
            @HostCompilerDirectives.InliningRoot
            public void removeMember(Object receiver, String member) throws UnsupportedMessageException, UnknownIdentifierException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                assert assertAdopted();
                DynamicObjectSnippets.MyDynamicObjectSubclass castReceiver = CompilerDirectives.castExact(receiver, receiverClass);
                int state = stateBits;
                // Needs bit 0x40, the shared shape-flags node and its own remove-key node; the
                // property-flags node is not used.
                if ((state & 0x40) != 0) {
                    DynamicObject.GetShapeFlagsNode getShapeFlagsNode = this.getShapeFlagsNode;
                    if (getShapeFlagsNode != null) {
                        DynamicObject.RemoveKeyNode removeKeyNode = this.removeMemberRemoveKeyNode;
                        if (removeKeyNode != null) {
                            castReceiver.removeMember(member, getShapeFlagsNode, removeKeyNode);
                            return;
                        }
                    }
                }
                CompilerDirectives.transferToInterpreterAndInvalidate();
                this.removeMemberNode_AndSpecialize(castReceiver, member);
            }

            /**
             * Reuses or creates only the shape-flags node, then inserts a new remove-key node;
             * starting from stateBits 0x38, it leaves 0x78.
             */
            private void removeMemberNode_AndSpecialize(DynamicObjectSnippets.MyDynamicObjectSubclass castReceiver, String member) throws UnknownIdentifierException, UnsupportedMessageException {
                int state = stateBits;
                DynamicObject.GetShapeFlagsNode getShapeFlagsNode;
                DynamicObject.GetShapeFlagsNode getShapeFlagsNodeShared = this.getShapeFlagsNode;
                if (getShapeFlagsNodeShared != null) {
                    getShapeFlagsNode = getShapeFlagsNodeShared;
                } else {
                    getShapeFlagsNode = this.insert(DynamicObject.GetShapeFlagsNode.create());
                    if (getShapeFlagsNode == null) {
                        throw new IllegalStateException("A specialization returned a default value for a cached initializer. Default values are not supported for shared cached initializers because the default value is reserved for the uninitialized state.");
                    }
                }
                if (this.getShapeFlagsNode == null) {
                    VarHandle.storeStoreFence();
                    this.getShapeFlagsNode = getShapeFlagsNode;
                }
                DynamicObject.RemoveKeyNode removeKeyNode = this.insert(DynamicObject.RemoveKeyNode.create());
                Objects.requireNonNull(removeKeyNode, "A specialization cache returned a default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns the default value.");
                VarHandle.storeStoreFence();
                this.removeMemberRemoveKeyNode = removeKeyNode;
                state = state | 0x40;
                stateBits = state;
                // As in writeMember, the bit is set before the receiver runs, so an
                // UnknownIdentifierException or UnsupportedMessageException from the receiver does
                // not undo the specialization.
                castReceiver.removeMember(member, getShapeFlagsNode, removeKeyNode);
            }

        }
        /**
         * Stateless counterpart that keeps only the receiver class and passes the receiver the
         * uncached helper instances on each call. UnadoptableNode means it is not adopted into a
         * node tree, and TruffleBoundary keeps each method out of compiled callers.
         */
        @GeneratedBy(DynamicObjectSnippets.MyDynamicObjectSubclass.class)
        static class Uncached extends InteropLibrary implements UnadoptableNode {

            private final Class<? extends DynamicObjectSnippets.MyDynamicObjectSubclass> receiverClass;

            protected Uncached(Object receiver) {
                // Keeps the exact runtime class, as Cached does; the cast throws
                // ClassCastException for any other receiver type.
                this.receiverClass = ((DynamicObjectSnippets.MyDynamicObjectSubclass)receiver).getClass();
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean accepts(Object receiver) {
                assert receiver.getClass() != receiverClass || MyDynamicObjectSubclassGen.DYNAMIC_DISPATCH_LIBRARY_.getUncached().dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                // Same exact-class rule as Cached.accepts, so both variants accept the same
                // receivers.
                return CompilerDirectives.isExact(receiver, receiverClass);
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public Object readMember(Object receiver, String member) throws UnknownIdentifierException, UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // A plain cast is enough here; the assertion above has already checked the
                // receiver against receiverClass.
                DynamicObjectSnippets.MyDynamicObjectSubclass castReceiver = (DynamicObjectSnippets.MyDynamicObjectSubclass) receiver;
                return castReceiver.readMember(member, DynamicObject.GetNode.getUncached());
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean isMemberReadable(Object receiver, String member) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                DynamicObjectSnippets.MyDynamicObjectSubclass castReceiver = (DynamicObjectSnippets.MyDynamicObjectSubclass) receiver;
                return castReceiver.isMemberReadable(member, DynamicObject.ContainsKeyNode.getUncached());
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean isMemberRemovable(Object receiver, String member) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                DynamicObjectSnippets.MyDynamicObjectSubclass castReceiver = (DynamicObjectSnippets.MyDynamicObjectSubclass) receiver;
                // Mirrors the cached variant: removability is answered through the receiver's
                // isMemberReadable with the uncached contains-key node.
                return castReceiver.isMemberReadable(member, DynamicObject.ContainsKeyNode.getUncached());
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean hasMembers(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // No helper node is needed, as in Cached.hasMembers.
                return ((DynamicObjectSnippets.MyDynamicObjectSubclass) receiver).hasMembers();
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public Object getMembers(Object receiver, boolean includeInternal) throws UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                DynamicObjectSnippets.MyDynamicObjectSubclass castReceiver = (DynamicObjectSnippets.MyDynamicObjectSubclass) receiver;
                return castReceiver.getMembers(includeInternal, DynamicObject.GetKeyArrayNode.getUncached());
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public void writeMember(Object receiver, String member, Object value) throws UnknownIdentifierException, UnsupportedMessageException, UnsupportedTypeException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                DynamicObjectSnippets.MyDynamicObjectSubclass castReceiver = (DynamicObjectSnippets.MyDynamicObjectSubclass) receiver;
                // The three uncached helpers match, in order, the shape-flags, property-flags and
                // put nodes that the cached variant passes.
                castReceiver.writeMember(member, value, DynamicObject.GetShapeFlagsNode.getUncached(), DynamicObject.GetPropertyFlagsNode.getUncached(), DynamicObject.PutNode.getUncached());
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean isMemberModifiable(Object receiver, String member) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                DynamicObjectSnippets.MyDynamicObjectSubclass castReceiver = (DynamicObjectSnippets.MyDynamicObjectSubclass) receiver;
                return castReceiver.isMemberModifiable(member, DynamicObject.GetShapeFlagsNode.getUncached(), DynamicObject.GetPropertyFlagsNode.getUncached());
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean isMemberInsertable(Object receiver, String member) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                DynamicObjectSnippets.MyDynamicObjectSubclass castReceiver = (DynamicObjectSnippets.MyDynamicObjectSubclass) receiver;
                // Same pair of uncached flag helpers as isMemberModifiable, with only the receiver
                // method differing.
                return castReceiver.isMemberInsertable(member, DynamicObject.GetShapeFlagsNode.getUncached(), DynamicObject.GetPropertyFlagsNode.getUncached());
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public void removeMember(Object receiver, String member) throws UnknownIdentifierException, UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                DynamicObjectSnippets.MyDynamicObjectSubclass castReceiver = (DynamicObjectSnippets.MyDynamicObjectSubclass) receiver;
                // Passes the uncached shape-flags and remove-key nodes, the same pair the cached
                // removeMember keeps as children.
                castReceiver.removeMember(member, DynamicObject.GetShapeFlagsNode.getUncached(), DynamicObject.RemoveKeyNode.getUncached());
            }

        }
    }
}

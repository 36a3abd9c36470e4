/*
 * Registers a ReflectionLibrary export for HSTruffleObject, so each library message sent to such
 * an object reaches the object's own send method as a Message plus its arguments. Neither library
 * flavor keeps per-receiver state. The cached path therefore hands out one shared Cached instance
 * for every receiver, just as the uncached path hands out one Uncached instance.
 */
package com.oracle.truffle.polyglot.isolate;

import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.library.DynamicDispatchLibrary;
import com.oracle.truffle.api.library.LibraryExport;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.library.Message;
import com.oracle.truffle.api.library.ReflectionLibrary;
import com.oracle.truffle.api.nodes.DenyReplace;
import com.oracle.truffle.api.nodes.UnadoptableNode;

@GeneratedBy(HSTruffleObject.class)
final class HSTruffleObjectGen {

    private static final LibraryFactory<DynamicDispatchLibrary> DYNAMIC_DISPATCH_LIBRARY_ = LibraryFactory.resolve(DynamicDispatchLibrary.class);

    static {
        LibraryExport.register(HSTruffleObject.class, new ReflectionLibraryExports());
    }

    private HSTruffleObjectGen() {
    }

    @GeneratedBy(HSTruffleObject.class)
    private static final class ReflectionLibraryExports extends LibraryExport<ReflectionLibrary> {

        private static final Uncached UNCACHED = new Uncached();
        /**
         * One Cached instance serves all receivers; as an UnadoptableNode it is never adopted into
         * a single tree, so it can be shared.
         */
        private static final Cached CACHE = new Cached();

        private ReflectionLibraryExports() {
            super(ReflectionLibrary.class, HSTruffleObject.class, false, false, 0);
        }

        @Override
        protected ReflectionLibrary createUncached(Object receiver) {
            assert receiver instanceof HSTruffleObject;
            ReflectionLibrary uncached = UNCACHED;
            return uncached;
        }

        @Override
        protected ReflectionLibrary createCached(Object receiver) {
            assert receiver instanceof HSTruffleObject;
            // Returns the shared instance instead of a new node, which works because Cached has no
            // fields.
            return CACHE;
        }

        @GeneratedBy(HSTruffleObject.class)
        private static final class Cached extends ReflectionLibrary implements UnadoptableNode {

            protected Cached() {
            }

            @Override
            public boolean accepts(Object receiver) {
                // The assertion runs only with assertions enabled and requires that
                // HSTruffleObject receivers have no dynamic dispatch target; acceptance itself is
                // a plain type check.
                assert !(receiver instanceof HSTruffleObject) || DYNAMIC_DISPATCH_LIBRARY_.getUncached().dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiver instanceof HSTruffleObject;
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public Object send(Object receiver, Message message, Object... args) throws Exception {
                assert this.accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // Forwards the reflected message and its arguments unchanged; whatever send
                // returns or throws goes straight to the caller.
                return ((HSTruffleObject) receiver).send(message, args);
            }
        }

        @DenyReplace
        @GeneratedBy(HSTruffleObject.class)
        private static final class Uncached extends ReflectionLibrary implements UnadoptableNode {

            protected Uncached() {
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean accepts(Object receiver) {
                assert !(receiver instanceof HSTruffleObject) || DYNAMIC_DISPATCH_LIBRARY_.getUncached().dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiver instanceof HSTruffleObject;
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public Object send(Object receiver, Message message, Object... args) throws Exception {
                assert this.accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // Same routing as Cached.send; the two classes differ only in the DenyReplace
                // marker on Uncached.
                return ((HSTruffleObject) receiver).send(message, args);
            }
        }
    }
}

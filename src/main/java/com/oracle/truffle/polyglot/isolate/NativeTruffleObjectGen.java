/*
 * Registers the ReflectionLibrary export for NativeTruffleObject when this class is initialized.
 * The cached and uncached implementations accept only NativeTruffleObject receivers and forward
 * each reflective send to that object's own send method, with the same message and arguments.
 * Neither implementation keeps per-receiver state. As a result, createCached and createUncached
 * each return one shared instance instead of building new nodes.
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

@GeneratedBy(NativeTruffleObject.class)
@SuppressWarnings("javadoc")
final class NativeTruffleObjectGen {

    private static final LibraryFactory<DynamicDispatchLibrary> DYNAMIC_DISPATCH_LIBRARY_ = LibraryFactory.resolve(DynamicDispatchLibrary.class);

    private NativeTruffleObjectGen() {
    }

    static {
        // Makes ReflectionLibrary lookups for NativeTruffleObject receivers resolve to the exports
        // below.
        LibraryExport.register(NativeTruffleObject.class, new ReflectionLibraryExports());
    }

    @GeneratedBy(NativeTruffleObject.class)
    private static final class ReflectionLibraryExports extends LibraryExport<ReflectionLibrary> {

        private ReflectionLibraryExports() {
            super(ReflectionLibrary.class, NativeTruffleObject.class, false, false, 0);
        }

        private static final Uncached UNCACHED = new Uncached();
        /**
         * Shared by all call sites. As an UnadoptableNode, it is not adopted into any caller's
         * node tree, so one instance can serve every cached call.
         */
        private static final Cached CACHE = new Cached();

        @Override
        protected ReflectionLibrary createUncached(Object receiver) {
            assert receiver instanceof NativeTruffleObject;
            ReflectionLibrary uncached = UNCACHED;
            return uncached;
        }

        @Override
        protected ReflectionLibrary createCached(Object receiver) {
            assert receiver instanceof NativeTruffleObject;
            // Returns the same instance for every receiver, because acceptance depends only on the
            // receiver's class.
            return CACHE;
        }

        @GeneratedBy(NativeTruffleObject.class)
        private static final class Cached extends ReflectionLibrary implements UnadoptableNode {

            protected Cached() {
            }

            @Override
            public boolean accepts(Object receiver) {
                // Under assertions, also requires that an accepted receiver has no dynamic
                // dispatch, since selection is by class alone.
                assert !(receiver instanceof NativeTruffleObject) || DYNAMIC_DISPATCH_LIBRARY_.getUncached().dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiver instanceof NativeTruffleObject;
            }

            /**
             * The boundary keeps NativeTruffleObject.send out of compiled code. Any exception from
             * send propagates unchanged to the caller.
             */
            @CompilerDirectives.TruffleBoundary
            @Override
            public Object send(Object receiver, Message message, java.lang.Object... args) throws Exception {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((NativeTruffleObject) receiver).send(message, args);
            }
        }

        @GeneratedBy(NativeTruffleObject.class)
        @DenyReplace
        private static final class Uncached extends ReflectionLibrary implements UnadoptableNode {

            protected Uncached() {
            }

            @CompilerDirectives.TruffleBoundary
            @Override
            public boolean accepts(Object receiver) {
                assert !(receiver instanceof NativeTruffleObject) || DYNAMIC_DISPATCH_LIBRARY_.getUncached().dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiver instanceof NativeTruffleObject;
            }

            @CompilerDirectives.TruffleBoundary
            @Override
            public Object send(Object receiver, Message message, java.lang.Object... args) throws Exception {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((NativeTruffleObject) receiver).send(message, args);
            }
        }

    }
}

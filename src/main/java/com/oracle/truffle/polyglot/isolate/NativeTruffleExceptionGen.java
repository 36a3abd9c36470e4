/*
 * Registers the InteropLibrary export for NativeTruffleException when this class is initialized,
 * and supplies its cached and uncached library implementations. Both implement DelegateExport. The
 * four messages named in ENABLED_MESSAGES run on the exception itself, and every other
 * InteropLibrary message is sent to the exception's reference field through a delegate library.
 * The cached variant holds a child InteropLibrary built for the reference it saw at creation and
 * rejects receivers whose reference that child does not accept. The uncached variant accepts any
 * NativeTruffleException and resolves an uncached library for each delegate.
 */
package com.oracle.truffle.polyglot.isolate;

import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.interop.HeapIsolationException;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.library.DynamicDispatchLibrary;
import com.oracle.truffle.api.library.Library;
import com.oracle.truffle.api.library.LibraryExport;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.nodes.DenyReplace;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.nodes.UnadoptableNode;
import com.oracle.truffle.api.utilities.FinalBitSet;

@GeneratedBy(NativeTruffleException.class)
@SuppressWarnings("javadoc")
final class NativeTruffleExceptionGen {

    /**
     * Resolved once per class and shared by both variants; the dynamic-dispatch factory is used
     * only inside assertions.
     */
    private static final LibraryFactory<InteropLibrary> INTEROP_LIBRARY_ = LibraryFactory.resolve(InteropLibrary.class);
    private static final LibraryFactory<DynamicDispatchLibrary> DYNAMIC_DISPATCH_LIBRARY_ = LibraryFactory.resolve(DynamicDispatchLibrary.class);

    private NativeTruffleExceptionGen() {
    }

    static {
        // Ties the exports below to NativeTruffleException receivers; it runs once, on class
        // initialization.
        LibraryExport.register(NativeTruffleException.class, new InteropLibraryExports());
    }

    @GeneratedBy(NativeTruffleException.class)
    private static final class InteropLibraryExports extends LibraryExport<InteropLibrary> {

        private InteropLibraryExports() {
            super(InteropLibrary.class, NativeTruffleException.class, false, false, 0);
        }

        /**
         * Messages answered by NativeTruffleException itself; getDelegateExportMessages hands this
         * set to the delegation logic to separate local calls from calls forwarded to reference.
         */
        static final FinalBitSet ENABLED_MESSAGES = createMessageBitSet(INTEROP_LIBRARY_, "isException", "throwException", "isHostObject", "asHostObject");
        /**
         * A single shared instance serves every receiver, since Uncached keeps no per-receiver
         * fields.
         */
        private static final Uncached UNCACHED = new Uncached();

        @Override
        protected InteropLibrary createUncached(Object receiver) {
            assert receiver instanceof NativeTruffleException;
            // Wrapped by createDelegate so that messages outside ENABLED_MESSAGES reach the
            // library returned by getDelegateExportLibrary.
            InteropLibrary uncached = createDelegate(INTEROP_LIBRARY_, UNCACHED);
            return uncached;
        }

        @Override
        protected InteropLibrary createCached(Object receiver) {
            assert receiver instanceof NativeTruffleException;
            // Each cached library is built for one receiver, whose reference seeds the child
            // delegate library.
            return createDelegate(INTEROP_LIBRARY_, new Cached(receiver));
        }

        @GeneratedBy(NativeTruffleException.class)
        private static final class Cached extends InteropLibrary implements DelegateExport {

            /**
             * Built from the reference of the receiver given to the constructor; accepts checks
             * later receivers against it.
             */
            @Node.Child private InteropLibrary receiverReferenceInteropLibrary_;

            protected Cached(Object receiver) {
                NativeTruffleException castReceiver = (NativeTruffleException) receiver;
                this.receiverReferenceInteropLibrary_ = INTEROP_LIBRARY_.create(castReceiver.reference);
            }

            @Override
            public FinalBitSet getDelegateExportMessages() {
                return ENABLED_MESSAGES;
            }

            @Override
            public Object readDelegateExport(Object receiver) {
                return ((NativeTruffleException) receiver).reference;
            }

            @Override
            public Library getDelegateExportLibrary(Object delegate) {
                // Ignores delegate and returns the child library, so it relies on accepts having
                // already checked the receiver's reference against that child.
                return receiverReferenceInteropLibrary_;
            }

            @Override
            public boolean accepts(Object receiver) {
                // Under assertions, flags any NativeTruffleException that also answers dynamic
                // dispatch, because this export selects by class alone.
                assert !(receiver instanceof NativeTruffleException) || DYNAMIC_DISPATCH_LIBRARY_.getUncached().dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                if (!(receiver instanceof NativeTruffleException)) {
                    return false;
                }
                // A receiver of the right class is still rejected when the child library does not
                // accept its reference. For example, a second exception wrapping a reference that
                // the child cannot handle is not served by this cached instance.
                if (!(receiverReferenceInteropLibrary_.accepts(((NativeTruffleException) receiver).reference))) {
                    return false;
                }
                return true;
            }

            @Override
            public boolean isException(Object receiver) {
                assert receiver instanceof NativeTruffleException : "Invalid library usage. Library does not accept given receiver.";
                return ((NativeTruffleException) receiver).isException();
            }

            @Override
            public RuntimeException throwException(Object receiver) throws UnsupportedMessageException {
                assert receiver instanceof NativeTruffleException : "Invalid library usage. Library does not accept given receiver.";
                // throwException on the receiver always throws, so this return is never reached.
                return ((NativeTruffleException) receiver).throwException();
            }

            /**
             * Stays behind a TruffleBoundary because the target method itself calls uncached
             * libraries.
             */
            @CompilerDirectives.TruffleBoundary
            @Override
            public boolean isHostObject(Object receiver) {
                assert receiver instanceof NativeTruffleException : "Invalid library usage. Library does not accept given receiver.";
                return ((NativeTruffleException) receiver).isHostObject();
            }

            @CompilerDirectives.TruffleBoundary
            @Override
            public Object asHostObject(Object receiver) throws UnsupportedMessageException, HeapIsolationException {
                assert receiver instanceof NativeTruffleException : "Invalid library usage. Library does not accept given receiver.";
                return ((NativeTruffleException) receiver).asHostObject();
            }
        }

        @GeneratedBy(NativeTruffleException.class)
        @DenyReplace
        private static final class Uncached extends InteropLibrary implements DelegateExport, UnadoptableNode {

            protected Uncached() {
            }

            @Override
            public FinalBitSet getDelegateExportMessages() {
                return ENABLED_MESSAGES;
            }

            @Override
            public Object readDelegateExport(Object receiver) {
                return ((NativeTruffleException) receiver).reference;
            }

            @Override
            public Library getDelegateExportLibrary(Object delegate) {
                // Looks up a fresh uncached library for each delegate, so nothing is cached across
                // receivers.
                return INTEROP_LIBRARY_.getUncached(delegate);
            }

            @CompilerDirectives.TruffleBoundary
            @Override
            public boolean accepts(Object receiver) {
                assert !(receiver instanceof NativeTruffleException) || DYNAMIC_DISPATCH_LIBRARY_.getUncached().dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                // Accepts any NativeTruffleException whatever its reference holds, unlike Cached.
                return receiver instanceof NativeTruffleException;
            }

            @CompilerDirectives.TruffleBoundary
            @Override
            public boolean isException(Object receiver) {
                // Unlike Cached, the assertions go through accepts, which also runs the
                // dynamic-dispatch check.
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((NativeTruffleException) receiver).isException();
            }

            @CompilerDirectives.TruffleBoundary
            @Override
            public RuntimeException throwException(Object receiver) throws UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((NativeTruffleException) receiver).throwException();
            }

            @CompilerDirectives.TruffleBoundary
            @Override
            public boolean isHostObject(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((NativeTruffleException) receiver).isHostObject();
            }

            @CompilerDirectives.TruffleBoundary
            @Override
            public Object asHostObject(Object receiver) throws UnsupportedMessageException, HeapIsolationException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((NativeTruffleException) receiver).asHostObject();
            }
        }

    }
}

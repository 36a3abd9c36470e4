/*
 * Registers the InteropLibrary export for HSTruffleException. The exception answers four messages
 * itself: isException, throwException, hasExceptionStackTrace and getExceptionStackTrace. Every
 * other interop message is forwarded to the wrapped reference through the delegate mechanism.
 * There are two library flavors. A Cached node is built per receiver and keeps a child
 * InteropLibrary specialized to that receiver's reference. A single shared Uncached instance
 * instead looks up an uncached library for each delegate on demand.
 */
package com.oracle.truffle.polyglot.isolate;

import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.dsl.GeneratedBy;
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

@GeneratedBy(HSTruffleException.class)
final class HSTruffleExceptionGen {

    private static final LibraryFactory<InteropLibrary> INTEROP_LIBRARY_ = LibraryFactory.resolve(InteropLibrary.class);
    private static final LibraryFactory<DynamicDispatchLibrary> DYNAMIC_DISPATCH_LIBRARY_ = LibraryFactory.resolve(DynamicDispatchLibrary.class);

    static {
        // The registration sits in the static initializer, so it takes effect when this class is
        // initialized.
        LibraryExport.register(HSTruffleException.class, new InteropLibraryExports());
    }

    private HSTruffleExceptionGen() {
    }

    @GeneratedBy(HSTruffleException.class)
    private static final class InteropLibraryExports extends LibraryExport<InteropLibrary> {

        /**
         * Messages implemented locally; a message outside this set goes to the object that
         * readDelegateExport returns.
         */
        static final FinalBitSet ENABLED_MESSAGES = createMessageBitSet(INTEROP_LIBRARY_, "isException", "throwException", "hasExceptionStackTrace", "getExceptionStackTrace");
        private static final Uncached UNCACHED = new Uncached();

        private InteropLibraryExports() {
            super(InteropLibrary.class, HSTruffleException.class, false, false, 0);
        }

        @Override
        protected InteropLibrary createUncached(Object receiver) {
            assert receiver instanceof HSTruffleException;
            // The shared Uncached node is wrapped by createDelegate so that messages outside
            // ENABLED_MESSAGES reach the reference.
            InteropLibrary uncached = createDelegate(INTEROP_LIBRARY_, UNCACHED);
            return uncached;
        }

        @Override
        protected InteropLibrary createCached(Object receiver) {
            assert receiver instanceof HSTruffleException;
            // Each cached library gets its own Cached node, because the node holds a child library
            // bound to this receiver's reference.
            return createDelegate(INTEROP_LIBRARY_, new Cached(receiver));
        }

        @GeneratedBy(HSTruffleException.class)
        private static final class Cached extends InteropLibrary implements LibraryExport.DelegateExport {

            /**
             * Created for the reference of the receiver this node was built for; accepts relies on
             * it to turn away receivers whose reference it cannot handle.
             */
            @Node.Child private InteropLibrary receiverReferenceInteropLibrary_;

            protected Cached(Object receiver) {
                HSTruffleException castReceiver = (HSTruffleException) receiver;
                this.receiverReferenceInteropLibrary_ = INTEROP_LIBRARY_.create(castReceiver.reference);
            }

            @Override
            public FinalBitSet getDelegateExportMessages() {
                return InteropLibraryExports.ENABLED_MESSAGES;
            }

            @Override
            public Object readDelegateExport(Object receiver_) {
                return ((HSTruffleException) receiver_).reference;
            }

            @Override
            public Library getDelegateExportLibrary(Object delegate) {
                // Ignores the delegate argument and returns the child library, which fits because
                // accepts has already checked the receiver's reference against it.
                return this.receiverReferenceInteropLibrary_;
            }

            @Override
            public boolean accepts(Object receiver) {
                // Checked only when assertions are enabled: an HSTruffleException must have no
                // dynamic dispatch target, since this export is registered for the class itself.
                assert !(receiver instanceof HSTruffleException) || DYNAMIC_DISPATCH_LIBRARY_.getUncached().dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                // A receiver is accepted only if it is an HSTruffleException and the child library
                // also accepts its reference. For example, a node built for one exception rejects
                // another exception whose reference the child library does not accept.
                if (!(receiver instanceof HSTruffleException)) {
                    return false;
                } else if (!this.receiverReferenceInteropLibrary_.accepts(((HSTruffleException) receiver).reference)) {
                    return false;
                } else {
                    return true;
                }
            }

            @Override
            public boolean isException(Object receiver) {
                assert receiver instanceof HSTruffleException : "Invalid library usage. Library does not accept given receiver.";
                return ((HSTruffleException) receiver).isException();
            }

            @Override
            public RuntimeException throwException(Object receiver) throws UnsupportedMessageException {
                assert receiver instanceof HSTruffleException : "Invalid library usage. Library does not accept given receiver.";
                // The exception's own throwException throws the exception itself, so this call
                // never returns normally.
                return ((HSTruffleException) receiver).throwException();
            }

            @Override
            public boolean hasExceptionStackTrace(Object receiver) {
                assert receiver instanceof HSTruffleException : "Invalid library usage. Library does not accept given receiver.";
                return ((HSTruffleException) receiver).hasExceptionStackTrace();
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public Object getExceptionStackTrace(Object receiver) throws UnsupportedMessageException {
                assert receiver instanceof HSTruffleException : "Invalid library usage. Library does not accept given receiver.";
                return ((HSTruffleException) receiver).getExceptionStackTrace();
            }
        }

        @DenyReplace
        @GeneratedBy(HSTruffleException.class)
        private static final class Uncached extends InteropLibrary implements LibraryExport.DelegateExport, UnadoptableNode {

            protected Uncached() {
            }

            @Override
            public FinalBitSet getDelegateExportMessages() {
                return InteropLibraryExports.ENABLED_MESSAGES;
            }

            @Override
            public Object readDelegateExport(Object receiver_) {
                return ((HSTruffleException) receiver_).reference;
            }

            @Override
            public Library getDelegateExportLibrary(Object delegate_) {
                // Looks up an uncached library for the given delegate on every call instead of
                // holding one.
                return INTEROP_LIBRARY_.getUncached(delegate_);
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean accepts(Object receiver) {
                assert !(receiver instanceof HSTruffleException) || DYNAMIC_DISPATCH_LIBRARY_.getUncached().dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                // Only the type is checked; unlike Cached, there is no child library whose
                // acceptance must also hold.
                return receiver instanceof HSTruffleException;
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean isException(Object receiver) {
                // The assertion goes through accepts, so with assertions enabled a wrong receiver
                // fails here rather than with a ClassCastException on the next line.
                assert this.accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((HSTruffleException) receiver).isException();
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public RuntimeException throwException(Object receiver) throws UnsupportedMessageException {
                assert this.accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((HSTruffleException) receiver).throwException();
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean hasExceptionStackTrace(Object receiver) {
                assert this.accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((HSTruffleException) receiver).hasExceptionStackTrace();
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public Object getExceptionStackTrace(Object receiver) throws UnsupportedMessageException {
                assert this.accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((HSTruffleException) receiver).getExceptionStackTrace();
            }
        }
    }
}

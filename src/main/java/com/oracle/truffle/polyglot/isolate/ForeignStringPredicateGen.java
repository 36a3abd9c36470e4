/*
 * Bridges a String predicate call across an isolate boundary in one of two ways. For a process
 * peer, the start point writes a message id, the peer's handle and the argument into a byte buffer
 * and sends it to the other process. There, dispatch routes the message by the low 16 bits of its
 * id to the end point, which resolves the handle to a Predicate, runs it and writes back a
 * boolean. For a HotSpot peer, the start point makes a JNI static call into the nested end point
 * class with the peer object and a converted string. On both paths, an exception from the real
 * predicate crosses back as a ForeignException and is rethrown as the original throwable.
 */
package com.oracle.truffle.polyglot.isolate;

import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.graalvm.jniutils.JNI;
import org.graalvm.jniutils.JNICalls;
import org.graalvm.jniutils.JNIEntryPoint;
import org.graalvm.jniutils.JNIMethodScope;
import org.graalvm.jniutils.JNIUtil;
import org.graalvm.nativebridge.BinaryInput;
import org.graalvm.nativebridge.BinaryMarshaller;
import org.graalvm.nativebridge.BinaryOutput;
import org.graalvm.nativebridge.ForeignException;
import org.graalvm.nativebridge.HSIsolateThread;
import org.graalvm.nativebridge.HSPeer;
import org.graalvm.nativebridge.Isolate;
import org.graalvm.nativebridge.IsolateDeathException;
import org.graalvm.nativebridge.JNIClassCache;
import org.graalvm.nativebridge.MarshallerConfig;
import org.graalvm.nativebridge.Peer;
import org.graalvm.nativebridge.ProcessIsolate;
import org.graalvm.nativebridge.ProcessIsolateThread;
import org.graalvm.nativebridge.ProcessPeer;
import org.graalvm.nativebridge.ReferenceHandles;
import org.graalvm.nativeimage.StackValue;

final class ForeignStringPredicateGen {

    /**
     * Gates the HotSpot path in create(Peer); when it reports false, an HSPeer is rejected with
     * IllegalArgumentException and no start point is built.
     */
    private static final BooleanSupplier INCLUDE_NATIVE_TO_HOTSPOT = new PolyglotIsolateGuestFeatureEnabled();

    /**
     * Message id of test within this service; it fills the low 16 bits, below the service id that
     * SERVICE_SCOPE holds in the high bits.
     */
    private static final int TEST_ID = 0;

    static ForeignStringPredicate create(ProcessPeer peer) {
        return new ProcessToProcessStartPoint(peer);
    }

    static ForeignStringPredicate create(HSPeer peer, JNI.JNIEnv env) {
        return new NativeToHSStartPoint(peer, env);
    }

    /**
     * Picks the start point by the peer's runtime type; a peer that is neither a ProcessPeer nor
     * an HSPeer is rejected.
     */
    static ForeignStringPredicate create(Peer peer) {
        if (peer instanceof ProcessPeer) {
            return ForeignStringPredicateGen.create((ProcessPeer) peer);
        } else if (peer instanceof HSPeer) {
            if (ForeignStringPredicateGen.INCLUDE_NATIVE_TO_HOTSPOT.getAsBoolean()) {
                // The HotSpot start point needs a JNIEnv to look up its JNI class and method, so
                // the isolate is entered only for construction and is left in the finally block
                // even if construction throws.
                HSIsolateThread hsIsolateThread = ((HSPeer) peer).getIsolate().enter();
                try {
                    return ForeignStringPredicateGen.create((HSPeer) peer, hsIsolateThread.getJNIEnv());
                } finally {
                    hsIsolateThread.leave();
                }
            } else {
                throw new IllegalArgumentException(String.format("Invalid peer: `%s`, native to hotspot start points are disabled by the factory include attribute.", peer));
            }
        } else {
            throw new IllegalArgumentException(String.format("Unsupported peer type `%s`.", peer));
        }
    }

    /**
     * Routes an incoming process message by masking off the service bits. Example: with service id
     * 3 the sender writes (3 << 16) | 0 = 0x30000, and 0x30000 & 0xffff is 0, which selects
     * TEST_ID. For an unknown id, the error reports the full unmasked value.
     */
    static BinaryOutput dispatch(int entryPoint, ProcessIsolate isolate, BinaryInput binaryInput) throws Throwable {
        switch (entryPoint & 0xffff) {
            case TEST_ID:
                return ProcessToProcessEndPoint.test(isolate, binaryInput);
            default:
                throw new IllegalArgumentException("Unknown message id " + (entryPoint));
        }
    }

    private static final class ProcessToProcessStartPoint extends ForeignStringPredicate {

        /**
         * Service id shifted into the high 16 bits so that it can be OR-ed with a per-method id
         * such as TEST_ID.
         */
        private static final int SERVICE_SCOPE = PolyglotIsolateForeignFactoryGen.lookupServiceId(ForeignStringPredicate.class) << 16;

        private static final BinaryMarshaller<Throwable> throwableMarshaller;
        static {
            MarshallerConfig marshallerConfig = PolyglotMarshallerConfig.getInstance();
            throwableMarshaller = marshallerConfig.lookupMarshaller(Throwable.class);
        }

        private final ProcessPeer peer;

        ProcessToProcessStartPoint(ProcessPeer peer) {
            this.peer = peer;
        }

        @Override
        public ProcessPeer getPeer() {
            return peer;
        }

        /**
         * The peer field is final, so replacing the peer is always refused.
         */
        public void setPeer(Peer peer) {
            throw new UnsupportedOperationException("The definition class `ForeignStringPredicate` does not support mutable peer. "
                    + "To enable it, annotate it with `@MutablePeer`.");
        }

        @Override
        public boolean test(String arg0) {
            ProcessIsolate isolate = peer.getIsolate();
            try {
                // Every exit, including a thrown exception, leaves the entered isolate thread
                // through the finally block below.
                ProcessIsolateThread isolateThreadScope = isolate.enter();
                try {
                    // The initial buffer size is 17 plus the string length, or 17 for null; for
                    // "hello" it is 22.
                    int estimatedSize = 17 + (arg0 != null ? arg0.length() : 0);
                    BinaryOutput.ByteArrayBinaryOutput output = BinaryOutput.ByteArrayBinaryOutput.create(estimatedSize);
                    // The combined service and message id goes first. The end point then reads the
                    // long handle and the string in exactly the order they are written, so this
                    // order must not change.
                    output.writeInt(SERVICE_SCOPE | TEST_ID);
                    output.writeLong(peer.getHandle());
                    output.writeString(arg0);
                    BinaryInput input;
                    try {
                        input = isolateThreadScope.sendAndReceive(output);
                    } catch (ForeignException foreignException) {
                        // An exception from the remote predicate arrives as a ForeignException and
                        // is rethrown here as the original throwable, decoded with
                        // throwableMarshaller.
                        throw foreignException.throwOriginalException((Isolate) isolate, throwableMarshaller);
                    }
                    return input.readBoolean();
                } finally {
                    isolateThreadScope.leave();
                }
            } catch (IsolateDeathException isolateDeathException) {
                // If the handler returns, control reaches the AssertionError; that throw also
                // satisfies Java's rule that this path ends in a return or a throw.
                IsolateDeathHandlerSupport.AsCancelledException.handleIsolateDeath(this, isolateDeathException);
                throw new AssertionError("Should not reach here.");
            }
        }
    }

    private static final class ProcessToProcessEndPoint {

        @SuppressWarnings("unused")
        static BinaryOutput test(ProcessIsolate isolate, BinaryInput __input) throws Throwable {
            // The handle written by the start point is resolved back to a local Predicate; the
            // cast to Predicate<String> is unchecked.
            final Predicate<String> receiverObject = (Predicate<String>) ReferenceHandles.resolve(__input.readLong(), Predicate.class);
            String arg0 = __input.readString();
            boolean endPointResult = receiverObject.test(arg0);
            // The reply is written into the buffer claimed from the request input, not into a
            // newly created one.
            BinaryOutput __output = BinaryOutput.claimBuffer(__input);
            __output.writeBoolean(endPointResult);
            return __output;
        }
    }

    private static final class NativeToHSStartPoint extends ForeignStringPredicate {

        private static final BinaryMarshaller<Throwable> throwableMarshaller;
        static {
            MarshallerConfig marshallerConfig = PolyglotMarshallerConfig.getInstance();
            throwableMarshaller = marshallerConfig.lookupMarshaller(Throwable.class);
        }

        private final HSPeer peer;
        final JNIData jniMethods_;

        static final class JNIData {
            /**
             * Null until the first NativeToHSStartPoint is constructed; after that, each instance
             * reuses the same class and method lookups.
             */
            static JNIData cache_;
            final JNI.JClass endPointClass;
            final JNICalls.JNIMethod testMethod;

            JNIData(JNI.JNIEnv env) {
                this.endPointClass = JNIClassCache.lookupClass(env, NativeToHSEndPoint.class);
                // The descriptor must stay in step with the parameters and boolean return of
                // NativeToHSEndPoint.test.
                this.testMethod = JNICalls.JNIMethod.findMethod(env, this.endPointClass, true, "test", "(Ljava/util/function/Predicate;Ljava/lang/String;)Z");
            }
        }

        NativeToHSStartPoint(HSPeer peer, JNI.JNIEnv env) {
            this.peer = peer;
            JNIData localJNI = JNIData.cache_;
            if (localJNI == null) {
                localJNI = JNIData.cache_ = new JNIData(env);
            }
            this.jniMethods_ = localJNI;
        }

        @Override
        public HSPeer getPeer() {
            return peer;
        }

        public void setPeer(Peer peer) {
            throw new UnsupportedOperationException("The definition class `ForeignStringPredicate` does not support mutable peer. "
                    + "To enable it, annotate it with `@MutablePeer`.");
        }

        @Override
        public boolean test(String arg0) {
            try {
                // Takes the JNIEnv from the current JNIMethodScope, not the one given at
                // construction.
                JNI.JNIEnv env = JNIMethodScope.env();
                // Two stack-allocated JNI argument slots: the peer's HotSpot object as the
                // receiver, then the argument converted to a HotSpot string.
                JNI.JValue jniArgs = StackValue.get(2, JNI.JValue.class);
                jniArgs.addressOf(0).setJObject(peer.getJObject());
                jniArgs.addressOf(1).setJObject(JNIUtil.createHSString(env, arg0));
                return ForeignException.getJNICalls().callStaticBoolean(env, jniMethods_.endPointClass, jniMethods_.testMethod, jniArgs);
            } catch (ForeignException foreignException) {
                // Exceptions that NativeToHSEndPoint.test wrapped come back as a ForeignException
                // and are rethrown as the original throwable.
                throw foreignException.throwOriginalException((Isolate) peer.getIsolate(), throwableMarshaller);
            }
        }
    }

    private static class NativeToHSEndPoint {

        private static final BinaryMarshaller<Throwable> throwableMarshaller;
        static {
            MarshallerConfig marshallerConfig = PolyglotMarshallerConfig.getInstance();
            throwableMarshaller = marshallerConfig.lookupMarshaller(Throwable.class);
        }

        @JNIEntryPoint
        static boolean test(Predicate<String> receiverObject, String arg0) {
            try {
                boolean endPointResult = receiverObject.test(arg0);
                return endPointResult;
            } catch (Throwable ex) {
                throw ForeignException.forThrowable(ex, throwableMarshaller);
            }
        }
    }
}

/*
 * Supplies the single marshaller configuration of the isolate bridge. Its only custom entry turns
 * a Throwable into bytes on one side and rebuilds a Throwable from them on the other.
 */
package com.oracle.truffle.polyglot.isolate;

import org.graalvm.nativebridge.BinaryInput;
import org.graalvm.nativebridge.BinaryMarshaller;
import org.graalvm.nativebridge.BinaryOutput;
import org.graalvm.nativebridge.Isolate;
import org.graalvm.nativebridge.MarshallerConfig;

/**
 * The marshallers of the isolate bridge.
 */
final class PolyglotMarshallerConfig {

    /**
     * Built once at class load and shared. Every Throwable crossing the bridge goes through
     * ThrowableMarshaller.
     */
    private static final MarshallerConfig INSTANCE = MarshallerConfig.newBuilder().registerMarshaller(Throwable.class, new ThrowableMarshaller()).build();

    private PolyglotMarshallerConfig() {
    }

    static MarshallerConfig getInstance() {
        return INSTANCE;
    }

    /**
     * Carries a throwable across an isolate by its class name, message and stack trace. The other
     * side rebuilds it as the same class where that class has a message constructor, else as a
     * RuntimeException naming the class.
     */
    private static final class ThrowableMarshaller implements BinaryMarshaller<Throwable> {

        private static final BinaryMarshaller<StackTraceElement[]> STACK_TRACE = MarshallerConfig.defaultStackTraceMarshaller();

        @Override
        public void write(BinaryOutput output, Throwable throwable) {
            // Fields are written in this order: class name, presence flag, message, stack trace.
            // read consumes them in the same order, so changing one side alone misreads every
            // later field. The cause and suppressed throwables are not written.
            output.writeUTF(throwable.getClass().getName());
            output.writeBoolean(throwable.getMessage() != null);
            if (throwable.getMessage() != null) {
                output.writeString(throwable.getMessage());
            }
            STACK_TRACE.write(output, throwable.getStackTrace());
        }

        @Override
        public Throwable read(Isolate<?> isolate, BinaryInput input) {
            String className = input.readUTF();
            String message = input.readBoolean() ? input.readString() : null;
            Throwable throwable;
            try {
                // Needs a public constructor taking one String; a null message is passed to it as
                // null.
                throwable = (Throwable) Class.forName(className).getConstructor(String.class).newInstance(message);
            } catch (ReflectiveOperationException | ClassCastException e) {
                throwable = new RuntimeException(className + ": " + message);
            }
            throwable.setStackTrace(STACK_TRACE.read(isolate, input));
            return throwable;
        }

        @Override
        public int inferSize(Throwable throwable) {
            String message = throwable.getMessage();
            // An estimate in characters plus 32 of slack, not an exact count. For example,
            // java.io.IOException with message "x" gives 32 + 19 + 1 plus the stack trace
            // estimate.
            return 32 + throwable.getClass().getName().length() + (message != null ? message.length() : 0) + STACK_TRACE.inferSize(throwable.getStackTrace());
        }
    }
}

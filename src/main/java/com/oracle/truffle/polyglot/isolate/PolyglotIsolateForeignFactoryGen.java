/*
 * Maps each foreign service interface of the process isolate bridge to a fixed small integer, and
 * builds the table that turns an incoming message into a call on that service's dispatch.
 * lookupServiceId gives the id that goes into a message header. createDispatchHandlers gives an
 * array indexed by that same id, so both uses depend on one numbering. The ids are contiguous from
 * 0, and the last id also sizes the handler array. Any id without a dispatch of its own lands in
 * unknownService, which fails with the id it read.
 */
package com.oracle.truffle.polyglot.isolate;

import java.util.Arrays;

import org.graalvm.nativebridge.BinaryInput;
import org.graalvm.nativebridge.BinaryOutput;
import org.graalvm.nativebridge.DispatchHandler;
import org.graalvm.nativebridge.ProcessIsolate;

/**
 * Process-to-process factory of PolyglotIsolateForeignFactory: the ids of its services, in the
 * order that the factory lists them, and the dispatch that routes each message to its service.
 */
final class PolyglotIsolateForeignFactoryGen {

    /**
     * Ids run from 0 to 35 with no gaps, in alphabetical order of the service names. Each id is an
     * index into the handler array, so renumbering a service changes which dispatch every message
     * carrying that id reaches.
     */
    static final int FOREIGN_CONTEXT_DISPATCH_ID = 0;
    static final int FOREIGN_DIRECTORY_STREAM_ID = 1;
    static final int FOREIGN_DIRECTORY_STREAM_FILTER_ID = 2;
    static final int FOREIGN_ENGINE_DISPATCH_ID = 3;
    static final int FOREIGN_EXECUTION_EVENT_CONSUMER_ID = 4;
    static final int FOREIGN_EXECUTION_EVENT_DISPATCH_ID = 5;
    static final int FOREIGN_EXECUTION_LISTENER_DISPATCH_ID = 6;
    static final int FOREIGN_FILE_SYSTEM_ID = 7;
    static final int FOREIGN_HOST_LANGUAGE_SERVICE_ID = 8;
    static final int FOREIGN_INPUT_STREAM_ID = 9;
    static final int FOREIGN_INSTRUMENT_DISPATCH_ID = 10;
    static final int FOREIGN_ISOLATE_SOURCE_CACHE_ID = 11;
    static final int FOREIGN_LANGUAGE_DISPATCH_ID = 12;
    static final int FOREIGN_LOG_HANDLER_ID = 13;
    static final int FOREIGN_MESSAGE_ENDPOINT_ID = 14;
    static final int FOREIGN_MESSAGE_TRANSPORT_ID = 15;
    static final int FOREIGN_OPTION_CONVERTER_ID = 16;
    static final int FOREIGN_OPTION_DESCRIPTOR_ITERATOR_ID = 17;
    static final int FOREIGN_OPTION_DESCRIPTORS_ID = 18;
    static final int FOREIGN_OPTION_VALIDATOR_ID = 19;
    static final int FOREIGN_OUTPUT_STREAM_ID = 20;
    static final int FOREIGN_PATH_ID = 21;
    static final int FOREIGN_PATH_ITERATOR_ID = 22;
    static final int FOREIGN_POLYGLOT_HOST_SERVICE_ID = 23;
    static final int FOREIGN_POLYGLOT_HOST_SERVICES_ID = 24;
    static final int FOREIGN_POLYGLOT_ISOLATE_SERVICES_ID = 25;
    static final int FOREIGN_PROCESS_ID = 26;
    static final int FOREIGN_PROCESS_HANDLER_ID = 27;
    static final int FOREIGN_READER_ID = 28;
    static final int FOREIGN_REFLECTION_LIBRARY_DISPATCH_ID = 29;
    static final int FOREIGN_SEEKABLE_BYTE_CHANNEL_ID = 30;
    static final int FOREIGN_SOURCE_DISPATCH_ID = 31;
    static final int FOREIGN_SOURCE_PREDICATE_ID = 32;
    static final int FOREIGN_SOURCE_SECTION_DISPATCH_ID = 33;
    static final int FOREIGN_STRING_PREDICATE_ID = 34;
    /**
     * The largest id, and createDispatchHandlers sizes its array from it. A service added after
     * this one must become the new last id here, or its slot falls outside the array.
     */
    static final int PROCESS_REFLECTION_LIBRARY_SUPPORT_ID = 35;

    private PolyglotIsolateForeignFactoryGen() {
    }

    /**
     * Compares by class identity rather than instanceof, so only the exact listed interface or
     * abstract class matches; an implementation class or subclass passed here falls through to the
     * exception. The chain is tested top to bottom with one comparison per service.
     */
    static int lookupServiceId(Class<?> service) {
        if (service == ForeignContextDispatch.class) {
            return FOREIGN_CONTEXT_DISPATCH_ID;
        } else if (service == ForeignDirectoryStream.class) {
            return FOREIGN_DIRECTORY_STREAM_ID;
        } else if (service == ForeignDirectoryStreamFilter.class) {
            return FOREIGN_DIRECTORY_STREAM_FILTER_ID;
        } else if (service == ForeignEngineDispatch.class) {
            return FOREIGN_ENGINE_DISPATCH_ID;
        } else if (service == ForeignExecutionEventConsumer.class) {
            return FOREIGN_EXECUTION_EVENT_CONSUMER_ID;
        } else if (service == ForeignExecutionEventDispatch.class) {
            return FOREIGN_EXECUTION_EVENT_DISPATCH_ID;
        } else if (service == ForeignExecutionListenerDispatch.class) {
            return FOREIGN_EXECUTION_LISTENER_DISPATCH_ID;
        } else if (service == ForeignFileSystem.class) {
            return FOREIGN_FILE_SYSTEM_ID;
        } else if (service == ForeignHostLanguageService.class) {
            return FOREIGN_HOST_LANGUAGE_SERVICE_ID;
        } else if (service == ForeignInputStream.class) {
            return FOREIGN_INPUT_STREAM_ID;
        } else if (service == ForeignInstrumentDispatch.class) {
            return FOREIGN_INSTRUMENT_DISPATCH_ID;
        } else if (service == ForeignIsolateSourceCache.class) {
            return FOREIGN_ISOLATE_SOURCE_CACHE_ID;
        } else if (service == ForeignLanguageDispatch.class) {
            return FOREIGN_LANGUAGE_DISPATCH_ID;
        } else if (service == ForeignLogHandler.class) {
            return FOREIGN_LOG_HANDLER_ID;
        } else if (service == ForeignMessageEndpoint.class) {
            return FOREIGN_MESSAGE_ENDPOINT_ID;
        } else if (service == ForeignMessageTransport.class) {
            return FOREIGN_MESSAGE_TRANSPORT_ID;
        } else if (service == ForeignOptionConverter.class) {
            return FOREIGN_OPTION_CONVERTER_ID;
        } else if (service == ForeignOptionDescriptorIterator.class) {
            return FOREIGN_OPTION_DESCRIPTOR_ITERATOR_ID;
        } else if (service == ForeignOptionDescriptors.class) {
            return FOREIGN_OPTION_DESCRIPTORS_ID;
        } else if (service == ForeignOptionValidator.class) {
            return FOREIGN_OPTION_VALIDATOR_ID;
        } else if (service == ForeignOutputStream.class) {
            return FOREIGN_OUTPUT_STREAM_ID;
        } else if (service == ForeignPath.class) {
            return FOREIGN_PATH_ID;
        } else if (service == ForeignPathIterator.class) {
            return FOREIGN_PATH_ITERATOR_ID;
        } else if (service == ForeignPolyglotHostService.class) {
            return FOREIGN_POLYGLOT_HOST_SERVICE_ID;
        } else if (service == ForeignPolyglotHostServices.class) {
            return FOREIGN_POLYGLOT_HOST_SERVICES_ID;
        } else if (service == ForeignPolyglotIsolateServices.class) {
            return FOREIGN_POLYGLOT_ISOLATE_SERVICES_ID;
        } else if (service == ForeignProcess.class) {
            return FOREIGN_PROCESS_ID;
        } else if (service == ForeignProcessHandler.class) {
            return FOREIGN_PROCESS_HANDLER_ID;
        } else if (service == ForeignReader.class) {
            return FOREIGN_READER_ID;
        } else if (service == ForeignReflectionLibraryDispatch.class) {
            return FOREIGN_REFLECTION_LIBRARY_DISPATCH_ID;
        } else if (service == ForeignSeekableByteChannel.class) {
            return FOREIGN_SEEKABLE_BYTE_CHANNEL_ID;
        } else if (service == ForeignSourceDispatch.class) {
            return FOREIGN_SOURCE_DISPATCH_ID;
        } else if (service == ForeignSourcePredicate.class) {
            return FOREIGN_SOURCE_PREDICATE_ID;
        } else if (service == ForeignSourceSectionDispatch.class) {
            return FOREIGN_SOURCE_SECTION_DISPATCH_ID;
        } else if (service == ForeignStringPredicate.class) {
            return FOREIGN_STRING_PREDICATE_ID;
        } else if (service == ProcessReflectionLibrarySupport.class) {
            return PROCESS_REFLECTION_LIBRARY_SUPPORT_ID;
        } else {
            // Any class not listed, null included, is rejected here rather than mapped to some
            // default id.
            throw new IllegalArgumentException(String.format("Unsupported service `%s`.", service));
        }
    }

    /**
     * The dispatch handlers of a process isolate, indexed by service id: the isolate routes each
     * message, by the service id in the high 16 bits of its header, to that service's dispatch.
     */
    static DispatchHandler[] createDispatchHandlers() {
        // Length 36: one slot for each id from 0 to PROCESS_REFLECTION_LIBRARY_SUPPORT_ID.
        DispatchHandler[] handlers = new DispatchHandler[PROCESS_REFLECTION_LIBRARY_SUPPORT_ID + 1];
        // Every slot first gets unknownService, so no index is left null. A message for an id
        // without a registered dispatch then fails with its id rather than with a
        // NullPointerException. The cast gives the method reference a functional target type,
        // which selects the Object[] overload of Arrays.fill.
        Arrays.fill(handlers, (DispatchHandler) PolyglotIsolateForeignFactoryGen::unknownService);
        // Only this id is given its generated dispatch here; messages for every other id reach
        // unknownService.
        handlers[FOREIGN_STRING_PREDICATE_ID] = ForeignStringPredicateGen::dispatch;
        return handlers;
    }

    /**
     * Has the DispatchHandler shape but never returns. The unsigned shift takes the service id
     * from the top 16 bits of entryPoint; for example, 0x00230005 >>> 16 gives 0x23, which is 35.
     */
    private static BinaryOutput unknownService(int entryPoint, ProcessIsolate isolate, BinaryInput binaryInput) {
        throw new IllegalArgumentException("Unknown service id " + (entryPoint >>> 16));
    }
}

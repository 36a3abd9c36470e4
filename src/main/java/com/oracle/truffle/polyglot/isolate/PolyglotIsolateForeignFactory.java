package com.oracle.truffle.polyglot.isolate;

import org.graalvm.nativebridge.GenerateHotSpotToNativeFactory;
import org.graalvm.nativebridge.GenerateNativeToNativeFactory;
import org.graalvm.nativebridge.GenerateProcessToProcessFactory;

/**
 * Holder class for the annotations that generate the foreign factories of the polyglot isolate
 * bridges.
 */
@GenerateHotSpotToNativeFactory(marshallers = PolyglotMarshallerConfig.class,
                initialService = ForeignPolyglotIsolateServices.class,
                include = PolyglotIsolateGuestFeatureEnabled.class,
                isolateHandler = PolyglotNativeIsolateHandler.class)
@GenerateNativeToNativeFactory(marshallers = PolyglotMarshallerConfig.class,
                initialService = ForeignPolyglotIsolateServices.class,
                include = PolyglotIsolateGuestFeatureEnabled.class,
                isolateHandler = PolyglotNativeIsolateHandler.class)
@GenerateProcessToProcessFactory(marshallers = PolyglotMarshallerConfig.class,
                initialService = ForeignPolyglotIsolateServices.class,
                services = {
                                ForeignContextDispatch.class,
                                ForeignDirectoryStream.class,
                                ForeignDirectoryStreamFilter.class,
                                ForeignEngineDispatch.class,
                                ForeignExecutionEventConsumer.class,
                                ForeignExecutionEventDispatch.class,
                                ForeignExecutionListenerDispatch.class,
                                ForeignFileSystem.class,
                                ForeignHostLanguageService.class,
                                ForeignInputStream.class,
                                ForeignInstrumentDispatch.class,
                                ForeignIsolateSourceCache.class,
                                ForeignLanguageDispatch.class,
                                ForeignLogHandler.class,
                                ForeignMessageEndpoint.class,
                                ForeignMessageTransport.class,
                                ForeignOptionConverter.class,
                                ForeignOptionDescriptorIterator.class,
                                ForeignOptionDescriptors.class,
                                ForeignOptionValidator.class,
                                ForeignOutputStream.class,
                                ForeignPath.class,
                                ForeignPathIterator.class,
                                ForeignPolyglotHostService.class,
                                ForeignPolyglotHostServices.class,
                                ForeignPolyglotIsolateServices.class,
                                ForeignProcess.class,
                                ForeignProcessHandler.class,
                                ForeignReader.class,
                                ForeignReflectionLibraryDispatch.class,
                                ForeignSeekableByteChannel.class,
                                ForeignSourceDispatch.class,
                                ForeignSourcePredicate.class,
                                ForeignSourceSectionDispatch.class,
                                ForeignStringPredicate.class,
                                ProcessReflectionLibrarySupport.class
                })
final class PolyglotIsolateForeignFactory {
}

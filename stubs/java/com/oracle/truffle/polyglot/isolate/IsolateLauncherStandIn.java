package com.oracle.truffle.polyglot.isolate;

import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import org.graalvm.nativebridge.DispatchHandler;
import org.graalvm.nativebridge.Peer;
import org.graalvm.nativebridge.ProcessIsolate;
import org.graalvm.nativebridge.ProcessIsolateConfig;
import org.graalvm.nativebridge.ReferenceHandles;

/**
 * Stand-in for the polyglot isolate launcher, the process that runs the other side of a process
 * isolate, which can't be had here. It connects back to the initiating process and serves the
 * dispatch of PolyglotIsolateForeignFactoryGen until that process shuts the isolate down.
 * <p>
 * Arguments: {@code INITIATOR_ADDRESS REGEX [HANDLE STRING...]}. The first handle that this
 * process creates, 1, is a string predicate that matches a string against REGEX. With HANDLE, the
 * handle of a string predicate of the initiating process, it calls that predicate for each STRING
 * through ForeignStringPredicateGen once the initiating process has sent its first message, prints
 * the answers and exits.
 */
public final class IsolateLauncherStandIn {

    private IsolateLauncherStandIn() {
    }

    public static void main(String[] args) throws Exception {
        ReferenceHandles.create(Pattern.compile(args[1]).asMatchPredicate());
        CompletableFuture<ProcessIsolate> initiator = new CompletableFuture<>();
        DispatchHandler[] handlers = PolyglotIsolateForeignFactoryGen.createDispatchHandlers();
        for (int i = 0; i < handlers.length; i++) {
            DispatchHandler handler = handlers[i];
            // The isolate of the initiating process is known from its first message on.
            handlers[i] = (entryPoint, isolate, input) -> {
                initiator.complete(isolate);
                return handler.dispatch(entryPoint, isolate, input);
            };
        }
        Thread server = new Thread(() -> {
            try {
                ProcessIsolateConfig config = ProcessIsolateConfig.newTargetBuilder(Path.of(args[0])).build();
                ProcessIsolate.connectProcessIsolate(config, PolyglotMarshallerConfig.getInstance().lookupMarshaller(Throwable.class), handlers, (thread, handle) -> 0L);
            } catch (Exception e) {
                initiator.completeExceptionally(e);
            }
        });
        server.start();
        if (args.length > 2) {
            Predicate<String> predicate = ForeignStringPredicateGen.create(Peer.create(initiator.get(), Long.parseLong(args[2])));
            for (int i = 3; i < args.length; i++) {
                System.out.println(args[i] + ": " + predicate.test(args[i]));
            }
            System.exit(0);
        }
    }
}

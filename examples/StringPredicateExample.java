package com.oracle.truffle.polyglot.isolate;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.graalvm.nativebridge.Peer;
import org.graalvm.nativebridge.ProcessIsolate;
import org.graalvm.nativebridge.ProcessIsolateConfig;
import org.graalvm.nativebridge.ReferenceHandles;

/**
 * Spawns the isolate launcher stand-in and asks its predicate whether the first string is a word;
 * the stand-in then calls a string predicate of this process (is the string a palindrome?) for
 * each string given here, across the process isolate, and prints the answers.
 */
public class StringPredicateExample {

    public static void main(String[] args) throws Exception {
        Predicate<String> palindrome = (String s) -> new StringBuilder(s).reverse().toString().equals(s);
        long handle = ReferenceHandles.create(palindrome);
        Path address = ProcessIsolateConfig.createDefaultInitiatorSocketAddress(Files.createTempDirectory("isolate"));
        List<String> launcherArguments = new ArrayList<>(List.of("-cp", System.getProperty("java.class.path"), IsolateLauncherStandIn.class.getName(), address.toString(), "\\w+",
                        Long.toString(handle)));
        launcherArguments.addAll(List.of(args));
        Path java = Path.of(System.getProperty("java.home"), "bin", "java");
        ProcessIsolateConfig config = ProcessIsolateConfig.newInitiatorBuilder(java, address).launcherArguments(launcherArguments).build();
        ProcessIsolate isolate = ProcessIsolate.spawnProcessIsolate(config, PolyglotMarshallerConfig.getInstance().lookupMarshaller(Throwable.class),
                        PolyglotIsolateForeignFactoryGen.createDispatchHandlers(), (thread, objectHandle) -> 0L);
        ForeignStringPredicate word = ForeignStringPredicateGen.create(Peer.create(isolate, 1));
        System.out.println("stand-in says '" + args[0] + "' is a word: " + word.test(args[0]));
        ProcessHandle.of(isolate.getIsolateId()).ifPresent((ProcessHandle launcher) -> launcher.onExit().join());
    }
}

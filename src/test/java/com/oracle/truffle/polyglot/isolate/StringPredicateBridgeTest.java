/*
 * Tests the generated bridge for ForeignStringPredicate across a process isolate. spawn starts a
 * second JVM running IsolateLauncherStandIn with a socket address and a regex, and calls go to the
 * predicate there through a peer for handle 1. The first test checks answers, an exception thrown
 * in that process, and cancellation once the launcher process is killed. The second checks that
 * the generated create accepts a process peer, and that it and GuestHostLanguage reject an HSPeer
 * and a NativePeer.
 */
package com.oracle.truffle.polyglot.isolate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CancellationException;

import org.graalvm.jniutils.JNI;
import org.graalvm.nativebridge.HSPeer;
import org.graalvm.nativebridge.IsolateDeathException;
import org.graalvm.nativebridge.NativePeer;
import org.graalvm.nativebridge.Peer;
import org.graalvm.nativebridge.ProcessIsolate;
import org.graalvm.nativebridge.ProcessIsolateConfig;
import org.junit.jupiter.api.Test;

class StringPredicateBridgeTest {

    /**
     * Spawns the launcher stand-in, whose predicate under handle 1 matches strings against regex.
     */
    static ProcessIsolate spawn(String regex) throws Exception {
        // Each spawn gets its own temporary directory, so each isolate has its own socket address.
        Path address = ProcessIsolateConfig.createDefaultInitiatorSocketAddress(Files.createTempDirectory("isolate"));
        Path java = Path.of(System.getProperty("java.home"), "bin", "java");
        // The launcher runs on the java binary and class path of this test, with the socket
        // address and regex as its arguments.
        ProcessIsolateConfig config = ProcessIsolateConfig.newInitiatorBuilder(java, address).launcherArguments(
                        List.of("-cp", System.getProperty("java.class.path"), IsolateLauncherStandIn.class.getName(), address.toString(), regex)).build();
        // Throwables cross the process boundary with the polyglot marshaller, and the last lambda
        // answers 0 for every thread and handle.
        return ProcessIsolate.spawnProcessIsolate(config, PolyglotMarshallerConfig.getInstance().lookupMarshaller(Throwable.class),
                        PolyglotIsolateForeignFactoryGen.createDispatchHandlers(), (thread, handle) -> 0L);
    }

    @Test
    void predicateOfTheOtherProcessAnswersAndThrows() throws Exception {
        ProcessIsolate isolate = spawn("c.*");
        ForeignStringPredicate predicate = ForeignStringPredicateGen.create(Peer.create(isolate, 1));
        // With regex c.*, "cat" matches and "dog" does not.
        assertTrue(predicate.test("cat"));
        assertFalse(predicate.test("dog"));
        // The stand-in's matcher throws for a null string; the exception arrives as itself.
        assertThrows(NullPointerException.class, () -> predicate.test(null));

        // The isolate id is the launcher's process id, so the test can kill it and wait for its
        // exit before the next call.
        ProcessHandle launcher = ProcessHandle.of(isolate.getIsolateId()).orElseThrow();
        launcher.destroyForcibly();
        launcher.onExit().join();
        // A call after the process has died is cancelled, with IsolateDeathException as the cause.
        CancellationException cancelled = assertThrows(CancellationException.class, () -> predicate.test("cat"));
        assertInstanceOf(IsolateDeathException.class, cancelled.getCause());
    }

    @Test
    void createRoutesEachKindOfPeer() throws Exception {
        ProcessIsolate isolate = spawn(".*");
        try {
            Peer processPeer = Peer.create(isolate, 1);
            // The returned predicate keeps the very peer it was created from.
            assertSame(processPeer, ForeignStringPredicateGen.create(processPeer).getPeer());
            // The guest's host language makes its host service through the same routing.
            new GuestHostLanguage(processPeer);
        } finally {
            // Shutting down in finally stops the launcher even when a check fails; the peers
            // tested below don't need it.
            isolate.shutdown();
        }

        Field unsafeField = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        sun.misc.Unsafe unsafe = (sun.misc.Unsafe) unsafeField.get(null);
        // An HSPeer only comes from JNI inside an image; this one has a JNI handle of zero.
        HSPeer hsPeer = (HSPeer) unsafe.allocateInstance(HSPeer.class);
        Object jniHandle = Proxy.newProxyInstance(JNI.JObject.class.getClassLoader(), new Class<?>[]{JNI.JObject.class}, (proxy, method, args) -> 0L);
        unsafe.putObject(hsPeer, unsafe.objectFieldOffset(HSPeer.class.getDeclaredField("handle")), jniHandle);
        IllegalArgumentException disabled = assertThrows(IllegalArgumentException.class, () -> ForeignStringPredicateGen.create(hsPeer));
        // Only the end of the message is checked for the reason the HSPeer is rejected.
        assertTrue(disabled.getMessage().endsWith("native to hotspot start points are disabled by the factory include attribute."), disabled.getMessage());

        Peer nativePeer = (Peer) unsafe.allocateInstance(NativePeer.class);
        IllegalArgumentException unsupported = assertThrows(IllegalArgumentException.class, () -> ForeignStringPredicateGen.create(nativePeer));
        // A NativePeer is rejected as unsupported, and the message quotes the peer's toString.
        assertEquals("Unsupported peer type `" + nativePeer + "`.", unsupported.getMessage());
        assertThrows(IllegalArgumentException.class, () -> new GuestHostLanguage(hsPeer));
    }
}

/*
 * Drives per-context resource limits from one Truffle instrument. A contexts listener creates,
 * resets and closes a SandboxContext for each context that sets any option of this instrument, and
 * a threads listener reports thread entry and exit. The statement and guest-root bindings,
 * attached lazily once some context needs them, and the stdout and stderr consumers each look up
 * the entered context and forward to its SandboxContext. All periodic and low-memory work runs on
 * one shared checker thread, created on first use. The low-memory trigger pauses every context
 * that uses it, measures each one and resumes them.
 */
package com.oracle.truffle.sandbox;

import com.oracle.truffle.api.TruffleContext;
import com.oracle.truffle.api.TruffleLogger;
import com.oracle.truffle.api.instrumentation.ContextsListener;
import com.oracle.truffle.api.instrumentation.EventBinding;
import com.oracle.truffle.api.instrumentation.EventContext;
import com.oracle.truffle.api.instrumentation.ExecutionEventListener;
import com.oracle.truffle.api.instrumentation.SourceSectionFilter;
import com.oracle.truffle.api.instrumentation.StandardTags.RootTag;
import com.oracle.truffle.api.instrumentation.StandardTags.StatementTag;
import com.oracle.truffle.api.instrumentation.ThreadsActivationListener;
import com.oracle.truffle.api.instrumentation.TruffleInstrument;
import com.oracle.truffle.api.frame.VirtualFrame;
import com.oracle.truffle.api.nodes.LanguageInfo;

import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryNotificationInfo;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicLong;

import javax.management.ListenerNotFoundException;
import javax.management.Notification;
import javax.management.NotificationEmitter;
import javax.management.NotificationListener;

import org.graalvm.nativeimage.ImageInfo;
import org.graalvm.options.OptionDescriptors;
import org.graalvm.options.OptionValues;

/**
 * The {@code sandbox} instrument: makes a SandboxContext for each context that sets sandbox
 * options, and reports to it the statements, guest frames, thread entries and output of that
 * context.
 */
final class SandboxInstrument extends TruffleInstrument {

    static final String ID = "sandbox";

    /**
     * Concurrent because callbacks for different contexts arrive on different threads. A context
     * without set options has no entry here, and every callback then ignores it.
     */
    private final Map<TruffleContext, SandboxContext> contexts = new ConcurrentHashMap<>();
    private Env env;
    private TruffleLogger logger;
    /**
     * checker, checkerThread, lowMemoryListener and both bindings are created lazily and guarded
     * by this.
     */
    private ScheduledExecutorService checker;
    private Thread checkerThread;
    private NotificationListener lowMemoryListener;
    /**
     * Numbers each low-memory run; the number is passed to the pause wrappers of that run.
     */
    private final AtomicLong lowMemoryTriggerRuns = new AtomicLong();
    private EventBinding<?> statementBinding;
    private EventBinding<?> rootBinding;

    @Override
    protected void onCreate(Env instrumentEnv) {
        this.env = instrumentEnv;
        this.logger = instrumentEnv.getLogger("");
        // The true argument also reports contexts that already existed when the listener was
        // attached.
        instrumentEnv.getInstrumenter().attachContextsListener(new ContextsListener() {
            @Override
            public void onContextCreated(TruffleContext truffleContext) {
                OptionValues options = env.getOptions(truffleContext);
                // Only a context that sets at least one sandbox option gets limits; all others are
                // never counted.
                if (options.hasSetOptions()) {
                    contexts.put(truffleContext, new SandboxContext(SandboxInstrument.this, truffleContext, options));
                }
            }

            @Override
            public void onContextClosed(TruffleContext truffleContext) {
                // Removed before close, so any later callback for this context finds nothing and
                // does nothing.
                SandboxContext context = contexts.remove(truffleContext);
                if (context != null) {
                    context.close();
                }
            }

            @Override
            public void onContextResetLimits(TruffleContext truffleContext) {
                SandboxContext context = contexts.get(truffleContext);
                if (context != null) {
                    context.resetLimits();
                }
            }

            @Override
            public void onLanguageContextCreated(TruffleContext truffleContext, LanguageInfo language) {
            }

            @Override
            public void onLanguageContextInitialized(TruffleContext truffleContext, LanguageInfo language) {
            }

            @Override
            public void onLanguageContextFinalized(TruffleContext truffleContext, LanguageInfo language) {
            }

            @Override
            public void onLanguageContextDisposed(TruffleContext truffleContext, LanguageInfo language) {
            }
        }, true);
        instrumentEnv.getInstrumenter().attachThreadsActivationListener(new ThreadsActivationListener() {
            @Override
            public void onEnterThread(TruffleContext truffleContext) {
                SandboxContext context = contexts.get(truffleContext);
                if (context != null) {
                    context.onEnterThread();
                }
            }

            @Override
            public void onLeaveThread(TruffleContext truffleContext) {
                SandboxContext context = contexts.get(truffleContext);
                if (context != null) {
                    context.onLeaveThread();
                }
            }
        });
        // Attached once for the whole engine. Each StreamCounter finds the entered context itself,
        // so writes outside a sandboxed context are not counted.
        instrumentEnv.getInstrumenter().attachOutConsumer(new StreamCounter(false));
        instrumentEnv.getInstrumenter().attachErrConsumer(new StreamCounter(true));
    }

    @Override
    protected void onDispose(Env instrumentEnv) {
        synchronized (this) {
            // Set only once installLowMemoryTrigger has run; a ListenerNotFoundException is turned
            // into an unchecked exception.
            if (lowMemoryListener != null) {
                try {
                    ((NotificationEmitter) ManagementFactory.getMemoryMXBean()).removeNotificationListener(lowMemoryListener);
                } catch (ListenerNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
            if (checker != null) {
                // shutdownNow interrupts a running check and drops queued ones. Joining then waits
                // until the thread has stopped, and an interrupt during that wait is restored on
                // the current thread.
                checker.shutdownNow();
                try {
                    checkerThread.join();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    @Override
    protected OptionDescriptors getContextOptionDescriptors() {
        return new SandboxContextOptionDescriptors();
    }

    /**
     * The system thread that runs the periodic checks of all sandboxed contexts; a system thread
     * of the engine, because computing a context's heap size needs one.
     */
    synchronized ScheduledExecutorService getChecker() {
        // Created on first use by any context and shared by all of them. The daemon flag keeps
        // this thread from holding the JVM open.
        if (checker == null) {
            checker = Executors.newSingleThreadScheduledExecutor((Runnable r) -> {
                checkerThread = env.createSystemThread(r);
                checkerThread.setName("Sandbox Resource Checker");
                checkerThread.setDaemon(true);
                return checkerThread;
            });
        }
        return checker;
    }

    /**
     * Statements are counted only once a context asks for it; the binding counts internal
     * statements too, and each context leaves them out unless MaxStatementsIncludeInternal is set.
     */
    synchronized void enableStatementCounting() {
        if (statementBinding == null) {
            // One binding serves every context; events in contexts without sandbox state are
            // ignored through enteredContext.
            SourceSectionFilter filter = SourceSectionFilter.newBuilder().tagIs(StatementTag.class).includeInternal(true).build();
            statementBinding = env.getInstrumenter().attachExecutionEventListener(filter, new ExecutionEventListener() {
                @Override
                public void onEnter(EventContext eventContext, VirtualFrame frame) {
                    SandboxContext context = enteredContext();
                    if (context != null) {
                        context.onStatement(eventContext);
                    }
                }

                @Override
                public void onReturnValue(EventContext eventContext, VirtualFrame frame, Object result) {
                }

                @Override
                public void onReturnExceptional(EventContext eventContext, VirtualFrame frame, Throwable exception) {
                }
            });
        }
    }

    synchronized void enableStackFrameCounting() {
        if (rootBinding == null) {
            // Internal roots are excluded, so frames from internal sources never count toward
            // MaxStackFrames.
            SourceSectionFilter filter = SourceSectionFilter.newBuilder().tagIs(RootTag.class).includeInternal(false).build();
            rootBinding = env.getInstrumenter().attachExecutionEventListener(filter, new ExecutionEventListener() {
                @Override
                public void onEnter(EventContext eventContext, VirtualFrame frame) {
                    SandboxContext context = enteredContext();
                    if (context != null) {
                        context.onFrameEnter(eventContext);
                    }
                }

                @Override
                public void onReturnValue(EventContext eventContext, VirtualFrame frame, Object result) {
                    SandboxContext context = enteredContext();
                    if (context != null) {
                        context.onFrameExit();
                    }
                }

                @Override
                public void onReturnExceptional(EventContext eventContext, VirtualFrame frame, Throwable exception) {
                    // An exceptional exit decrements as well; otherwise an exception unwinding
                    // several frames would leave the depth too high.
                    onReturnValue(eventContext, frame, null);
                }
            });
        }
    }

    /**
     * Installs, once, the thresholds of the low-memory trigger on the heap memory pools: a factor of
     * each pool's maximum, or with reuse a threshold that is already set.
     */
    synchronized void installLowMemoryTrigger(double factor, boolean reuse) {
        // Installed once per instrument. The factor and reuse flag of the first context that asks
        // take effect, and later calls return here.
        if (lowMemoryListener != null) {
            return;
        }
        for (MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans()) {
            long max = pool.getUsage().getMax();
            // A pool whose maximum is undefined reports -1 and is skipped, since no factor of it
            // can be formed.
            if (pool.getType() != MemoryType.HEAP || max < 0) {
                continue;
            }
            // At least 1, because a threshold of 0 turns threshold checking off. For example, a
            // 1000MB pool with factor 0.7 gets a 700MB threshold.
            long threshold = Math.max(1, (long) (max * factor));
            // With reuse, a pool that already has a positive threshold keeps it; otherwise the
            // computed value replaces it.
            if (pool.isUsageThresholdSupported() && !(reuse && pool.getUsageThreshold() > 0)) {
                pool.setUsageThreshold(threshold);
            }
            if (pool.isCollectionUsageThresholdSupported() && !(reuse && pool.getCollectionUsageThreshold() > 0)) {
                pool.setCollectionUsageThreshold(threshold);
            }
        }
        lowMemoryListener = (Notification notification, Object handback) -> {
            if (MemoryNotificationInfo.MEMORY_THRESHOLD_EXCEEDED.equals(notification.getType()) || MemoryNotificationInfo.MEMORY_COLLECTION_THRESHOLD_EXCEEDED.equals(notification.getType())) {
                // Hands the run to the checker thread instead of doing it on the notification
                // thread, so checkRetainedBytes runs where the periodic checks run.
                getChecker().execute(this::runLowMemoryTrigger);
            }
        };
        ((NotificationEmitter) ManagementFactory.getMemoryMXBean()).addNotificationListener(lowMemoryListener, null, null);
    }

    /**
     * One run of the low-memory trigger: pauses every memory-limited context, computes the bytes
     * that each retains, cancels those over their limit and resumes them all.
     */
    void runLowMemoryTrigger() {
        // All pauses are requested before any wait, so the contexts stop together rather than one
        // after another. Each context is measured only once it has paused, and none resumes until
        // all have been measured.
        long triggerNumber = lowMemoryTriggerRuns.incrementAndGet();
        List<ContextPauseHandleWrapper> paused = new ArrayList<>();
        for (SandboxContext context : contexts.values()) {
            if (context.useLowMemoryTrigger) {
                paused.add(new ContextPauseHandleWrapper(this, context, context.getTruffleContext().pause()));
            }
        }
        for (ContextPauseHandleWrapper wrapper : paused) {
            wrapper.waitUntilPaused(triggerNumber);
            wrapper.getContext().checkRetainedBytes();
        }
        for (ContextPauseHandleWrapper wrapper : paused) {
            wrapper.resume(triggerNumber);
        }
    }

    private SandboxContext enteredContext() {
        // Null when no context is entered on this thread, or when the entered context has no
        // sandbox state.
        TruffleContext truffleContext = env.getEnteredContext();
        return truffleContext != null ? contexts.get(truffleContext) : null;
    }

    Env getEnv() {
        return env;
    }

    static void log(SandboxInstrument instrument, SandboxContext context, String message, Object... args) {
        // Formats the message with String.format and logs it at info level.
        instrument.logger.info(String.format(message, args));
    }

    /**
     * engine.InterpreterCallStackHeadRoom is honoured only in a native image.
     */
    static boolean isInterpreterCallStackHeadRoomSupported() {
        return ImageInfo.inImageCode();
    }

    /**
     * Counts the bytes that the guest code of the entered context writes to stdout or stderr.
     */
    private final class StreamCounter extends OutputStream {

        private final boolean error;

        StreamCounter(boolean error) {
            this.error = error;
        }

        @Override
        public void write(int b) {
            // Counted as one byte. The array argument is null because the counting path reads only
            // the length.
            write(null, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) {
            SandboxContext context = enteredContext();
            if (context != null) {
                // Only the length is counted; the bytes are neither stored nor passed on.
                context.onWritten(error, len);
            }
        }
    }
}

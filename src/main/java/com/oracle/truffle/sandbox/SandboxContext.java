/*
 * Enforces the sandbox resource limits of one Truffle context. The constructor reads the options,
 * asks the instrument to start the shared statement, frame and low-memory machinery it needs, and
 * schedules periodic CPU-time and allocation checks on the instrument's checker thread. The
 * instrument's callbacks then feed the counters here: thread entry and exit, statements, guest
 * frames and bytes written. Whichever limit is passed first closes the context as
 * resource-exhausted through cancel. close stops the scheduled checks and, when TraceLimits is
 * set, logs the highest values seen.
 */
package com.oracle.truffle.sandbox;

import com.oracle.truffle.api.TruffleContext;
import com.oracle.truffle.api.instrumentation.EventContext;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.source.SourceSection;

import java.lang.management.ManagementFactory;
import java.time.Duration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.graalvm.options.OptionKey;
import org.graalvm.options.OptionType;
import org.graalvm.options.OptionValues;

/**
 * The sandbox options of one context, and that context's state; one instance per sandboxed
 * context.
 */
final class SandboxContext {

    /**
     * A time value is a positive integer followed by one unit with no space, for example "250ms"
     * or "2h". matches() requires the pattern to cover the whole string.
     */
    private static final Pattern TIME = Pattern.compile("(\\d+)(ms|s|m|h|d)");
    /**
     * Matched against the upper-cased value, so "10mb" is accepted as 10MB.
     */
    private static final Pattern SIZE = Pattern.compile("(\\d+)(B|KB|MB|GB)");
    private static final Duration MAX_INTERVAL = Duration.ofHours(1);

    private static final OptionType<Duration> TIME_TYPE = new OptionType<>("time", SandboxContext::parseTime);
    /**
     * Same parsing as TIME_TYPE plus a cap: "1h" and "60m" are accepted, while "61m" is rejected.
     */
    private static final OptionType<Duration> INTERVAL_TYPE = new OptionType<>("time", SandboxContext::parseTime, (Duration d) -> {
        if (d.compareTo(MAX_INTERVAL) > 0) {
            throw new IllegalArgumentException("Invalid time interval '" + d + "'. Maximum interval is 1h.");
        }
    });

    static final OptionKey<Boolean> AllocatedBytesCheckEnabled = new OptionKey<>(true);
    static final OptionKey<Double> AllocatedBytesCheckFactor = new OptionKey<>(1.0, factorType());
    static final OptionKey<Duration> AllocatedBytesCheckInterval = new OptionKey<>(Duration.ofMillis(10), INTERVAL_TYPE);
    /**
     * A null default means the limit is off until the option is set.
     */
    static final OptionKey<Integer> MaxASTDepth = new OptionKey<>(null, positiveType("[1, inf)", Integer::valueOf));
    static final OptionKey<Duration> MaxCPUTime = new OptionKey<>(null, TIME_TYPE);
    static final OptionKey<Duration> MaxCPUTimeCheckInterval = new OptionKey<>(Duration.ofMillis(10), INTERVAL_TYPE);
    /**
     * sizeType(0) allows a stream limit of 0 B, under which the first non-empty write cancels.
     * MaxHeapMemory uses sizeType(1), so it is at least one byte.
     */
    static final OptionKey<Long> MaxErrorStreamSize = new OptionKey<>(null, sizeType(0));
    static final OptionKey<Long> MaxHeapMemory = new OptionKey<>(null, sizeType(1));
    static final OptionKey<Long> MaxOutputStreamSize = new OptionKey<>(null, sizeType(0));
    static final OptionKey<Integer> MaxStackFrames = new OptionKey<>(null, positiveType("[1, inf)", Integer::valueOf));
    static final OptionKey<Long> MaxStatements = new OptionKey<>(null, positiveType("[1, inf)", Long::valueOf));
    static final OptionKey<Boolean> MaxStatementsIncludeInternal = new OptionKey<>(false);
    static final OptionKey<Integer> MaxThreads = new OptionKey<>(null, positiveType("[1, inf)", Integer::valueOf));
    static final OptionKey<Double> RetainedBytesCheckFactor = new OptionKey<>(0.7, factorType());
    static final OptionKey<Duration> RetainedBytesCheckInterval = new OptionKey<>(Duration.ofMillis(10), INTERVAL_TYPE);
    static final OptionKey<Boolean> ReuseLowMemoryTriggerThreshold = new OptionKey<>(false);
    static final OptionKey<Boolean> TraceLimits = new OptionKey<>(false);
    static final OptionKey<Boolean> UseLowMemoryTrigger = new OptionKey<>(true);

    /**
     * The com.sun.management subtype gives per-thread CPU time and allocated bytes, which the
     * thread bookkeeping below records.
     */
    private static final com.sun.management.ThreadMXBean THREADS = (com.sun.management.ThreadMXBean) ManagementFactory.getThreadMXBean();

    private final SandboxInstrument instrument;
    private final TruffleContext truffleContext;
    private final Duration maxCPUTime;
    private final Long maxStatements;
    private final boolean statementsIncludeInternal;
    private final Integer maxStackFrames;
    private final Integer maxThreads;
    private final Long maxOutputStreamSize;
    private final Long maxErrorStreamSize;
    /**
     * Package visible; the instrument reads useLowMemoryTrigger to pick which contexts a
     * low-memory run pauses.
     */
    final Long maxHeapMemory;
    final boolean useLowMemoryTrigger;
    private final boolean traceLimits;

    private final AtomicLong statements = new AtomicLong();
    /**
     * Per-thread depth of guest root frames. It is held in a one-element array so it can be
     * changed in place without replacing the thread-local value.
     */
    private final ThreadLocal<int[]> stackFrames = ThreadLocal.withInitial(() -> new int[1]);
    /**
     * Highest frame depth seen on any thread, kept only for the TraceLimits log.
     */
    private volatile int tracedStackFrames;
    private final AtomicLong outputBytes = new AtomicLong();
    private final AtomicLong errorBytes = new AtomicLong();
    /**
     * Set before every close that this class starts. checkRetainedBytes returns early once it is
     * set, and it is also handed to the heap size computation.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean();

    /**
     * Each thread that has entered the context, with its nesting depth and its CPU time and
     * allocated bytes at its first entry; a thread's CPU time and allocations while entered count
     * for this context.
     */
    private final Map<Thread, long[]> enteredThreads = new HashMap<>();
    /**
     * CPU time and allocated bytes of threads that have fully left the context, added when a
     * thread's nesting depth drops to zero. Guarded by this, like enteredThreads.
     */
    private long cpuTimeOfLeftThreads;
    private long allocatedBytesOfLeftThreads;
    /**
     * Highest number of threads entered at once, for the TraceLimits log.
     */
    private int tracedThreads;
    /**
     * Used only by checkAllocatedBytes, which runs on the single checker thread, so these two
     * fields take no lock.
     */
    private long allocatedBytesAtLastCheck;
    private long lastRetainedBytesCheck;
    /**
     * Stays -1 until a retained-size computation finishes; close logs "not computed" in that case.
     */
    private volatile long tracedRetainedBytes = -1;
    /**
     * Slot 0 holds the CPU-time check and slot 1 the allocation check. Either stays null when its
     * limit is off, and close cancels those that are set.
     */
    private final ScheduledFuture<?>[] checks = new ScheduledFuture<?>[2];

    SandboxContext(SandboxInstrument instrument, TruffleContext truffleContext, OptionValues options) {
        this.instrument = instrument;
        this.truffleContext = truffleContext;
        this.maxCPUTime = options.get(MaxCPUTime);
        this.maxStatements = options.get(MaxStatements);
        this.statementsIncludeInternal = options.get(MaxStatementsIncludeInternal);
        this.maxStackFrames = options.get(MaxStackFrames);
        this.maxThreads = options.get(MaxThreads);
        this.maxOutputStreamSize = options.get(MaxOutputStreamSize);
        this.maxErrorStreamSize = options.get(MaxErrorStreamSize);
        this.maxHeapMemory = options.get(MaxHeapMemory);
        // Without a heap limit the trigger has nothing to compare against, so it is off whenever
        // MaxHeapMemory is unset, whatever UseLowMemoryTrigger says.
        this.useLowMemoryTrigger = maxHeapMemory != null && options.get(UseLowMemoryTrigger);
        this.traceLimits = options.get(TraceLimits);
        // TraceLimits alone also turns counting on, so the values traced in close are filled in
        // even when no limit is set.
        if (maxStatements != null || traceLimits) {
            instrument.enableStatementCounting();
        }
        if (maxStackFrames != null || traceLimits) {
            instrument.enableStackFrameCounting();
        }
        if (useLowMemoryTrigger) {
            instrument.installLowMemoryTrigger(options.get(RetainedBytesCheckFactor), options.get(ReuseLowMemoryTriggerThreshold));
        }
        if (maxCPUTime != null) {
            long interval = options.get(MaxCPUTimeCheckInterval).toNanos();
            // The first check runs one interval after creation and then once every interval. The
            // checker thread is shared by all sandboxed contexts.
            checks[0] = instrument.getChecker().scheduleAtFixedRate(this::checkCPUTime, interval, interval, TimeUnit.NANOSECONDS);
        }
        if (maxHeapMemory != null && options.get(AllocatedBytesCheckEnabled)) {
            long interval = options.get(AllocatedBytesCheckInterval).toNanos();
            // Computed once here. A factor of 1.0 with MaxHeapMemory of 100MB allows 104857600
            // bytes of allocation between retained-size computations. A factor of 0.0 lets every
            // check compute it, subject to RetainedBytesCheckInterval.
            long allocatedBytesLimit = (long) (options.get(AllocatedBytesCheckFactor) * maxHeapMemory);
            long retainedBytesInterval = options.get(RetainedBytesCheckInterval).toNanos();
            checks[1] = instrument.getChecker().scheduleAtFixedRate(() -> checkAllocatedBytes(allocatedBytesLimit, retainedBytesInterval), interval, interval, TimeUnit.NANOSECONDS);
        }
    }

    TruffleContext getTruffleContext() {
        return truffleContext;
    }

    void onEnterThread() {
        boolean tooManyThreads;
        Thread thread = Thread.currentThread();
        synchronized (this) {
            long[] entry = enteredThreads.get(thread);
            if (entry == null) {
                // Entry layout: nesting depth, CPU time at first entry, allocated bytes at first
                // entry. A nested re-entry by the same thread only raises the depth.
                entry = new long[]{0, THREADS.getCurrentThreadCpuTime(), THREADS.getCurrentThreadAllocatedBytes()};
                enteredThreads.put(thread, entry);
                tracedThreads = Math.max(tracedThreads, enteredThreads.size());
            }
            entry[0]++;
            // Counts distinct threads, not entries. With MaxThreads 2, a third distinct thread
            // makes the size 3 and cancels, while one thread entering three times does not.
            tooManyThreads = maxThreads != null && enteredThreads.size() > maxThreads;
        }
        if (tooManyThreads) {
            // Called after the synchronized block, so the lock is not held while the context is
            // closed; the close may throw on this entered thread.
            cancel(null, "Maximum number of threads %d exceeded.", maxThreads);
        }
    }

    synchronized void onLeaveThread() {
        Thread thread = Thread.currentThread();
        long[] entry = enteredThreads.get(thread);
        // A leave with no recorded entry is ignored. Only a thread's last leave moves its CPU time
        // and allocations into the left-thread totals, measured on the leaving thread itself.
        if (entry != null && --entry[0] == 0) {
            enteredThreads.remove(thread);
            cpuTimeOfLeftThreads += THREADS.getCurrentThreadCpuTime() - entry[1];
            allocatedBytesOfLeftThreads += THREADS.getCurrentThreadAllocatedBytes() - entry[2];
        }
    }

    synchronized long getCPUTime() {
        long time = cpuTimeOfLeftThreads;
        for (Map.Entry<Thread, long[]> e : enteredThreads.entrySet()) {
            // getThreadCpuTime returns -1 for a thread that is no longer alive or when CPU time
            // measurement is off. Such a negative difference is clamped to 0 rather than
            // subtracted.
            time += Math.max(0, THREADS.getThreadCpuTime(e.getKey().threadId()) - e.getValue()[1]);
        }
        return time;
    }

    synchronized long getAllocatedBytes() {
        long bytes = allocatedBytesOfLeftThreads;
        for (Map.Entry<Thread, long[]> e : enteredThreads.entrySet()) {
            // Clamped as in getCPUTime: -1 for a dead thread or for disabled measurement yields 0.
            bytes += Math.max(0, THREADS.getThreadAllocatedBytes(e.getKey().threadId()) - e.getValue()[2]);
        }
        return bytes;
    }

    /**
     * Context.resetLimits: the CPU time, statements and stream bytes used so far count no more.
     */
    synchronized void resetLimits() {
        cpuTimeOfLeftThreads = 0;
        for (Map.Entry<Thread, long[]> e : enteredThreads.entrySet()) {
            // Moves each entered thread's CPU baseline to now instead of removing the thread, so
            // only its later CPU time counts. Allocated bytes, thread counts and frame depths are
            // not reset.
            e.getValue()[1] = THREADS.getThreadCpuTime(e.getKey().threadId());
        }
        statements.set(0);
        outputBytes.set(0);
        errorBytes.set(0);
    }

    void onStatement(EventContext eventContext) {
        SourceSection section = eventContext.getInstrumentedSourceSection();
        // A statement without a source section is counted.
        if (!statementsIncludeInternal && section != null && section.getSource().isInternal()) {
            return;
        }
        long count = statements.incrementAndGet();
        // With MaxStatements 1000, statement 1001 cancels.
        if (maxStatements != null && count > maxStatements) {
            cancel(eventContext.getInstrumentedNode(), "Maximum statement limit of %d exceeded. Statements executed %d.", maxStatements, count);
        }
    }

    void onFrameEnter(EventContext eventContext) {
        // Depth is per thread, so two threads each 50 frames deep count 50 each against
        // MaxStackFrames, not 100.
        int frames = ++stackFrames.get()[0];
        if (frames > tracedStackFrames) {
            tracedStackFrames = frames;
        }
        if (maxStackFrames != null && frames > maxStackFrames) {
            cancel(eventContext.getInstrumentedNode(), "Maximum frame limit of %d exceeded. Frames on stack: %d.", maxStackFrames, frames);
        }
    }

    void onFrameExit() {
        // Called for normal and exceptional returns alike, which keeps the depth balanced with
        // onFrameEnter.
        stackFrames.get()[0]--;
    }

    void onWritten(boolean error, int length) {
        // Output and error bytes are counted separately. With MaxOutputStreamSize 10, writes of 6
        // and then 5 bytes reach 11, and the second write cancels.
        long written = (error ? errorBytes : outputBytes).addAndGet(length);
        Long limit = error ? maxErrorStreamSize : maxOutputStreamSize;
        if (limit != null && written > limit) {
            cancel(null, "Maximum %s stream size of %dB exceeded. Bytes written %d.", error ? "error" : "output", limit, written);
        }
    }

    private void checkCPUTime() {
        long time = getCPUTime();
        // Runs on the checker thread. The total includes threads still entered, through their CPU
        // time since first entry.
        if (time > maxCPUTime.toNanos()) {
            cancel(null, "Maximum CPU time limit of %dms exceeded. CPU time executed %dms.", maxCPUTime.toMillis(), TimeUnit.NANOSECONDS.toMillis(time));
        }
    }

    /**
     * Once the bytes allocated since the last computation reach the limit, and not within the
     * minimum interval of the last computation, computes the bytes retained by the context.
     */
    private void checkAllocatedBytes(long allocatedBytesLimit, long retainedBytesInterval) {
        long allocated = getAllocatedBytes();
        long now = System.nanoTime();
        // Both conditions must hold. The allocation baseline moves only when a computation runs,
        // so allocations made while the interval blocks keep counting toward the next check. For
        // example, with a 100MB limit, 150MB allocated 5ms after a computation with a 10ms
        // interval waits until the interval has passed.
        if (allocated - allocatedBytesAtLastCheck >= allocatedBytesLimit && now - lastRetainedBytesCheck >= retainedBytesInterval) {
            allocatedBytesAtLastCheck = allocated;
            lastRetainedBytesCheck = now;
            checkRetainedBytes();
        }
    }

    /**
     * Computes the bytes retained by the context and cancels it when they exceed MaxHeapMemory.
     */
    void checkRetainedBytes() {
        // Also called by the instrument's low-memory trigger; a closed or already cancelled
        // context is skipped.
        if (truffleContext.isClosed() || cancelled.get()) {
            return;
        }
        long retained;
        try {
            // The maxHeapMemory + 1 bound lets the computation stop once the limit is passed. The
            // cancelled flag lets it stop early if the context is cancelled in the meantime.
            retained = instrument.getEnv().calculateContextHeapSize(truffleContext, maxHeapMemory + 1, cancelled);
        } catch (UnsupportedOperationException e) {
            // A limit that can't be checked stops the context rather than let it grow unchecked.
            cancelled.set(true);
            truffleContext.closeCancelled(null, String.format("Maximum heap memory limit of %dB can't be enforced: %s", maxHeapMemory, e.getMessage()));
            return;
        }
        // Keeps the highest value seen, for the TraceLimits log.
        tracedRetainedBytes = Math.max(tracedRetainedBytes, retained);
        if (retained > maxHeapMemory) {
            cancel(null, "Maximum heap memory limit of %dB exceeded. Retained bytes %d.", maxHeapMemory, retained);
        }
    }

    /**
     * Cancels the context as resource-exhausted. On a thread that has entered it this throws.
     */
    private void cancel(Node location, String message, Object... args) {
        // The flag is set before the close, so the retained-size check and any heap computation
        // still running see it.
        cancelled.set(true);
        truffleContext.closeResourceExhausted(location, String.format(message, args));
    }

    void close() {
        for (ScheduledFuture<?> check : checks) {
            if (check != null) {
                // Passing false lets a check that is already running finish rather than be
                // interrupted.
                check.cancel(false);
            }
        }
        if (traceLimits) {
            // Reports the values as they stand at close, including the CPU time of threads that
            // are still entered.
            SandboxInstrument.log(instrument, this, "Traced limits: MaxCPUTime=%dms, MaxStatements=%d, MaxStackFrames=%d, MaxThreads=%d, MaxOutputStreamSize=%dB, MaxErrorStreamSize=%dB, MaxHeapMemory=%s",
                            TimeUnit.NANOSECONDS.toMillis(getCPUTime()), statements.get(), tracedStackFrames, tracedThreads, outputBytes.get(), errorBytes.get(),
                            tracedRetainedBytes < 0 ? "not computed" : tracedRetainedBytes + "B");
        }
    }

    private static Duration parseTime(String value) {
        Matcher m = TIME.matcher(value);
        // A non-matching value gives 0 and fails below, so group(2) is read only after a match;
        // "0ms" is rejected as well.
        long amount = m.matches() ? Long.parseLong(m.group(1)) : 0;
        if (amount < 1) {
            throw new IllegalArgumentException("Invalid time '" + value + "'. Expected a value in the format [1, inf)ms|s|m|h|d, for example '100ms'.");
        }
        switch (m.group(2)) {
            case "ms":
                return Duration.ofMillis(amount);
            case "s":
                return Duration.ofSeconds(amount);
            case "m":
                return Duration.ofMinutes(amount);
            case "h":
                return Duration.ofHours(amount);
            default:
                return Duration.ofDays(amount);
        }
    }

    private static OptionType<Long> sizeType(long min) {
        // For example, min 0 gives the usage text "[0, inf)B|KB|MB|GB".
        String usage = "[" + min + ", inf)B|KB|MB|GB";
        return new OptionType<>("size", (String value) -> {
            Matcher m = SIZE.matcher(value.toUpperCase(Locale.ROOT));
            // A non-match gives -1, which is below any min, so it fails before group(2) is read.
            long amount = m.matches() ? Long.parseLong(m.group(1)) : -1;
            if (amount < min) {
                throw new IllegalArgumentException("Invalid size '" + value + "'. Expected a value in the format " + usage + ", for example '10MB'.");
            }
            // The unit's position in "B KBMBGB" is 0, 2, 4 or 6. Multiplied by 10 and halved, that
            // gives a shift of 0, 10, 20 or 30, so "10MB" becomes 10 << 20 = 10485760.
            int shift = 10 * "B KBMBGB".indexOf(m.group(2)) / 2;
            return amount << shift;
        });
    }

    private static <T extends Number> OptionType<T> positiveType(String usage, Function<String, T> parse) {
        return new OptionType<>("number", (String value) -> {
            T number;
            try {
                number = parse.apply(value);
            } catch (NumberFormatException e) {
                number = null;
            }
            // Unparseable text and anything below 1, such as "0" or "-5", are rejected.
            if (number == null || number.longValue() < 1) {
                throw new IllegalArgumentException("Invalid value '" + value + "'. Expected a number in the range " + usage + ".");
            }
            return number;
        });
    }

    private static OptionType<Double> factorType() {
        return new OptionType<>("factor", (String value) -> {
            double factor;
            try {
                factor = Double.parseDouble(value);
            } catch (NumberFormatException e) {
                factor = -1;
            }
            // The negated comparison also rejects NaN, which parses without error. Infinity is
            // rejected separately, and 0.0 is allowed.
            if (!(factor >= 0.0) || Double.isInfinite(factor)) {
                throw new IllegalArgumentException("Invalid factor '" + value + "'. Expected a number in the range [0.0, inf).");
            }
            return factor;
        });
    }
}

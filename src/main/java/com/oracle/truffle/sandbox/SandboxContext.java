package com.oracle.truffle.sandbox;

import com.oracle.truffle.api.TruffleContext;

import java.time.Duration;
import java.util.Locale;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.graalvm.options.OptionKey;
import org.graalvm.options.OptionType;

/**
 * The sandbox options of one context, and that context's state; one instance per sandboxed
 * context.
 */
final class SandboxContext {

    private static final Pattern TIME = Pattern.compile("(\\d+)(ms|s|m|h|d)");
    private static final Pattern SIZE = Pattern.compile("(\\d+)(B|KB|MB|GB)");
    private static final Duration MAX_INTERVAL = Duration.ofHours(1);

    private static final OptionType<Duration> TIME_TYPE = new OptionType<>("time", SandboxContext::parseTime);
    private static final OptionType<Duration> INTERVAL_TYPE = new OptionType<>("time", SandboxContext::parseTime, (Duration d) -> {
        if (d.compareTo(MAX_INTERVAL) > 0) {
            throw new IllegalArgumentException("Invalid time interval '" + d + "'. Maximum interval is 1h.");
        }
    });

    static final OptionKey<Boolean> AllocatedBytesCheckEnabled = new OptionKey<>(true);
    static final OptionKey<Double> AllocatedBytesCheckFactor = new OptionKey<>(1.0, factorType());
    static final OptionKey<Duration> AllocatedBytesCheckInterval = new OptionKey<>(Duration.ofMillis(10), INTERVAL_TYPE);
    static final OptionKey<Integer> MaxASTDepth = new OptionKey<>(null, positiveType("[1, inf)", Integer::valueOf));
    static final OptionKey<Duration> MaxCPUTime = new OptionKey<>(null, TIME_TYPE);
    static final OptionKey<Duration> MaxCPUTimeCheckInterval = new OptionKey<>(Duration.ofMillis(10), INTERVAL_TYPE);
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

    private final TruffleContext truffleContext;

    SandboxContext(TruffleContext truffleContext) {
        this.truffleContext = truffleContext;
    }

    TruffleContext getTruffleContext() {
        return truffleContext;
    }

    private static Duration parseTime(String value) {
        Matcher m = TIME.matcher(value);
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
        String usage = "[" + min + ", inf)B|KB|MB|GB";
        return new OptionType<>("size", (String value) -> {
            Matcher m = SIZE.matcher(value.toUpperCase(Locale.ROOT));
            long amount = m.matches() ? Long.parseLong(m.group(1)) : -1;
            if (amount < min) {
                throw new IllegalArgumentException("Invalid size '" + value + "'. Expected a value in the format " + usage + ", for example '10MB'.");
            }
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
            if (!(factor >= 0.0) || Double.isInfinite(factor)) {
                throw new IllegalArgumentException("Invalid factor '" + value + "'. Expected a number in the range [0.0, inf).");
            }
            return factor;
        });
    }
}

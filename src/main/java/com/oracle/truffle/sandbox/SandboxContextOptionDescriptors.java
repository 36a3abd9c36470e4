/*
 * Describes every sandbox option that SandboxContext declares. For each name it builds a
 * descriptor with help text, usage syntax, category and stability, and it maps the name to a
 * sandbox policy. get answers one lookup by name, iterator lists all eighteen, and
 * getSandboxPolicy checks its input through get in an assertion. Each descriptor's text appears
 * twice, once in a switch case and once in the list, so a change to an option must be made in both
 * places or lookups and listings will disagree.
 */
package com.oracle.truffle.sandbox;

import com.oracle.truffle.api.TruffleOptionDescriptors;
import com.oracle.truffle.api.dsl.GeneratedBy;

import java.util.Iterator;
import java.util.List;

import org.graalvm.options.OptionCategory;
import org.graalvm.options.OptionDescriptor;
import org.graalvm.options.OptionStability;
import org.graalvm.polyglot.SandboxPolicy;

/**
 * Each descriptor binds an OptionKey field of SandboxContext to its dotted name. The key supplies
 * the value type and default, which the help texts here only restate in prose.
 */
@GeneratedBy(SandboxContext.class)
final class SandboxContextOptionDescriptors implements TruffleOptionDescriptors {

    /**
     * Builds a fresh descriptor on every call instead of caching one, so repeated lookups of one
     * name give objects with the same content but separate identity.
     */
    @Override
    public OptionDescriptor get(String optionName) {
        // Matching is exact and case-sensitive on the full name, including the sandbox prefix, so
        // a bare name such as MaxCPUTime falls through to null.
        switch (optionName) {
            // @formatter:off
            case "sandbox.AllocatedBytesCheckEnabled":
                // The only INTERNAL option here. Being EXPERIMENTAL, it is refused unless
                // experimental options are allowed. Per its help text, switching it off stops the
                // allocated-bytes check that the next two options tune.
                return OptionDescriptor.newBuilder(SandboxContext.AllocatedBytesCheckEnabled, "sandbox.AllocatedBytesCheckEnabled").deprecated(false).help("Specifies whether checking of allocated bytes for an execution context is enabled. Is set to 'true' by default.").usageSyntax("true|false").category(OptionCategory.INTERNAL).stability(OptionStability.EXPERIMENTAL).build();
            case "sandbox.AllocatedBytesCheckFactor":
                // Worked example of the help text: with MaxHeapMemory at 100MB and the stated
                // default factor of 1.0, retained-heap computation starts once the context has
                // allocated 100MB. A factor of 0.5 starts it at 50MB. The syntax also accepts 0.0.
                return OptionDescriptor.newBuilder(SandboxContext.AllocatedBytesCheckFactor, "sandbox.AllocatedBytesCheckFactor").deprecated(false).help("Specifies a factor of MaxHeapMemory the allocation of which triggers retained heap memory computation. When allocated bytes for an execution context reach the specified factor, computation of bytes retained in the heap by the context is initiated. Is set to '1.0' by default.").usageSyntax("[0.0, inf)").category(OptionCategory.EXPERT).stability(OptionStability.EXPERIMENTAL).build();
            case "sandbox.AllocatedBytesCheckInterval":
                // Duration syntax takes a positive count and one unit from ms, s, m, h or d, such
                // as '10ms' or '2s'.
                return OptionDescriptor.newBuilder(SandboxContext.AllocatedBytesCheckInterval, "sandbox.AllocatedBytesCheckInterval").deprecated(false).help("Time interval to check allocated bytes for an execution context. Exceeding certain number of allocated bytes triggers computation of bytes retained in the heap by the context. Is set to '10ms' by default. Maximum interval is 1h.").usageSyntax("[1, inf)ms|s|m|h|d").category(OptionCategory.EXPERT).stability(OptionStability.STABLE).build();
            case "sandbox.MaxASTDepth":
                // A plain positive integer with no unit. SandboxAccessor hands this same key to
                // the runtime through getMaxASTDepthOption.
                return OptionDescriptor.newBuilder(SandboxContext.MaxASTDepth, "sandbox.MaxASTDepth").deprecated(false).help("Maximum AST depth of a function (default: no limit).").usageSyntax("[1, inf)").category(OptionCategory.USER).stability(OptionStability.STABLE).build();
            case "sandbox.MaxCPUTime":
                // USER category and, by the default branch of getSandboxPolicy, UNTRUSTED. How
                // often it is checked is set by the next option.
                return OptionDescriptor.newBuilder(SandboxContext.MaxCPUTime, "sandbox.MaxCPUTime").deprecated(false).help("Limits the total maximum CPU time that was spent running the application. No limit is set by default. Example value: '100ms'.").usageSyntax("[1, inf)ms|s|m|h|d").category(OptionCategory.USER).stability(OptionStability.STABLE).build();
            case "sandbox.MaxCPUTimeCheckInterval":
                // EXPERT companion to MaxCPUTime, with the same duration syntax and the same 1h
                // cap as the other check intervals here.
                return OptionDescriptor.newBuilder(SandboxContext.MaxCPUTimeCheckInterval, "sandbox.MaxCPUTimeCheckInterval").deprecated(false).help("Time interval to check the active CPU time for an execution context. Is set to '10ms' by default. Maximum interval is 1h.").usageSyntax("[1, inf)ms|s|m|h|d").category(OptionCategory.EXPERT).stability(OptionStability.STABLE).build();
            case "sandbox.MaxErrorStreamSize":
                // The size syntax starts at 0 here, unlike the 1 for MaxHeapMemory, so zero is an
                // accepted limit. Units are B, KB, MB or GB, such as '10MB'.
                return OptionDescriptor.newBuilder(SandboxContext.MaxErrorStreamSize, "sandbox.MaxErrorStreamSize").deprecated(false).help("Specifies the maximum size that the guest application can write to stderr. No limit is set by default. Example value: '10MB'.").usageSyntax("[0, inf)B|KB|MB|GB").category(OptionCategory.USER).stability(OptionStability.STABLE).build();
            case "sandbox.MaxHeapMemory":
                // The central memory limit. Per its help text, the allocated-bytes options, the
                // retained-bytes options and UseLowMemoryTrigger only take effect when this is
                // set. Contexts with it set are the ones the low-memory pass pauses.
                return OptionDescriptor.newBuilder(SandboxContext.MaxHeapMemory, "sandbox.MaxHeapMemory").deprecated(false).help("Specifies the maximum heap memory that can be retained by the application during its run. Includes only data retained by the guest application, runtime allocated data is not included. No limit is set by default and setting the related expert options has no effect. Example value: '100MB'.").usageSyntax("[1, inf)B|KB|MB|GB").category(OptionCategory.USER).stability(OptionStability.STABLE).build();
            case "sandbox.MaxOutputStreamSize":
                // Same rules as MaxErrorStreamSize but for stdout, set through a separate key.
                return OptionDescriptor.newBuilder(SandboxContext.MaxOutputStreamSize, "sandbox.MaxOutputStreamSize").deprecated(false).help("Specifies the maximum size that the guest application can write to stdout. No limit is set by default. Example value: '10MB'.").usageSyntax("[0, inf)B|KB|MB|GB").category(OptionCategory.USER).stability(OptionStability.STABLE).build();
            case "sandbox.MaxStackFrames":
                // A unit-less positive integer. It is USER category and is left UNTRUSTED by
                // getSandboxPolicy.
                return OptionDescriptor.newBuilder(SandboxContext.MaxStackFrames, "sandbox.MaxStackFrames").deprecated(false).help("Limits the maximum number of guest stack frames (default: no limit).").usageSyntax("[1, inf)").category(OptionCategory.USER).stability(OptionStability.STABLE).build();
            case "sandbox.MaxStatements":
                // Counts executed guest statements. MaxStatementsIncludeInternal decides whether
                // statements from internal sources add to that count.
                return OptionDescriptor.newBuilder(SandboxContext.MaxStatements, "sandbox.MaxStatements").deprecated(false).help("Limits the maximum number of guest language statements executed. The execution is cancelled with an resource exhausted error when it is exceeded.").usageSyntax("[1, inf)").category(OptionCategory.USER).stability(OptionStability.STABLE).build();
            case "sandbox.MaxStatementsIncludeInternal":
                // The only option given an empty usage syntax. It changes how MaxStatements counts
                // rather than setting a limit of its own.
                return OptionDescriptor.newBuilder(SandboxContext.MaxStatementsIncludeInternal, "sandbox.MaxStatementsIncludeInternal").deprecated(false).help("Configures whether to include internal sources in the max statements computation.").usageSyntax("").category(OptionCategory.EXPERT).stability(OptionStability.STABLE).build();
            case "sandbox.MaxThreads":
                // Bounds how many threads are inside one context at once, not how many it uses
                // over its lifetime.
                return OptionDescriptor.newBuilder(SandboxContext.MaxThreads, "sandbox.MaxThreads").deprecated(false).help("Limits the number of threads that can be entered by a context at the same point in time (default: no limit).").usageSyntax("[1, inf)").category(OptionCategory.USER).stability(OptionStability.STABLE).build();
            case "sandbox.RetainedBytesCheckFactor":
                // Worked example of the help text: with a 4GB host heap and the stated default of
                // 0.7, the pass starts once the whole VM's heap use exceeds about 2.8GB. The pass
                // pauses only contexts with MaxHeapMemory set, measures them, cancels those over
                // their limit, then resumes execution. The pause and resume logging in
                // ContextPauseHandleWrapper carries the same low-memory-trigger tag.
                return OptionDescriptor.newBuilder(SandboxContext.RetainedBytesCheckFactor, "sandbox.RetainedBytesCheckFactor").deprecated(false).help("Specifies a factor of total heap memory of the host VM the exceeding of which stops the world. When the total number of bytes allocated in the heap for the whole host VM exceeds the factor, the following process is initiated. Execution for all memory-limited execution contexts (ones with `sandbox.MaxHeapMemory` set) is paused. Retained bytes in the heap for each memory-limited context are computed. Contexts exceeding their limits are cancelled. The execution is resumed. Is set to '0.7' by default. Has no effect if 'UseLowMemoryTrigger' is 'false'.").usageSyntax("[0.0, inf)").category(OptionCategory.EXPERT).stability(OptionStability.EXPERIMENTAL).build();
            case "sandbox.RetainedBytesCheckInterval":
                // A lower bound between two computations for one context, not a polling period.
                // With 10ms, two requests 3ms apart lead to a single computation.
                return OptionDescriptor.newBuilder(SandboxContext.RetainedBytesCheckInterval, "sandbox.RetainedBytesCheckInterval").deprecated(false).help("Specifies the minimum time interval between two computations of retained bytes in the heap for a single execution context. Is set to '10ms' by default. Maximum value for the minimum interval is 1h.").usageSyntax("[1, inf)ms|s|m|h|d").category(OptionCategory.EXPERT).stability(OptionStability.STABLE).build();
            case "sandbox.ReuseLowMemoryTriggerThreshold":
                // Mapped to TRUSTED in getSandboxPolicy, so it may be set only under the most
                // permissive policy. When it is on, a usage or collection usage threshold that is
                // already set on a heap pool takes the place of RetainedBytesCheckFactor for that
                // pool and threshold type.
                return OptionDescriptor.newBuilder(SandboxContext.ReuseLowMemoryTriggerThreshold, "sandbox.ReuseLowMemoryTriggerThreshold").deprecated(false).help("Specifies whether an already set heap memory notification limit can be reused for the low memory trigger. When reusing is allowed and the usage threshold or the collection usage threshold of a heap memory pool has already been set, then the value of 'RetainedBytesCheckFactor' is ignored for that memory pool and threshold type and whatever threshold value has already been set is used. Is set to 'false' by default.").usageSyntax("true|false").category(OptionCategory.EXPERT).stability(OptionStability.EXPERIMENTAL).build();
            case "sandbox.TraceLimits":
                // The only option mapped to ISOLATED. It records peak resource use and logs a
                // summary at exit, while any limits given alongside it are still enforced.
                return OptionDescriptor.newBuilder(SandboxContext.TraceLimits, "sandbox.TraceLimits").deprecated(false).help("Records the maximum amount of resources used during execution, and reports a summary of resource limits to the log file upon application exit. Users may also provide limits to enforce while tracing. This flag can be used to estimate an application's optimal sandbox parameters, either by tracing the limits of a stress test or peak usage.").usageSyntax("true|false").category(OptionCategory.USER).stability(OptionStability.STABLE).build();
            case "sandbox.UseLowMemoryTrigger":
                // Master switch for the pass that RetainedBytesCheckFactor configures. Per that
                // option's help text, the factor has no effect when this is false. It shares
                // CONSTRAINED with AllocatedBytesCheckEnabled and RetainedBytesCheckFactor.
                return OptionDescriptor.newBuilder(SandboxContext.UseLowMemoryTrigger, "sandbox.UseLowMemoryTrigger").deprecated(false).help("Specifies whether stopping the world is enabled. When enabled, memory-limited execution contexts are paused when the total number of bytes allocated in the heap for the whole host VM exceeds the specified factor of total heap memory of the host VM. Is set to 'true' by default.").usageSyntax("true|false").category(OptionCategory.EXPERT).stability(OptionStability.STABLE).build();
            // @formatter:on
            default:
                // Unknown names yield null rather than an exception, and the assertion in
                // getSandboxPolicy depends on that.
                return null;
        }
    }

    /**
     * Returns the strictest sandbox policy under which each option may be set. 13 of the 18
     * options reach the default branch and get UNTRUSTED, the strictest level.
     */
    @Override
    public SandboxPolicy getSandboxPolicy(String optionName) {
        // Checked only when assertions are enabled. Without them, an unknown name silently gets
        // UNTRUSTED from the default branch. The check builds a whole descriptor just to test it
        // for null.
        assert get(optionName) != null : "Unknown option " + optionName;
        switch (optionName) {
            // @formatter:off
            case "sandbox.AllocatedBytesCheckEnabled":
            // These three memory-limit switches share CONSTRAINED, so none of them may be set
            // under ISOLATED or UNTRUSTED.
            case "sandbox.RetainedBytesCheckFactor":
            case "sandbox.UseLowMemoryTrigger":
                return SandboxPolicy.CONSTRAINED;
            // Allowed only under TRUSTED.
            case "sandbox.ReuseLowMemoryTriggerThreshold":
                return SandboxPolicy.TRUSTED;
            // Allowed up to ISOLATED but not under UNTRUSTED.
            case "sandbox.TraceLimits":
                return SandboxPolicy.ISOLATED;
            // @formatter:on
            default:
                // Every other listed option, including all the Max* limits, is allowed even under
                // UNTRUSTED. A new option that needs a looser mapping must get its own case above,
                // or it lands here.
                return SandboxPolicy.UNTRUSTED;
        }
    }

    /**
     * Lists the same eighteen descriptors as get, in alphabetical name order, as a new immutable
     * list on each call.
     */
    @Override
    public Iterator<OptionDescriptor> iterator() {
        // All descriptors are built eagerly on every call. Each entry's text must match its case
        // in get character for character, and the returned iterator cannot remove entries.
        return List.of(
                // @formatter:off
                OptionDescriptor.newBuilder(SandboxContext.AllocatedBytesCheckEnabled, "sandbox.AllocatedBytesCheckEnabled").deprecated(false).help("Specifies whether checking of allocated bytes for an execution context is enabled. Is set to 'true' by default.").usageSyntax("true|false").category(OptionCategory.INTERNAL).stability(OptionStability.EXPERIMENTAL).build(),
                OptionDescriptor.newBuilder(SandboxContext.AllocatedBytesCheckFactor, "sandbox.AllocatedBytesCheckFactor").deprecated(false).help("Specifies a factor of MaxHeapMemory the allocation of which triggers retained heap memory computation. When allocated bytes for an execution context reach the specified factor, computation of bytes retained in the heap by the context is initiated. Is set to '1.0' by default.").usageSyntax("[0.0, inf)").category(OptionCategory.EXPERT).stability(OptionStability.EXPERIMENTAL).build(),
                OptionDescriptor.newBuilder(SandboxContext.AllocatedBytesCheckInterval, "sandbox.AllocatedBytesCheckInterval").deprecated(false).help("Time interval to check allocated bytes for an execution context. Exceeding certain number of allocated bytes triggers computation of bytes retained in the heap by the context. Is set to '10ms' by default. Maximum interval is 1h.").usageSyntax("[1, inf)ms|s|m|h|d").category(OptionCategory.EXPERT).stability(OptionStability.STABLE).build(),
                OptionDescriptor.newBuilder(SandboxContext.MaxASTDepth, "sandbox.MaxASTDepth").deprecated(false).help("Maximum AST depth of a function (default: no limit).").usageSyntax("[1, inf)").category(OptionCategory.USER).stability(OptionStability.STABLE).build(),
                OptionDescriptor.newBuilder(SandboxContext.MaxCPUTime, "sandbox.MaxCPUTime").deprecated(false).help("Limits the total maximum CPU time that was spent running the application. No limit is set by default. Example value: '100ms'.").usageSyntax("[1, inf)ms|s|m|h|d").category(OptionCategory.USER).stability(OptionStability.STABLE).build(),
                OptionDescriptor.newBuilder(SandboxContext.MaxCPUTimeCheckInterval, "sandbox.MaxCPUTimeCheckInterval").deprecated(false).help("Time interval to check the active CPU time for an execution context. Is set to '10ms' by default. Maximum interval is 1h.").usageSyntax("[1, inf)ms|s|m|h|d").category(OptionCategory.EXPERT).stability(OptionStability.STABLE).build(),
                OptionDescriptor.newBuilder(SandboxContext.MaxErrorStreamSize, "sandbox.MaxErrorStreamSize").deprecated(false).help("Specifies the maximum size that the guest application can write to stderr. No limit is set by default. Example value: '10MB'.").usageSyntax("[0, inf)B|KB|MB|GB").category(OptionCategory.USER).stability(OptionStability.STABLE).build(),
                OptionDescriptor.newBuilder(SandboxContext.MaxHeapMemory, "sandbox.MaxHeapMemory").deprecated(false).help("Specifies the maximum heap memory that can be retained by the application during its run. Includes only data retained by the guest application, runtime allocated data is not included. No limit is set by default and setting the related expert options has no effect. Example value: '100MB'.").usageSyntax("[1, inf)B|KB|MB|GB").category(OptionCategory.USER).stability(OptionStability.STABLE).build(),
                OptionDescriptor.newBuilder(SandboxContext.MaxOutputStreamSize, "sandbox.MaxOutputStreamSize").deprecated(false).help("Specifies the maximum size that the guest application can write to stdout. No limit is set by default. Example value: '10MB'.").usageSyntax("[0, inf)B|KB|MB|GB").category(OptionCategory.USER).stability(OptionStability.STABLE).build(),
                OptionDescriptor.newBuilder(SandboxContext.MaxStackFrames, "sandbox.MaxStackFrames").deprecated(false).help("Limits the maximum number of guest stack frames (default: no limit).").usageSyntax("[1, inf)").category(OptionCategory.USER).stability(OptionStability.STABLE).build(),
                OptionDescriptor.newBuilder(SandboxContext.MaxStatements, "sandbox.MaxStatements").deprecated(false).help("Limits the maximum number of guest language statements executed. The execution is cancelled with an resource exhausted error when it is exceeded.").usageSyntax("[1, inf)").category(OptionCategory.USER).stability(OptionStability.STABLE).build(),
                OptionDescriptor.newBuilder(SandboxContext.MaxStatementsIncludeInternal, "sandbox.MaxStatementsIncludeInternal").deprecated(false).help("Configures whether to include internal sources in the max statements computation.").usageSyntax("").category(OptionCategory.EXPERT).stability(OptionStability.STABLE).build(),
                OptionDescriptor.newBuilder(SandboxContext.MaxThreads, "sandbox.MaxThreads").deprecated(false).help("Limits the number of threads that can be entered by a context at the same point in time (default: no limit).").usageSyntax("[1, inf)").category(OptionCategory.USER).stability(OptionStability.STABLE).build(),
                OptionDescriptor.newBuilder(SandboxContext.RetainedBytesCheckFactor, "sandbox.RetainedBytesCheckFactor").deprecated(false).help("Specifies a factor of total heap memory of the host VM the exceeding of which stops the world. When the total number of bytes allocated in the heap for the whole host VM exceeds the factor, the following process is initiated. Execution for all memory-limited execution contexts (ones with `sandbox.MaxHeapMemory` set) is paused. Retained bytes in the heap for each memory-limited context are computed. Contexts exceeding their limits are cancelled. The execution is resumed. Is set to '0.7' by default. Has no effect if 'UseLowMemoryTrigger' is 'false'.").usageSyntax("[0.0, inf)").category(OptionCategory.EXPERT).stability(OptionStability.EXPERIMENTAL).build(),
                OptionDescriptor.newBuilder(SandboxContext.RetainedBytesCheckInterval, "sandbox.RetainedBytesCheckInterval").deprecated(false).help("Specifies the minimum time interval between two computations of retained bytes in the heap for a single execution context. Is set to '10ms' by default. Maximum value for the minimum interval is 1h.").usageSyntax("[1, inf)ms|s|m|h|d").category(OptionCategory.EXPERT).stability(OptionStability.STABLE).build(),
                OptionDescriptor.newBuilder(SandboxContext.ReuseLowMemoryTriggerThreshold, "sandbox.ReuseLowMemoryTriggerThreshold").deprecated(false).help("Specifies whether an already set heap memory notification limit can be reused for the low memory trigger. When reusing is allowed and the usage threshold or the collection usage threshold of a heap memory pool has already been set, then the value of 'RetainedBytesCheckFactor' is ignored for that memory pool and threshold type and whatever threshold value has already been set is used. Is set to 'false' by default.").usageSyntax("true|false").category(OptionCategory.EXPERT).stability(OptionStability.EXPERIMENTAL).build(),
                OptionDescriptor.newBuilder(SandboxContext.TraceLimits, "sandbox.TraceLimits").deprecated(false).help("Records the maximum amount of resources used during execution, and reports a summary of resource limits to the log file upon application exit. Users may also provide limits to enforce while tracing. This flag can be used to estimate an application's optimal sandbox parameters, either by tracing the limits of a stress test or peak usage.").usageSyntax("true|false").category(OptionCategory.USER).stability(OptionStability.STABLE).build(),
                OptionDescriptor.newBuilder(SandboxContext.UseLowMemoryTrigger, "sandbox.UseLowMemoryTrigger").deprecated(false).help("Specifies whether stopping the world is enabled. When enabled, memory-limited execution contexts are paused when the total number of bytes allocated in the heap for the whole host VM exceeds the specified factor of total heap memory of the host VM. Is set to 'true' by default.").usageSyntax("true|false").category(OptionCategory.EXPERT).stability(OptionStability.STABLE).build()
                // @formatter:on
                ).iterator();
    }
}

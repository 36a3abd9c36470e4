import org.graalvm.polyglot.Context;
import org.graalvm.polyglot.PolyglotException;

/**
 * Runs a JavaScript snippet under the sandbox options given after it, as NAME=VALUE, and prints
 * its result or its error.
 */
public class SandboxRun {

    public static void main(String[] args) {
        Context.Builder builder = Context.newBuilder("js").allowExperimentalOptions(true);
        for (int i = 1; i < args.length; i++) {
            String[] option = args[i].split("=", 2);
            builder.option(option[0], option[1]);
        }
        try (Context context = builder.build()) {
            System.out.println("result: " + context.eval("js", args[0]));
        } catch (PolyglotException e) {
            System.out.println((e.isResourceExhausted() ? "resource exhausted: " : "error: ") + e.getMessage());
        } catch (IllegalArgumentException e) {
            System.out.println("invalid option: " + e.getMessage());
        }
    }
}

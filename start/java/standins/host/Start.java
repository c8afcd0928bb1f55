package standins.host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The start: runs AppActivity under Robolectric the way Android launches it and plays the game's JS
 * side (see Session). Arguments: [--uri URI] [--ab STRATEGY_JSON] [--prefetch ZIP] [FILE or - for
 * standard input]. --ab is what the AB stand-in serves, --prefetch the package the xmsf stand-in
 * holds for this app, both read on the first launch (the XMS preload).
 */
public final class Start {
    private Start() {
    }

    public static void main(String[] args) {
        String input = "-";
        for (int i = 0; i < args.length; i++) {
            if (args[i].matches("--(uri|ab|prefetch)") && i + 1 < args.length) {
                System.setProperty("start." + args[i].substring(2), args[++i]);
            } else {
                input = args[i];
            }
        }
        // Session runs in Robolectric's sandbox, so it is told through system properties
        System.setProperty("start.input", input);
        Result result = new JUnitCore().run(Session.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}

package standins.host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The start: runs AppActivity under Robolectric the way Android launches it and plays the game's JS
 * side (see Session). Arguments: [--uri URI] [FILE or - for standard input].
 */
public final class Start {
    private Start() {
    }

    public static void main(String[] args) {
        String input = "-";
        for (int i = 0; i < args.length; i++) {
            if ("--uri".equals(args[i]) && i + 1 < args.length) {
                System.setProperty("start.uri", args[++i]);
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

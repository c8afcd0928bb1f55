package standins.host;

import android.net.Uri;
import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standins.xmsf.XmsfDevice;

/**
 * One run of the start (not a test: Start runs it): launches AppActivity, then reads the JS side's
 * messages, one JSON object per line as JS passes them to CySdk.eventMgr ("wait <ms>" lets time
 * pass, blank lines and lines starting with # are skipped, ${oss} stands for the OSS stand-in's
 * endpoint), and lets the app run after each. Every
 * reply reaches the engine stand-in's evalString, which prints it; what the stand-ins record is
 * printed as it comes.
 */
@RunWith(RobolectricTestRunner.class)
public class Session {
    private static final Pattern WAIT = Pattern.compile("^wait\\s+(\\d+)$");
    private final Map<String, Integer> printed = new LinkedHashMap<>();

    @Test
    public void run() throws Exception {
        GameHost.recorder = System.out::println;
        String uri = System.getProperty("start.uri");
        GameHost.launch(uri == null ? null : Uri.parse(uri));
        Map<String, Supplier<List<?>>> records = new LinkedHashMap<>();
        records.put("[oss] stored", () -> List.copyOf(GameHost.oss.objects().keySet()));
        records.put("[bugly]", d.h.a.d.a_2::getCalls);
        String input = System.getProperty("start.input", "-");
        try (BufferedReader in = "-".equals(input)
                ? new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))
                : Files.newBufferedReader(Paths.get(input), StandardCharsets.UTF_8)) {
            for (String line; (line = in.readLine()) != null; ) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                Matcher wait = WAIT.matcher(line);
                if (wait.matches()) {
                    GameHost.pump(Long.parseLong(wait.group(1)));
                } else {
                    line = line.replace("${oss}", GameHost.oss.endpoint());
                    System.out.println("js: " + line);
                    // the engine logs the JS side's console under this tag; logcat and uploadLog read it
                    Log.d("jswrapper", "JS: " + line);
                    GameHost.send(line);
                    GameHost.pump(100);
                }
                printNew(records);
            }
        } finally {
            XmsfDevice.shutDown();
        }
    }

    private void printNew(Map<String, Supplier<List<?>>> records) {
        records.forEach((name, source) -> {
            List<?> list = source.get();
            for (int i = printed.getOrDefault(name, 0); i < list.size(); i++) {
                System.out.println(name + " " + list.get(i));
            }
            printed.put(name, list.size());
        });
    }
}

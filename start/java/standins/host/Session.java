package standins.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standins.quickapp.QuickAppEngine;
import standins.xmsf.XmsfDevice;

/**
 * One run of the start (not a test: Start runs it): launches AppActivity, then reads the JS side's
 * messages, one JSON object per line as JS passes them to CySdk.eventMgr ("wait <ms>" lets time
 * pass, blank lines and lines starting with # are skipped, ${oss} stands for the OSS stand-in's
 * endpoint), and lets the app run after each, playing the device for the activities it starts. Every
 * reply reaches the engine stand-in's evalString, which prints it; what the stand-ins record is
 * printed as it comes.
 */
@RunWith(RobolectricTestRunner.class)
public class Session {
    private static final Pattern WAIT = Pattern.compile("^wait\\s+(\\d+)$");
    private final Map<String, Integer> printed = new LinkedHashMap<>();
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Test
    public void run() throws Exception {
        GameHost.recorder = System.out::println;
        GameHost.startServers();
        GameHost.ab.setStrategy(System.getProperty("start.ab", "[]"));
        if (System.getProperty("start.prefetch") != null) {
            XmsfDevice.prefetchOnNextInstall(RuntimeEnvironment.getApplication().getPackageName(),
                    new java.io.File(System.getProperty("start.prefetch")));
        }
        String uri = System.getProperty("start.uri");
        GameHost.launch(uri == null ? null : Uri.parse(uri));
        Map<String, Supplier<List<?>>> records = new LinkedHashMap<>();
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
                openStartedActivities();
                printNew(records);
            }
        } finally {
            XmsfDevice.shutDown();
        }
    }

    /**
     * Plays the device for what the app started: its own activities open, a quick-app link opens in
     * the quick-app engine stand-in, which shows its page and grants the reward as a user watching
     * to the end, then returns to the app; anything else is only printed. An activity that finished
     * is destroyed, as the device does.
     */
    private void openStartedActivities() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (Iterator<ActivityController<?>> it = opened.iterator(); it.hasNext(); ) {
            ActivityController<?> activity = it.next();
            if (activity.get().isFinishing()) {
                activity.close();
                it.remove();
            }
        }
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            ComponentName component = intent.getComponent();
            if (QuickAppEngine.SCHEME.equals(intent.getScheme()) && intent.getData().getQueryParameter("port") != null) {
                QuickAppEngine engine = QuickAppEngine.open(intent);
                System.out.println("[quick app] opened " + engine.link);
                ActivityController<?> top = opened.isEmpty() ? null : opened.get(opened.size() - 1);
                if (top != null) {
                    top.pause();
                }
                System.out.println("[quick app] pageShow " + engine.pageShow());
                GameHost.pump(200);
                System.out.println("[quick app] reward " + engine.reward());
                GameHost.pump(200);
                if (top != null) {
                    top.resume();
                }
            } else if (component != null && app.getPackageName().equals(component.getPackageName())) {
                Class<? extends Activity> type = Class.forName(component.getClassName()).asSubclass(Activity.class);
                opened.add(Robolectric.buildActivity(type, intent).setup());
                System.out.println("[device] opened " + component.getClassName());
            } else {
                System.out.println("[device] started " + intent);
            }
            GameHost.settle();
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

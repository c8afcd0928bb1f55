/*
 * Checks that CacheTrimmer.trimIfDue empties the cache directory only after 600 seconds have
 * passed since lastTrimTime, keeps the directory itself, and passes failures to a registered
 * logger instead of throwing them.
 */
package app.trim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class CacheTrimmerTest {
    @Test
    public void trimsAtMostOnceEvery600SecondsAndLogsFailures() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File nested = new File(app.getCacheDir(), "dir");
        assertTrue(nested.mkdirs());
        File cached = new File(nested, "a.bin");
        assertTrue(cached.createNewFile());
        // lastTrimTime is static, so it is reset here. The shadow clock has not yet moved 600
        // seconds past 0, so the first call trims nothing.
        CacheTrimmer.lastTrimTime = 0;

        assertFalse(CacheTrimmer.trimIfDue(app));
        assertTrue(cached.exists());

        // Advancing 601 seconds crosses the threshold. The nested file and folder are deleted, and
        // an immediate repeat call is refused.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(601));
        assertTrue(CacheTrimmer.trimIfDue(app));
        assertFalse(cached.exists());
        assertFalse(nested.exists());
        assertTrue(app.getCacheDir().isDirectory());
        assertFalse(CacheTrimmer.trimIfDue(app));

        List<String> logged = new ArrayList<>();
        CacheTrimmer.registerLogger(logged::add);
        // A null context fails inside the trim. The call returns false, and the logger receives
        // one message naming NullPointerException.
        assertFalse(CacheTrimmer.trimIfDue(null));
        assertEquals(1, logged.size());
        assertTrue(logged.get(0).contains("NullPointerException"));
    }
}

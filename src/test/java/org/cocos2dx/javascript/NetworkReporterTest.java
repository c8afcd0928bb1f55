/*
 * Verifies two network paths. A reported network error reaches JS as a NetworkError reply carrying
 * type, url and reason. HttpDns.replaceHostWithId rewrites a URL only for a host that an
 * addHttpDnsHost message has added to its list. The host list is emptied by reflection before the
 * rewrite checks, so entries left by earlier tests in the same process cannot change the result.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;

import standins.host.GameHost;
import standins.xmsf.XmsfDevice;

/** Job 24 (part): network errors reported to JS, and URLs of HttpDns hosts rewritten to an address. */
@RunWith(RobolectricTestRunner.class)
public class NetworkReporterTest {
    @After
    public void tearDown() {
        XmsfDevice.shutDown();
    }

    @Test
    public void networkErrorsReachJsAndHttpDnsHostsAreReplacedByTheirAddress() throws Exception {
        GameHost.launch(null);
        GameHost.send("{\"message\":\"getAppInfo\"}");

        NetworkReporter.report("xhr", "http://127.0.0.1:1/res.json", "timeout", null);
        GameHost.settle();
        JSONObject error = GameHost.awaitReply("NetworkError", 0);
        assertEquals(0, error.getInt("result"));
        JSONObject data = error.getJSONObject("data");
        assertEquals("xhr", data.getString("type"));
        assertEquals("http://127.0.0.1:1/res.json", data.getString("url"));
        assertEquals("timeout", data.getString("reason"));
        // The report passed null as its last argument, and the reply's data then has no info key
        // at all.
        assertFalse(data.has("info"));

        // Only hosts added for HttpDns are rewritten (none yet in this process); a message without
        // its host adds none.
        Field hosts = HttpDns.class.getDeclaredField("AvailableHost");
        // The field is read with a null receiver, so it is static; clearing it empties the list
        // for the whole process.
        hosts.setAccessible(true);
        ((List<?>) hosts.get(null)).clear();
        GameHost.send("{\"message\":\"addHttpDnsHost\"}");
        assertEquals("http://localhost:8080/a?b=1", HttpDns.replaceHostWithId("http://localhost:8080/a?b=1"));
        GameHost.send("{\"message\":\"addHttpDnsHost\",\"host\":\"localhost\"}");
        assertEquals("http://127.0.0.1:8080/a?b=1", HttpDns.replaceHostWithId("http://localhost:8080/a?b=1"));
        // A host that was never added comes back unchanged.
        assertEquals("http://unlisted.invalid/x", HttpDns.replaceHostWithId("http://unlisted.invalid/x"));
    }
}

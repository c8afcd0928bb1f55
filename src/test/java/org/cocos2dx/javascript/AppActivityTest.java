/*
 * Launches AppActivity through GameHost and checks that the bridge answers getAppInfo with result
 * 0 and the app's package name.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standins.host.GameHost;
import standins.xmsf.XmsfDevice;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    @After
    public void tearDown() {
        XmsfDevice.shutDown();
    }

    @Test
    public void launchStartsTheBridgeThatAnswersGetAppInfo() throws Exception {
        GameHost.launch(null);
        GameHost.send("{\"message\":\"getAppInfo\"}");
        // Waits up to ten seconds, since the bridge starts with the activity launch.
        JSONObject reply = GameHost.awaitReply("getAppInfo", 10000);
        assertNotNull(reply);
        assertEquals(0, reply.getInt("result"));
        assertEquals("com.xxmddz.mi", reply.getJSONObject("data").getString("appPackageName"));
    }
}

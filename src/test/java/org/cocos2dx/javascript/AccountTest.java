/*
 * Plays the game's JS side through GameHost to cover the account: a Xiaomi login, a login token
 * saved, read and cleared through the device's uninstall-relogin service, and the exit flow. Each
 * session is launched and then sent getAppInfo before anything else. query() waits for a fresh
 * queryLoginToken reply, and awaitLog waits for the LoginManager log line that save and clear
 * write. tearDown releases XmsBase, shuts the device down and forgets the processes marked killed,
 * so the exit checks start clean.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Process;

import com.xiaomi.uninstallreloginsdk.UninstallReLoginManager;
import com.xiaomi.xms.base.XmsBase;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

import java.lang.reflect.Field;
import java.time.Duration;

import standins.host.GameHost;
import standins.xmsf.XmsCoreService;
import standins.xmsf.XmsfDevice;

/** Jobs 11 and 12: the Xiaomi account, its login token kept by the device, and the exit. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    @After
    public void tearDown() {
        XmsBase.release();
        XmsfDevice.shutDown();
        ShadowProcess.clearKilledProcesses();
    }

    /**
     * Counts the replies first, so that a new one can be told apart from a stale one.
     */
    private static JSONObject query() {
        int before = GameHost.replies().size();
        GameHost.send("{\"message\":\"queryLoginToken\"}");
        // Pumps in 20 ms steps, up to 500 times, which is about ten seconds, until a reply has
        // been added. awaitReply then runs with a zero wait.
        for (int i = 0; i < 500 && GameHost.replies().size() == before; i++) {
            GameHost.pump(20);
        }
        return GameHost.awaitReply("queryLoginToken", 0);
    }

    /** saveLoginToken and clearLoginToken only log their result. */
    private static void awaitLog(String text) {
        // Checks the logs before each 20 ms pump and fails after 500 tries, about ten seconds.
        for (int i = 0; i < 500; i++) {
            if (ShadowLog.getLogsForTag("LoginManager").stream().anyMatch(log -> log.msg.contains(text))) {
                return;
            }
            GameHost.pump(20);
        }
        throw new AssertionError("no log " + text);
    }

    @Test
    public void loginAndTheTokenKeptAcrossReinstalls() throws Exception {
        // The relogin client starts once per process; this JVM may have started it for another test.
        Field isInit = UninstallReLoginManager.class.getDeclaredField("isInit");
        isInit.setAccessible(true);
        // Resets the manager's once-per-process flag, so launching the game runs its init again.
        isInit.setBoolean(null, false);
        GameHost.launch(null);
        GameHost.send("{\"message\":\"getAppInfo\"}");

        GameHost.send("{\"message\":\"loginXM\"}");
        JSONObject login = GameHost.awaitReply("loginXM", 10000);
        assertEquals(0, login.getInt("result"));
        // The uid must be exactly ten digits, and the session must not be empty.
        assertTrue(login.getJSONObject("data").getString("uid").matches("\\d{10}"));
        assertFalse(login.getJSONObject("data").getString("session").isEmpty());

        JSONObject none = query();
        assertEquals(1, none.getInt("result"));
        // Before any save, the query reports result 1 with data code 6.
        assertEquals(6, none.getJSONObject("data").getInt("code"));

        // A save without its token is dropped; the next one is kept and read back.
        GameHost.send("{\"message\":\"saveLoginToken\"}");
        // The first save has no token field and is sent just before this one, so only this one's
        // success log is waited for.
        GameHost.send("{\"message\":\"saveLoginToken\",\"token\":\"game-token-1\"}");
        awaitLog("登录token缓存成功");
        JSONObject saved = query();
        assertEquals(0, saved.getInt("result"));
        assertEquals("game-token-1", saved.getJSONObject("data").getString("gameToken"));

        GameHost.send("{\"message\":\"clearLoginToken\"}");
        awaitLog("登录token删除成功");
        // After the clear, the query is back to data code 6.
        assertEquals(6, query().getJSONObject("data").getInt("code"));

        // A device without the uninstall_relogin service.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).deletePackage(XmsCoreService.PACKAGE_NAME);
        JSONObject unsupported = query();
        assertEquals(-1, unsupported.getInt("result"));
        assertEquals(0, unsupported.getJSONObject("data").length());
        GameHost.send("{\"message\":\"clearLoginToken\"}");
        // Checked without pumping, so the clear writes its unsupported log line before send
        // returns.
        assertTrue(ShadowLog.getLogsForTag("LoginManager").stream().anyMatch(log -> log.msg.contains("当前版本不支持")));
    }

    @Test
    public void exitConfirmedByTheUserEndsTheProcessASecondLater() throws Exception {
        GameHost.launch(null);
        GameHost.send("{\"message\":\"getAppInfo\"}");
        // Leaving while the game is over time is counted; a leave the game started itself is not.
        GameHost.send("{\"message\":\"isOverTime\",\"isOverTime\":true}");
        GameHost.send("{\"message\":\"onExitGame\"}");
        // The exit does not end the process straight away.
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        // One second of main looper time is needed before the process is marked killed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        // Clears the kill record so the second exit is checked on its own.
        ShadowProcess.clearKilledProcesses();
        GameHost.send("{\"message\":\"changeIsAtiveExitGame\",\"isAtiveExitGame\":true}");
        GameHost.send("{\"message\":\"onExitGame\"}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        GameHost.send("{\"message\":\"getAppInfo\"}");
        JSONObject info = GameHost.awaitReply("getAppInfo", 0);
        assertNotNull(info);
        // Only the first exit, made while over time, is counted. The one the game marked as its
        // own leave is not.
        assertEquals(1, info.getJSONObject("data").getInt("overTimeCount"));
    }
}

/*
 * Drives MiPush in one launched activity, through the JS bridge and the push receiver. It covers
 * registration, the alias, topic and account settings, the push switch, notifications and their
 * clicks, accept times, and the notification permission. Messages go in through GameHost.send, and
 * answers are read from the replies JS has received. Because ask returns the newest reply of a
 * name, a later query of the same event sees the latest state, and the pushContent checks rely on
 * that.
 */
package org.cocos2dx.javascript.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushMessage;

import org.cocos2dx.javascript.AppActivity;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standins.host.GameHost;
import standins.mipush.MiPushService;
import standins.xmsf.XmsfDevice;

/** Job 13: MiPush through the bridge and the push receiver. */
@RunWith(RobolectricTestRunner.class)
public class XmPushTest {
    /**
     * Robolectric's application: it is the context given to MiPushClient and MiPushService, and
     * the source of the notification manager.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        XmsfDevice.shutDown();
    }

    /**
     * Sends an XmPush event with no extra fields and returns the data of the newest reply named
     * after it. awaitReply with a zero timeout looks once without pumping, so the reply must
     * already exist once send has settled the loopers.
     */
    private static JSONObject ask(String event) throws Exception {
        GameHost.send("{\"message\":\"XmPush\",\"event\":\"" + event + "\"}");
        JSONObject reply = GameHost.awaitReply(event, 0);
        // The event name is the assertion message, so a missing reply names the event that failed.
        assertNotNull(event, reply);
        assertEquals(0, reply.getInt("result"));
        return reply.getJSONObject("data");
    }

    /**
     * Scans the replies oldest first and returns the data of the first getPermissionResult whose
     * permission code matches.
     */
    private static JSONObject permissionReply(int permission) throws Exception {
        for (JSONObject reply : GameHost.replies()) {
            if (reply.getString("message").equals("getPermissionResult")
                    && reply.getJSONObject("data").getInt("permission") == permission) {
                return reply.getJSONObject("data");
            }
        }
        // A null here makes the caller's getBoolean throw, so a missing permission result fails
        // the test.
        return null;
    }

    @Test
    public void registrationSettingsMessagesAndClicksReachJs() throws Exception {
        ActivityController<AppActivity> controller = GameHost.launch(null);
        GameHost.send("{\"message\":\"getAppInfo\"}");

        // Registration answers later, so the getRegId reply is awaited for up to 10 s of pumped
        // time, and its regId must equal the one the client reports.
        GameHost.send("{\"message\":\"initXmPush\"}");
        JSONObject registered = GameHost.awaitReply("getRegId", 10000);
        String regId = registered.getJSONObject("data").getString("regId");
        assertEquals(MiPushClient.getRegId(app), regId);
        assertEquals(regId, ask("getRegId").getString("regId"));

        // player-1 is set with flag true; player-2 is sent without a flag. getAllAlias later
        // answering only player-1 shows that the flagless message added nothing.
        GameHost.send("{\"message\":\"XmPush\",\"event\":\"setAlias\",\"alias\":\"player-1\",\"flag\":true}");
        GameHost.send("{\"message\":\"XmPush\",\"event\":\"setAlias\",\"alias\":\"player-2\"}");
        GameHost.send("{\"message\":\"XmPush\",\"event\":\"subscribeTopic\",\"topic\":\"news\",\"flag\":true}");
        // old is subscribed and then unsubscribed with flag false, which leaves news as the only
        // topic.
        GameHost.send("{\"message\":\"XmPush\",\"event\":\"subscribeTopic\",\"topic\":\"old\",\"flag\":true}");
        GameHost.send("{\"message\":\"XmPush\",\"event\":\"subscribeTopic\",\"topic\":\"old\",\"flag\":false}");
        GameHost.send("{\"message\":\"XmPush\",\"event\":\"setUserAccount\",\"userAccount\":\"acc-7\",\"flag\":true}");
        assertEquals("player-1", ask("getAllAlias").getString("allAlias"));
        assertEquals("news", ask("getAllTopic").getString("allTopic"));
        assertEquals("acc-7", ask("getAllUserAccount").getString("allUserAccount"));

        // With push switched off, sendNotification returns false for the message to alias
        // player-1; once push is switched back on, the same message is shown.
        GameHost.send("{\"message\":\"XmPush\",\"event\":\"enablePush\",\"flag\":false}");
        MiPushMessage toAlias = new MiPushMessage("m1", "Title", "Desc", "a%20b", null, null, "player-1", null);
        assertFalse(MiPushService.sendNotification(app, toAlias));
        GameHost.send("{\"message\":\"XmPush\",\"event\":\"enablePush\",\"flag\":true}");
        assertTrue(MiPushService.sendNotification(app, toAlias));
        GameHost.settle();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // Exactly one notification is active after settling, and clearAllNotification removes it.
        assertEquals(1, notifications.getActiveNotifications().length);
        GameHost.send("{\"message\":\"XmPush\",\"event\":\"clearAllNotification\"}");
        assertEquals(0, notifications.getActiveNotifications().length);
        // That message was shown but never clicked, so the push content is still empty.
        assertEquals("", ask("getPushContent").getString("pushContent"));

        // A click: the receiver hands the raw content on, the app is opened with the message.
        MiPushMessage toTopic = new MiPushMessage("m2", "Title", "Desc", "gift%3D5", null, "news", null, null);
        assertTrue(MiPushService.sendNotification(app, toTopic));
        MiPushService.clickNotification(app, toTopic);
        GameHost.settle();
        // Before the activity gets the new intent, the content is reported as the receiver got it,
        // still URL-encoded.
        assertEquals("gift%3D5", ask("getPushContent").getString("pushContent"));
        Intent opened = shadowOf(app).getNextStartedActivity();
        // Handing the started intent to the running activity decodes the content: gift%3D5 becomes
        // gift=5.
        controller.newIntent(opened);
        assertEquals("gift=5", ask("getPushContent").getString("pushContent"));

        // Start 8:00 and end 22:30 are read back from the client as zero-padded HH:mm times joined
        // by a dash.
        GameHost.send("{\"message\":\"XmPush\",\"event\":\"setAcceptTime\",\"sh\":8,\"sm\":0,\"eh\":22,\"em\":30}");
        assertEquals("08:00-22:30", MiPushClient.getAcceptTime(app));

        // Before any grant the reply's flag is false. The grant then goes to the activity with
        // request code 3003, and the getPermissionResult reply for permission 3 reports true.
        assertFalse(ask("requestPushPermission").getBoolean("flag"));
        controller.get().onRequestPermissionsResult(3003, new String[]{Manifest.permission.POST_NOTIFICATIONS},
                new int[]{PackageManager.PERMISSION_GRANTED});
        GameHost.settle();
        assertTrue(permissionReply(3).getBoolean("result"));
    }

    /**
     * Content that cannot be URL-decoded, such as 100% off, is passed on as it stands. A click on
     * a message with no content leaves the push content empty.
     */
    @Test
    public void aClickOnContentThatIsNotUrlEncodedOrMissingOpensTheApp() throws Exception {
        ActivityController<AppActivity> controller = GameHost.launch(null);
        GameHost.send("{\"message\":\"getAppInfo\"}");
        GameHost.send("{\"message\":\"initXmPush\"}");
        assertNotNull(GameHost.awaitReply("getRegId", 10000));

        MiPushMessage percent = new MiPushMessage("m3", "Title", "Desc", "100% off", null, null, null, null);
        assertTrue(MiPushService.sendNotification(app, percent));
        MiPushService.clickNotification(app, percent);
        GameHost.settle();
        // The click's started intent is delivered to the running activity as a new intent.
        controller.newIntent(shadowOf(app).getNextStartedActivity());
        assertEquals("100% off", ask("getPushContent").getString("pushContent"));

        // A message with no content starts the app from its notification.
        MiPushMessage empty = new MiPushMessage("m4", "Title", "Desc", null, null, null, null, null);
        assertTrue(MiPushService.sendNotification(app, empty));
        MiPushService.clickNotification(app, empty);
        GameHost.settle();
        // Here the started intent builds and sets up a new AppActivity; the following settle runs
        // what that activity posted.
        Robolectric.buildActivity(AppActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        GameHost.settle();
        assertEquals("", ask("getPushContent").getString("pushContent"));
    }
}

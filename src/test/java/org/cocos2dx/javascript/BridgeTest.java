/*
 * Drives each job of the JS bridge in AppActivity by sending JSON messages through GameHost, as
 * the game's JS would, and reading the JSON replies it records. Replies are held until getAppInfo
 * arrives, so start() launches the activity and sends that first, and data() fetches the data
 * object of the latest reply with a given message. Tests then fake the device with Robolectric
 * shadows, local HTTP servers or GameHost's tracker and OSS servers, and check both the replies
 * and the side effects: started intents, stored preferences, saved files, killed processes.
 * controller keeps the launched activity so tests can send it new intents or recreate it.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.cy.track.info.sdk.TrackerInstant;

import fi.iki.elonen.NanoHTTPD;

import org.cocos2dx.javascript.util.ConstDefines;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standins.host.GameHost;
import standins.xmsf.XmsfDevice;

/** The bridge's own jobs, each run through CySdk.eventMgr as JS sends it. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    /**
     * Set by start() and used where a test needs newIntent or recreate on the same activity.
     */
    private ActivityController<AppActivity> controller;

    @After
    public void tearDown() {
        XmsfDevice.shutDown();
    }

    /**
     * Sends getAppInfo right after launch, because the bridge holds every reply until that message
     * arrives.
     */
    private AppActivity start(Uri uri) throws Exception {
        controller = GameHost.launch(uri);
        GameHost.send("{\"message\":\"getAppInfo\"}");
        return controller.get();
    }

    /**
     * Waits up to ten seconds for the latest reply named message. A missing reply fails with that
     * name rather than a null pointer.
     */
    private static JSONObject data(String message) throws Exception {
        JSONObject reply = GameHost.awaitReply(message, 10000);
        assertNotNull("no " + message, reply);
        return reply.getJSONObject("data");
    }

    /**
     * Lists the message field of every recorded reply in order, with an empty string where a reply
     * has none.
     */
    private static List<String> names() {
        List<String> names = new ArrayList<>();
        for (JSONObject reply : GameHost.replies()) {
            names.add(reply.optString("message"));
        }
        return names;
    }

    @Test
    public void repliesWaitForGetAppInfoThenFollowItInOrder() throws Exception {
        GameHost.launch(null);
        GameHost.send("{\"message\":\"getScreenDensity\"}");
        GameHost.send("{\"message\":\"getNetworkType\"}");
        GameHost.send("not json");
        GameHost.send("{\"no_message\":1}");
        // Neither the valid requests nor the malformed ones get a reply before getAppInfo.
        assertTrue(GameHost.replies().isEmpty());
        GameHost.send("{\"message\":\"getAppInfo\"}");
        // getAppInfo is answered first, then the held requests in the order sent. getNetworkType
        // is answered as onNetworkType, and the text that is not JSON and the object without a
        // message give no reply.
        assertEquals(List.of("getAppInfo", "getScreenDensity", "onNetworkType"), names());
        JSONObject info = data("getAppInfo");
        assertEquals("1.0.0", info.getString("appVersion"));
        // A fresh launch reports zero over-time exits, ab_xms default and closeCustomAd false.
        assertEquals(0, info.getInt("overTimeCount"));
        assertEquals("default", info.getString("ab_xms"));
        assertFalse(info.getBoolean("closeCustomAd"));
    }

    @Test
    public void deviceInfo() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        PackageInfo game = new PackageInfo();
        game.packageName = "com.example.game";
        game.applicationInfo = new ApplicationInfo();
        game.applicationInfo.packageName = game.packageName;
        // Installs a package with a launcher activity, so getInstalledList has a known app to
        // report.
        shadowOf(app.getPackageManager()).installPackage(game);
        ComponentName main = new ComponentName(game.packageName, game.packageName + ".Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
        start(null);

        GameHost.send("{\"message\":\"getScreenDensity\"}");
        assertEquals(app.getResources().getDisplayMetrics().density, data("getScreenDensity").getDouble("density"), 0.001);
        // The density sent to JS is also kept in ConstDefines.deviceDensity.
        assertEquals(app.getResources().getDisplayMetrics().density, ConstDefines.deviceDensity, 0.001);

        GameHost.send("{\"message\":\"getInstalledList\"}");
        JSONArray list = data("getInstalledList").getJSONArray("list");
        assertTrue(list.toString(), list.toString().contains("\"pkg\":\"com.example.game\""));

        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // Gives the active network a Wi-Fi transport, which getNetworkType must name Wifi.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
        GameHost.send("{\"message\":\"getNetworkType\"}");
        assertEquals("Wifi", data("onNetworkType").getString("type"));

        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setRssi(-50);
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(info);
        GameHost.send("{\"message\":\"getSignalStrength\",\"networkType\":\"WIFI\"}");
        JSONObject signal = data("onNetworkSignal");
        assertEquals("Wifi", signal.getString("networkTypeName"));
        // An RSSI of -50 on Wi-Fi must come back as level 4.
        assertEquals(4, signal.getInt("networkValue"));
        GameHost.send("{\"message\":\"getSignalStrength\",\"networkType\":\"5G\"}");
        // A 5G request is reported as Cellular.
        assertEquals("Cellular", data("onNetworkSignal").getString("networkTypeName"));
    }

    @Test
    public void launchDataComesFromTheDeepLinkAndIsClearedOnce() throws Exception {
        // The repeated a parameter checks that only its first value is kept in the query object.
        AppActivity activity = start(Uri.parse("xxmddz://open?room=7&a=1&a=2"));
        GameHost.send("{\"message\":\"getLauncherData\"}");
        JSONObject launch = data("getLauncherData");
        assertEquals("{\"room\":\"7\",\"a\":\"1\"}", launch.getJSONObject("query").toString());
        assertEquals("android-app://referrer", launch.getString("launch_ref"));

        // A later deep link with another room must not replace the launch data the bridge already
        // holds.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("xxmddz://open?room=9")));
        GameHost.send("{\"message\":\"clearLocalRefeer\"}");
        GameHost.send("{\"message\":\"getLauncherData\"}");
        assertEquals("7", data("getLauncherData").getJSONObject("query").getString("room"));
        SharedPreferences prefs = activity.getSharedPreferences("local_storage_shared", Context.MODE_PRIVATE);
        // After clearLocalRefeer, the preferences mark the referrer as handled with "1" and store
        // an empty launchInfo.
        assertEquals("1", prefs.getString("isHandledRefeer", ""));
        assertEquals("", prefs.getString("launchInfo", "-"));

        // A later launch reports the stored referrer, blank once JS has cleared it.
        start(null);
        GameHost.send("{\"message\":\"getLauncherData\"}");
        assertEquals("", data("getLauncherData").getString("launch_ref"));
    }

    @Test
    public void gameSettingsBackKeyExitCountAndHapHook() throws Exception {
        AppActivity activity = start(null);
        // setBaseGameParams writes the design size and release flag into static ConstDefines
        // fields.
        GameHost.send("{\"message\":\"setBaseGameParams\",\"designWidth\":1280,\"designHeight\":720,\"isRelease\":true}");
        assertEquals(1280, ConstDefines.gameDesignWidth);
        assertTrue(ConstDefines.isRelease);

        GameHost.send("{\"message\":\"changeBackSwitch\",\"isOpen\":\"on\"}");
        activity.onBackPressed();
        GameHost.settle();
        // With the switch set to lowercase on and no over-time flag, the back press does not end
        // the process.
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));

        GameHost.send("{\"message\":\"isOverTime\",\"isOverTime\":true}");
        GameHost.send("{\"message\":\"changeBackSwitch\",\"isOpen\":\"ON\"}");
        activity.onBackPressed();
        // After isOverTime and uppercase ON, the back press ends the process within 1.1 seconds.
        GameHost.pump(1100);
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        GameHost.send("{\"message\":\"changeIsAtiveExitGame\",\"isAtiveExitGame\":true}");
        // Once the game marks the exit as its own, this back press is not counted, which leaves
        // overTimeCount at 1.
        activity.onBackPressed();
        GameHost.pump(100);
        GameHost.send("{\"message\":\"getAppInfo\"}");
        assertEquals(1, data("getAppInfo").getInt("overTimeCount"));

        GameHost.send("{\"message\":\"setCustomAdTestParams\",\"install_ref\":\"store\",\"closeCustomAd\":true}");
        GameHost.send("{\"message\":\"getAppInfo\"}");
        // setCustomAdTestParams sets both the closeCustomAd flag in getAppInfo and the install_ref
        // in getLauncherData.
        assertTrue(data("getAppInfo").getBoolean("closeCustomAd"));
        GameHost.send("{\"message\":\"getLauncherData\"}");
        assertEquals("store", data("getLauncherData").getString("install_ref"));

        GameHost.send("{\"message\":\"changeHapHookStatus\",\"status\":\"ON\"}");
        // An empty whitelist entry is added before the real one.
        GameHost.send("{\"message\":\"addHapHookWhiteList\",\"whiteList\":\"\"}");
        GameHost.send("{\"message\":\"addHapHookWhiteList\",\"whiteList\":\"hap://app/com.allowed\"}");
        GameHost.send("{\"message\":\"showWebview\",\"url\":\"hap://app/com.other/page\"}");
        JSONObject hook = data("onHapHook");
        assertEquals("hap://app/com.other/page", hook.getString("HapHookLink"));
        // A link outside the whitelist is reported through onHapHook and opens nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
        GameHost.send("{\"message\":\"showWebview\",\"url\":\"hap://app/com.allowed/page\"}");
        // A link under a whitelisted prefix is opened as a view intent rather than reported.
        assertEquals(Uri.parse("hap://app/com.allowed/page"), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void privacyConsentStartsTheOaidLookupAndHttpDns() throws Exception {
        start(null);
        GameHost.send("{\"message\":\"agreePrivacy\"}");
        String oaid = data("getOaid").getString("oaid");
        // Agreeing to privacy alone triggers a getOaid reply with a 16-character oaid, and asking
        // again returns the same value.
        assertEquals(16, oaid.length());
        GameHost.send("{\"message\":\"getOaid\"}");
        assertEquals(oaid, data("getOaid").getString("oaid"));
        GameHost.send("{\"message\":\"ininCocosSensor\"}");
        // ininCocosSensor leaves the engine helper marking privacy as agreed.
        assertTrue(Cocos2dxHelper.isPrivacyAgreed());
    }

    @Test
    public void okHttpDnsResolvesAddedHostsAndPingMeasuresTheTarget() throws Exception {
        start(null);
        GameHost.send("{\"message\":\"addHttpDnsHost\",\"host\":\"localhost\"}");
        // Gives the added host 200 ms to resolve before it is looked up.
        GameHost.pump(200);
        assertEquals("127.0.0.1", OkHttpDns.getInstance().lookup("localhost").get(0).getHostAddress());
        // A literal IP address is returned as itself.
        assertEquals("127.0.0.2", OkHttpDns.getInstance().lookup("127.0.0.2").get(0).getHostAddress());

        GameHost.send("{\"message\":\"ping\",\"ip\":\"\",\"count\":1}");
        JSONObject ping = data("pingResult");
        assertEquals("127.0.0.1", ping.getString("host"));
        assertEquals(0, ping.getDouble("loss"), 0);
    }

    @Test
    public void clipboardCopyThenRead() throws Exception {
        start(null);
        GameHost.send("{\"message\":\"readClipboard\"}");
        assertEquals("", data("readClipboard").getString("content"));
        GameHost.send("{\"message\":\"copyId\"}");
        // copyId is sent once without a uid before the one with a uid, and the read must give the
        // later uid.
        GameHost.send("{\"message\":\"copyId\",\"uid\":\"10086\"}");
        GameHost.send("{\"message\":\"readClipboard\"}");
        assertEquals("10086", data("readClipboard").getString("content"));
    }

    @Test
    public void saveImgStoresTheDownloadInTheGallery() throws Exception {
        start(null);
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        // Port 0 lets the server pick a free port, which is read back when the URLs are built.
        NanoHTTPD images = new NanoHTTPD("127.0.0.1", 0) {
            @Override
            public Response serve(IHTTPSession session) {
                return session.getUri().equals("/a.png")
                        ? newFixedLengthResponse(Response.Status.OK, "image/png", new ByteArrayInputStream(png), png.length)
                        : newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "");
            }
        };
        images.start();
        try {
            String base = "http://127.0.0.1:" + images.getListeningPort();
            GameHost.send("{\"message\":\"saveImg\",\"url\":\"" + base + "/a.png\"}");
            JSONObject saved = GameHost.awaitReply("saveImg", 10000);
            assertEquals(0, saved.getInt("result"));
            // The image is stored through MediaStore, so the returned URI starts with the external
            // images content URI.
            assertTrue(saved.getJSONObject("data").getString("uri").startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()));
            GameHost.send("{\"message\":\"saveImg\",\"url\":\"" + base + "/missing.png\"}");
            // Pumps in 100 ms steps, up to ten seconds, until a second saveImg reply exists.
            for (int waited = 0; names().stream().filter("saveImg"::equals).count() < 2 && waited < 10000; waited += 100) {
                GameHost.pump(100);
            }
            // A 404 download ends with result 1.
            assertEquals(1, GameHost.awaitReply("saveImg", 0).getInt("result"));
        } finally {
            images.stop();
        }
    }

    @Test
    public void openAlbumAsksForPermissionThenSavesThePickedPhoto() throws Exception {
        AppActivity activity = start(null);
        ShadowActivity shadow = shadowOf(activity);
        GameHost.send("{\"message\":\"openAlbum\",\"type\":1}");
        // On type 1, without the permission, the bridge first replies that the permission is
        // missing and then asks for READ_MEDIA_IMAGES.
        assertFalse(data("getAiPhotoPermission").getBoolean("result"));
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_MEDIA_IMAGES, request.requestedPermissions[0]);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        GameHost.settle();
        JSONObject denied = data("getPermissionResult");
        // A refusal is reported as getPermissionResult, with permission 1 and result false.
        assertEquals(1, denied.getInt("permission"));
        assertFalse(denied.getBoolean("result"));

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // A non-numeric type is sent before the string "2", and the latest reply must carry type 2
        // as a number.
        GameHost.send("{\"message\":\"openAlbum\",\"type\":\"x\"}");
        GameHost.send("{\"message\":\"openAlbum\",\"type\":\"2\"}");
        JSONObject granted = data("getAiPhotoPermission");
        assertEquals(2, granted.getInt("type"));
        assertTrue(granted.getBoolean("result"));
        ShadowActivity.IntentForResult camera = shadow.getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera is told to write into a content URI from the app's file provider. The file
        // behind it lives under external Pictures and is named by the URI's last segment.
        assertEquals("com.xxmddz.mi.fileprovider", photo.getAuthority());
        File file = new File(activity.getExternalFilesDir("Pictures"), photo.getLastPathSegment());
        try (FileOutputStream out = new FileOutputStream(file)) {
            android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        shadow.receiveResult(camera.intent, Activity.RESULT_OK, null);
        GameHost.settle();
        String path = data("savedImgPath").getString("path");
        // The captured photo is copied to uploadFile.jpg in internal files, and that path is sent
        // to JS.
        assertEquals(new File(activity.getFilesDir(), "uploadFile.jpg").getAbsolutePath(), path);
        assertTrue(new File(path).length() > 0);

        // The process is killed while the camera is in front: the activity comes back in a new one.
        GameHost.send("{\"message\":\"openAlbum\",\"type\":2}");
        camera = shadow.getNextStartedActivityForResult();
        photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        writeImage(new File(activity.getExternalFilesDir("Pictures"), photo.getLastPathSegment()), 6);
        // Clears the static photo URI and recreates the activity, so the result has to be handled
        // without the state of the first process.
        AiPhoto.photoUri = null;
        controller.recreate();
        activity = controller.get();
        shadow = shadowOf(activity);
        shadow.receiveResult(camera.intent, Activity.RESULT_OK, null);
        GameHost.settle();
        // The 6-pixel image proves the second capture, not the first, was saved, and this is the
        // second savedImgPath reply.
        assertEquals(6, savedImageWidth(2));

        // openBoth's chooser: an image picked from the gallery, then a photo taken.
        AiPhoto.openBoth();
        ShadowActivity.IntentForResult chooser = shadow.getNextStartedActivityForResult();
        File picked = new File(activity.getExternalFilesDir("Pictures"), "picked.png");
        writeImage(picked, 4);
        Uri pickedUri = androidx.core.content.FileProvider.getUriForFile(activity, "com.xxmddz.mi.fileprovider", picked);
        // A chooser result that carries data is treated as a gallery pick of that URI.
        shadow.receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(pickedUri));
        GameHost.settle();
        savedImageWidth(3);
        // The camera intent the chooser offers is its first initial intent, and its output URI is
        // where the taken photo is written.
        Intent both = chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS, Intent.class)[0];
        photo = both.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        writeImage(new File(activity.getExternalFilesDir("Pictures"), photo.getLastPathSegment()), 8);
        // A chooser result with no data falls back to the camera's output file, giving the fourth
        // save at width 8.
        shadow.receiveResult(chooser.intent, Activity.RESULT_OK, null);
        GameHost.settle();
        assertEquals(8, savedImageWidth(4));
    }

    /**
     * Writes a square PNG of the given side length, in pixels, so each save can be identified by
     * its width.
     */
    private static void writeImage(File file, int size) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            android.graphics.Bitmap.createBitmap(size, size, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Asserts how many savedImgPath replies exist so far, then returns the width of the image at
     * the latest path.
     */
    private static int savedImageWidth(int replies) throws Exception {
        assertEquals(replies, names().stream().filter("savedImgPath"::equals).count());
        return android.graphics.BitmapFactory.decodeFile(data("savedImgPath").getString("path")).getWidth();
    }

    @Test
    public void showWebviewOpensAnOverlayThatClosesAndHandsQuickAppLinksToTheSystem() throws Exception {
        AppActivity activity = start(null);
        GameHost.send("{\"message\":\"showWebview\",\"url\":\" \"}");
        // A blank URL is sent first, and the URL without a scheme is loaded with https prefixed.
        GameHost.send("{\"message\":\"showWebview\",\"url\":\"example.org/help\"}");
        FrameLayout content = activity.findViewById(android.R.id.content);
        WebView page = content.getRootView().findViewById(com.xxmddz.mi.R.id.webview);
        assertNotNull(page);
        assertEquals("https://example.org/help", shadowOf(page).getLastLoadedUrl());
        // The page keeps failing: three retries, a second apart, then the error page in full.
        WebViewClient client = shadowOf(page).getWebViewClient();
        for (int attempt = 0; attempt <= 3; attempt++) {
            client.onPageStarted(page, "https://example.org/help", null);
            client.onReceivedError(page, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", "https://example.org/help");
            client.onPageFinished(page, "https://example.org/help");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // The error page is loaded only on the fourth failure, once the retries are used up.
            assertEquals(attempt == 3, shadowOf(page).getLastLoadData() != null);
        }
        ShadowWebView.LoadData error = shadowOf(page).getLastLoadData();
        // Rebuilds the loaded data as a data URI, so that the fragment check and the payload split
        // work on the same string.
        Uri errorPage = Uri.parse("data:" + error.mimeType + ("base64".equals(error.encoding) ? ";base64" : "") + "," + error.data);
        assertNull(errorPage.getFragment());
        // Decodes the base64 payload after the first comma, using the default flags, and checks
        // that the error text is in a complete HTML page.
        String html = new String(android.util.Base64.decode(errorPage.getSchemeSpecificPart().split(",", 2)[1], 0), "UTF-8");
        assertTrue(html.contains("net::ERR_NAME_NOT_RESOLVED") && html.endsWith("</html>"));
        View close = content.getRootView().findViewById(com.xxmddz.mi.R.id.btn_close);
        close.performClick();
        GameHost.settle();
        // The close button removes the overlay's WebView from the view tree.
        assertNull(content.getRootView().findViewById(com.xxmddz.mi.R.id.webview));

        GameHost.send("{\"message\":\"showWebview\",\"url\":\"hap://app/com.quick/page\"}");
        // Without the hook turned on, a quick-app link is handed to the system as a view intent
        // instead of being loaded.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("hap://app/com.quick/page", started.getDataString());
    }

    @Test
    public void trackerEventsReachTheTrackerServer() throws Exception {
        start(null);
        GameHost.send("{\"message\":\"trackerEvent\",\"trackerType\":\"init\",\"initConfig\":{\"uuid\":\"u-1\",\"province\":\"bj\",\"city\":\"hd\"}}");
        assertEquals("success", data("onInitSCSDK").getString("result"));
        // Init replies with success and makes the uuid the tracker's device id.
        assertEquals("u-1", TrackerInstant.getDeviceId());
        GameHost.send("{\"message\":\"trackerEvent\",\"trackerType\":\"setPublicProp\",\"publicProp\":{\"channel\":\"mi\"}}");
        GameHost.send("{\"message\":\"trackerEvent\",\"trackerType\":\"initPrivacy\",\"status\":true,\"oaid\":\"oaid-1\"}");
        // An empty user id and an empty event id are sent before the valid ones.
        GameHost.send("{\"message\":\"trackerEvent\",\"trackerType\":\"login\",\"userId\":\"\"}");
        GameHost.send("{\"message\":\"trackerEvent\",\"trackerType\":\"login\",\"userId\":\"player-1\"}");
        GameHost.send("{\"message\":\"trackerEvent\",\"trackerType\":\"track\",\"evt_id\":\"\",\"event\":{}}");
        GameHost.send("{\"message\":\"trackerEvent\",\"trackerType\":\"track\",\"evt_id\":\"game_start\",\"event\":{\"level\":3}}");
        assertEquals("game_start", data("onTrackEvent").getString("evt_id"));
        // Waits up to 15 s for the tracker server to log game_start. The entry must carry the
        // privacy oaid, the public property and the logged-in user.
        JSONObject log = GameHost.tracker.awaitLog(l -> "game_start".equals(l.optString("evt_id")), 15000);
        assertNotNull(log);
        assertTrue(log.toString(), log.toString().contains("oaid-1") && log.toString().contains("channel") && log.toString().contains("player-1"));
    }

    @Test
    public void uploadLogSendsTheJsLinesToOss() throws Exception {
        start(null);
        android.util.Log.d("jswrapper", "JS: level 3 started");
        // Only lines under the jswrapper tag belong in the uploaded log, so this line with another
        // tag must be left out.
        android.util.Log.d("other", "JS: not the engine's");
        GameHost.send("{\"message\":\"initOss\",\"endpoint\":\"" + GameHost.oss.endpoint()
                + "\",\"accessKeyId\":\"id\",\"accessKeySecret\":\"secret\",\"bucketName\":\"logs\",\"objectKeyPrefix\":\"game/\"}");
        GameHost.send("{\"message\":\"uploadLog\",\"maxSize\":4096,\"fileName\":\"a.txt\",\"filePath\":\"day\"}");
        // Of the two uploadLog requests, only the one with isOSS gives a generateLogFinish reply.
        GameHost.send("{\"message\":\"uploadLog\",\"maxSize\":4096,\"fileName\":\"a.txt\",\"filePath\":\"day\",\"isOSS\":true}");
        JSONObject done = data("generateLogFinish");
        assertTrue(done.getBoolean("isOss"));
        assertTrue(done.getString("fileContent").contains("D/jswrapper("));
        assertFalse(done.getString("fileContent").contains("not the engine's"));
        assertEquals(1, names().stream().filter("generateLogFinish"::equals).count());
        // The object key is the bucket, the key prefix, the filePath and the fileName joined with
        // slashes, and the stored bytes equal the reported content.
        byte[] stored = GameHost.oss.objects().get("logs/game/day/a.txt");
        assertNotNull(GameHost.oss.objects().keySet().toString(), stored);
        assertEquals(done.getString("fileContent"), new String(stored, "UTF-8"));
    }
}

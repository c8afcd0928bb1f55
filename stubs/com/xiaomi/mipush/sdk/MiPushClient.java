// Stand-in for MiPush's client API (MiPush, not on any registry), a small working replacement:
// registerPush gives this app a registration id; alias, topic, user account, accept time and the
// enabled state are kept on the device (SharedPreferences) and listed back. Each command's result
// reaches the app's PushMessageReceiver as a broadcast, sent by standins.mipush.MiPushService the
// way the push service sends it. Commands before registration answer RESULT_NOT_REGISTERED.
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import standins.mipush.MiPushService;

/**
 * Keeps all push state on the device in SharedPreferences and hands each command result to
 * MiPushService for delivery; unlike the real MiPush client, which registers with Xiaomi's push
 * server and gets its registration id from there, registerPush here makes the id from 32 random
 * bytes on the device, and alias, topic and account commands only change the stored sets without
 * contacting any server.
 */
public abstract class MiPushClient {
    public static final String COMMAND_REGISTER = "register";
    static final String COMMAND_SET_ALIAS = "set-alias";
    static final String COMMAND_UNSET_ALIAS = "unset-alias";
    static final String COMMAND_SET_ACCOUNT = "set-account";
    static final String COMMAND_UNSET_ACCOUNT = "unset-account";
    static final String COMMAND_SUBSCRIBE_TOPIC = "subscribe-topic";
    static final String COMMAND_UNSUBSCRIBE_TOPIC = "unsubscibe-topic";
    static final String COMMAND_SET_ACCEPT_TIME = "accept-time";

    private static final long RESULT_OK = 0L;
    private static final long RESULT_NOT_REGISTERED = 1L;

    private static final String TAG = "MiPushClient";
    private static final String PREFS = "mipush_client";
    private static final String KEY_APP_ID = "app_id";
    private static final String KEY_REG_ID = "reg_id";
    private static final String KEY_ALIAS = "alias";
    private static final String KEY_TOPIC = "topic";
    private static final String KEY_ACCOUNT = "account";
    private static final String KEY_ACCEPT_TIME = "accept_time";
    private static final String KEY_ENABLED = "enabled";

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** A new id for a new app id; the same app id keeps its id. */
    public static void registerPush(Context context, String appId, String appKey) {
        SharedPreferences prefs = prefs(context);
        String regId = prefs.getString(KEY_REG_ID, null);
        if (regId == null || !appId.equals(prefs.getString(KEY_APP_ID, null))) {
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            regId = Base64.encodeToString(bytes, Base64.NO_WRAP | Base64.NO_PADDING | Base64.URL_SAFE);
            prefs.edit().clear().putString(KEY_APP_ID, appId).putString(KEY_REG_ID, regId).apply();
        }
        result(context, COMMAND_REGISTER, RESULT_OK, null, regId);
    }

    public static String getRegId(Context context) {
        return prefs(context).getString(KEY_REG_ID, null);
    }

    public static void setAlias(Context context, String alias, String category) {
        change(context, KEY_ALIAS, alias, true, COMMAND_SET_ALIAS);
    }

    public static void unsetAlias(Context context, String alias, String category) {
        change(context, KEY_ALIAS, alias, false, COMMAND_UNSET_ALIAS);
    }

    public static void setUserAccount(Context context, String userAccount, String category) {
        change(context, KEY_ACCOUNT, userAccount, true, COMMAND_SET_ACCOUNT);
    }

    public static void unsetUserAccount(Context context, String userAccount, String category) {
        change(context, KEY_ACCOUNT, userAccount, false, COMMAND_UNSET_ACCOUNT);
    }

    public static void subscribe(Context context, String topic, String category) {
        change(context, KEY_TOPIC, topic, true, COMMAND_SUBSCRIBE_TOPIC);
    }

    public static void unsubscribe(Context context, String topic, String category) {
        change(context, KEY_TOPIC, topic, false, COMMAND_UNSUBSCRIBE_TOPIC);
    }

    /** Messages are accepted from start to end (local time); the result's arguments are "HH:MM". */
    public static void setAcceptTime(Context context, int startHour, int startMin, int endHour, int endMin, String category) {
        String start = String.format(Locale.US, "%02d:%02d", startHour, startMin);
        String end = String.format(Locale.US, "%02d:%02d", endHour, endMin);
        if (getRegId(context) == null) {
            result(context, COMMAND_SET_ACCEPT_TIME, RESULT_NOT_REGISTERED, "not registered", start, end);
            return;
        }
        prefs(context).edit().putString(KEY_ACCEPT_TIME, start + "-" + end).apply();
        result(context, COMMAND_SET_ACCEPT_TIME, RESULT_OK, null, start, end);
    }

    public static List<String> getAllAlias(Context context) {
        return list(context, KEY_ALIAS);
    }

    public static List<String> getAllTopic(Context context) {
        return list(context, KEY_TOPIC);
    }

    public static List<String> getAllUserAccount(Context context) {
        return list(context, KEY_ACCOUNT);
    }

    public static void enablePush(Context context) {
        prefs(context).edit().putBoolean(KEY_ENABLED, true).apply();
        Logger.log("enablePush");
    }

    public static void disablePush(Context context) {
        prefs(context).edit().putBoolean(KEY_ENABLED, false).apply();
        Logger.log("disablePush");
    }

    /** Takes away the notifications the push service posted. */
    public static void clearNotification(Context context) {
        MiPushService.clearNotifications(context);
        Logger.log("clearNotification");
    }

    public static void reportMessageClicked(Context context, MiPushMessage message) {
        Log.i(TAG, "reportMessageClicked " + message.getMessageId());
        Logger.log("reportMessageClicked " + message.getMessageId());
    }

    /** Push is on unless disablePush was called last. */
    public static boolean isPushEnabled(Context context) {
        return prefs(context).getBoolean(KEY_ENABLED, true);
    }

    /** The accept time as "HH:MM-HH:MM", or null when none was set (all day). */
    public static String getAcceptTime(Context context) {
        return prefs(context).getString(KEY_ACCEPT_TIME, null);
    }

    private static void change(Context context, String key, String value, boolean add, String command) {
        if (getRegId(context) == null) {
            result(context, command, RESULT_NOT_REGISTERED, "not registered", value);
            return;
        }
        Set<String> values = new HashSet<>(prefs(context).getStringSet(key, Collections.emptySet()));
        if (add) {
            values.add(value);
        } else {
            values.remove(value);
        }
        prefs(context).edit().putStringSet(key, values).apply();
        result(context, command, RESULT_OK, null, value);
    }

    private static List<String> list(Context context, String key) {
        List<String> values = new ArrayList<>(prefs(context).getStringSet(key, Collections.emptySet()));
        Collections.sort(values);
        return values;
    }

    private static void result(Context context, String command, long resultCode, String reason, String... args) {
        MiPushCommandMessage message = new MiPushCommandMessage(command, new ArrayList<>(Arrays.asList(args)), resultCode, reason);
        Logger.log("command result " + message);
        MiPushService.deliverCommand(context, message);
    }
}

// Stand-in for the MiPush service on the device (the part of the MiPush stand-in that plays the
// push server and the system push service): it delivers command results and messages to the
// app's PushMessageReceiver subclass, i.e. to each receiver the app's manifest declares for the
// MiPush actions, as explicit broadcasts with the MiPushCommandMessage / MiPushMessage extras.
// A run or a test pushes messages with sendNotification, clickNotification and sendPassThrough.
package standins.mipush;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.util.Log;

import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;

import java.util.Calendar;
import java.util.List;

public final class MiPushService {
    public static final String ACTION_RECEIVE_MESSAGE = "com.xiaomi.mipush.RECEIVE_MESSAGE";
    public static final String ACTION_MESSAGE_ARRIVED = "com.xiaomi.mipush.MESSAGE_ARRIVED";
    public static final String KEY_COMMAND = "key_command";
    /** Also the extra of the launch intent a clicked notification opens the app with. */
    public static final String KEY_MESSAGE = "key_message";
    public static final String KEY_MESSAGE_TYPE = "key_message_type";
    public static final String TYPE_CLICKED = "clicked";
    public static final String TYPE_PASS_THROUGH = "pass_through";

    private static final String TAG = "MiPushService";
    private static final String NOTIFICATION_TAG = "mipush";
    private static final String CHANNEL_ID = "mipush";

    private MiPushService() {
    }

    public static void deliverCommand(Context context, MiPushCommandMessage command) {
        Intent intent = new Intent(ACTION_RECEIVE_MESSAGE);
        intent.putExtra(KEY_COMMAND, command);
        broadcast(context, intent);
    }

    /**
     * A notification message: shown and reported as arrived when this device is registered, push
     * is enabled, the target (topic, alias or account; none: every device) is set on it and now is
     * inside the accept time. Returns whether it was delivered.
     */
    public static boolean sendNotification(Context context, MiPushMessage message) {
        if (!accepts(context, message, true)) {
            return false;
        }
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Push", NotificationManager.IMPORTANCE_DEFAULT));
        int icon = context.getApplicationInfo().icon != 0 ? context.getApplicationInfo().icon : android.R.drawable.stat_notify_chat;
        Notification.Builder builder = new Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(icon)
                .setContentTitle(message.getTitle())
                .setContentText(message.getDescription())
                .setAutoCancel(true);
        Intent launch = launchIntent(context, message);
        if (launch != null) {
            builder.setContentIntent(PendingIntent.getActivity(context, notificationId(message), launch,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        }
        manager.notify(NOTIFICATION_TAG, notificationId(message), builder.build());
        Intent intent = new Intent(ACTION_MESSAGE_ARRIVED);
        intent.putExtra(KEY_MESSAGE, message);
        broadcast(context, intent);
        return true;
    }

    /** The user taps the message's notification: the app is told, and opened with the message. */
    public static void clickNotification(Context context, MiPushMessage message) {
        context.getSystemService(NotificationManager.class).cancel(NOTIFICATION_TAG, notificationId(message));
        Intent intent = new Intent(ACTION_RECEIVE_MESSAGE);
        intent.putExtra(KEY_MESSAGE, message);
        intent.putExtra(KEY_MESSAGE_TYPE, TYPE_CLICKED);
        broadcast(context, intent);
        Intent launch = launchIntent(context, message);
        if (launch != null) {
            context.startActivity(launch);
        }
    }

    /** A pass-through message: handed to the app under the same conditions, except the accept time. */
    public static boolean sendPassThrough(Context context, MiPushMessage message) {
        if (!accepts(context, message, false)) {
            return false;
        }
        Intent intent = new Intent(ACTION_RECEIVE_MESSAGE);
        intent.putExtra(KEY_MESSAGE, message);
        intent.putExtra(KEY_MESSAGE_TYPE, TYPE_PASS_THROUGH);
        broadcast(context, intent);
        return true;
    }

    public static void clearNotifications(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        for (StatusBarNotification notification : manager.getActiveNotifications()) {
            if (NOTIFICATION_TAG.equals(notification.getTag())) {
                manager.cancel(NOTIFICATION_TAG, notification.getId());
            }
        }
    }

    private static boolean accepts(Context context, MiPushMessage message, boolean checkAcceptTime) {
        if (MiPushClient.getRegId(context) == null || !MiPushClient.isPushEnabled(context)) {
            return false;
        }
        if (!TextUtils.isEmpty(message.getTopic()) && !MiPushClient.getAllTopic(context).contains(message.getTopic())) {
            return false;
        }
        if (!TextUtils.isEmpty(message.getAlias()) && !MiPushClient.getAllAlias(context).contains(message.getAlias())) {
            return false;
        }
        if (!TextUtils.isEmpty(message.getUserAccount())
                && !MiPushClient.getAllUserAccount(context).contains(message.getUserAccount())) {
            return false;
        }
        return !checkAcceptTime || inAcceptTime(MiPushClient.getAcceptTime(context));
    }

    /** "HH:MM-HH:MM", the end excluded; an end before the start spans midnight; equal: never. */
    private static boolean inAcceptTime(String acceptTime) {
        if (acceptTime == null) {
            return true;
        }
        String[] parts = acceptTime.split("[-:]");
        int start = Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
        int end = Integer.parseInt(parts[2]) * 60 + Integer.parseInt(parts[3]);
        Calendar now = Calendar.getInstance();
        int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        return start <= end ? start <= minute && minute < end : minute >= start || minute < end;
    }

    private static Intent launchIntent(Context context, MiPushMessage message) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch != null) {
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            launch.putExtra(KEY_MESSAGE, message);
        }
        return launch;
    }

    private static int notificationId(MiPushMessage message) {
        return String.valueOf(message.getMessageId()).hashCode();
    }

    private static void broadcast(Context context, Intent intent) {
        intent.setPackage(context.getPackageName());
        List<ResolveInfo> receivers = context.getPackageManager().queryBroadcastReceivers(intent, 0);
        if (receivers.isEmpty()) {
            Log.w(TAG, "no receiver declared for " + intent.getAction());
        }
        for (ResolveInfo receiver : receivers) {
            Intent explicit = new Intent(intent);
            explicit.setComponent(new ComponentName(receiver.activityInfo.packageName, receiver.activityInfo.name));
            context.sendBroadcast(explicit);
        }
    }
}

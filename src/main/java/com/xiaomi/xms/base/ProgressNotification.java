/*
 * Shows download progress as system notifications and switches to a finished message at 100
 * percent. The finished notification is removed five seconds later on a background thread. On
 * Android 8.0 (API 26) and later, it first creates the notification channel that builder posts to.
 */
package com.xiaomi.xms.base;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.xiaomi.uninstallreloginsdk.R;

public class ProgressNotification {

  private final BackgroundHandler handler;
  private final NotificationManager notificationManager;
  /**
   * One builder serves every notification id; each show call sets progress and text on it before
   * building.
   */
  private final Notification.Builder builder;

  private ProgressNotification() {
    handler = new BackgroundHandler("progress_notification");
    Context context = XmsBase.getAppContext();
    String title = context.getString(R.string.progress_notification_name);
    notificationManager =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    builder = new Notification.Builder(context).setContentTitle(title)
            .setWhen(System.currentTimeMillis())
            .setSmallIcon(android.R.drawable.stat_sys_download_done);
    if (Build.VERSION.SDK_INT >= 26) {
      NotificationChannel notificationChannel =
              new NotificationChannel("com.xiaomi.xms.base.notification_channel_id", title,
                      NotificationManager.IMPORTANCE_DEFAULT);
      notificationManager.createNotificationChannel(notificationChannel);
      builder.setChannelId("com.xiaomi.xms.base.notification_channel_id");
    }
  }

  public static ProgressNotification getInstance() {
    return ProgressNotificationHolder.instance;
  }

  private void scheduleCancel(int notificationId) {
    handler.postDelayed(() -> dismiss(notificationId), dismissDelay);
  }

  private void dismiss(int notificationId) {
    cancel(notificationId);
  }

  public void show(int notificationId, float percent) {
    try {
      Context context = XmsBase.getAppContext();
      String contentText;
      // Any value below 1 counts as in progress: 0.5 gives 50, and -0.2 gives -20, which is raised
      // to 0.
      if (percent < 1) {
        contentText = context.getString(R.string.progress_notification_downloading);
        int progressPercent = Math.max(0, (int) (100 * percent));
        // The downloading string is used as a format with one integer placeholder for the
        // percentage.
        contentText = String.format(contentText, progressPercent);
        builder.setProgress(100, progressPercent, false);
      } else {
        contentText = context.getString(R.string.progress_notification_downloaded);
        // A maximum of 0 removes the progress bar from the finished notification.
        builder.setProgress(0, 0, false);
        // A new removal is queued each time a value of 1 or more is shown.
        scheduleCancel(notificationId);
      }
      builder.setContentText(contentText);
      notificationManager.notify(notificationId, builder.build());
    } catch (Exception ex) {
      XmsLog.error("ProgressNotification", "show error", ex);
    }
  }

  /**
   * Any failure to cancel is ignored.
   */
  public void cancel(int notificationId) {
    try {
      notificationManager.cancel(notificationId);
    } catch (Exception ex) {

    }
  }

  /**
   * Delay in milliseconds before a finished notification is removed.
   */
  private static final Long dismissDelay = 5000L;

  private static final class ProgressNotificationHolder {

    private static final ProgressNotification instance = new ProgressNotification();
  }
}

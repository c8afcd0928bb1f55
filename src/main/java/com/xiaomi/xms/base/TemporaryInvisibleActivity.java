/*
 * Hosts the market dialog. start launches this activity with a PendingIntent, onCreate shows an
 * AlertDialog after a short delay, the positive button sends the PendingIntent, and every
 * dismissal finishes the activity. If the intent is missing or building the dialog throws, the
 * activity finishes at once.
 */
package com.xiaomi.xms.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.xiaomi.uninstallreloginsdk.R;

public class TemporaryInvisibleActivity extends Activity {

    private static final String TAG = "TemporaryInvisibleActivity";

    /**
     * Returns silently for a null intent; FLAG_ACTIVITY_NEW_TASK is needed because ConnectionInfo
     * passes the application context, not an Activity.
     */
    public synchronized static void start(Context context, PendingIntent intent) {
        if (intent == null) {
            return;
        }

        Intent starter = new Intent(context, TemporaryInvisibleActivity.class);
        starter.putExtra("jump_market_intent", intent);
        starter.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(starter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        XmsLog.info(TAG, "onCreate");
        // onCreate runs on the main thread, so this Handler posts to the main looper and the
        // dialog appears 100 ms after creation rather than during it.
        new Handler().postDelayed(this::showJumpMarketDialog, 100);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        XmsLog.info(TAG, "onDestroy");
    }

    private void showJumpMarketDialog() {
        try {
            Intent intent = getIntent();
            // The key must match the one written in start.
            PendingIntent jumpMarketIntent = intent.getParcelableExtra("jump_market_intent");
            if (jumpMarketIntent == null) {
                finish();
                return;
            }

            Bundle result = new Bundle();
            result.putParcelable(Connection.KEY_PENDING_INTENT_JUMP_MARKET, jumpMarketIntent);

            new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert)
                    .setTitle(R.string.jump_market_dialog_title)
                    .setMessage(R.string.jump_market_dialog_message)
                    .setPositiveButton(R.string.jump_market_dialog_btn_open, (dialog, which) -> onPositiveClick(jumpMarketIntent, dialog, which))
                    .setNegativeButton(R.string.jump_market_dialog_btn_cancel, (dialog, which) -> onNegativeClick(dialog, which))
                    .setOnDismissListener(this::onDismiss)
                    .create()
                    .show();
        } catch (Throwable e) {
            XmsLog.error(TAG, "showJumpMarketDialog error", e);
            finish();
        }
    }

    /**
     * The PendingIntent is sent before the dialog is dismissed; a send failure is only logged, and
     * the dialog still closes.
     */
    private static void onPositiveClick(PendingIntent intent, DialogInterface dialog, int which) {
        try {
            intent.send();
        } catch (Exception e) {
            XmsLog.error(TAG, "showJumpMarketDialog intent send error", e);
        }

        dialog.dismiss();
    }

    private static void onNegativeClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Every way the dialog closes, whether through a button or by being cancelled, ends here, so
     * the activity never outlives its dialog.
     */
    private void onDismiss(DialogInterface dialog) {
        finish();
    }

}
